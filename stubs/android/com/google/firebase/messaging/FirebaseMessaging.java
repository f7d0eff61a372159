/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), which no registry here
 * serves and which needs Google's services on a phone. Only the members the app calls: one instance
 * that keeps the set of topics it is subscribed to. Not the real library.
 */
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    public boolean isSubscribed(String topic) {
        return topics.contains(topic);
    }
}
