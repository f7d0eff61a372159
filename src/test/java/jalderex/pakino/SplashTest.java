/*
 * Checks the start sequence. Opening the splash screen syncs the settings into
 * Jalderex_Service_Provider_Lib, subscribes to the messaging topic and clears the notifications
 * straight away. After a two-second timer it opens the tutorial on the first start and the
 * dashboard on later ones. The tutorial-config file left by the first start is what decides
 * between the two.
 */
package jalderex.pakino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import jalderex.com.Jalderex_Lib;
import jalderex.com.Jalderex_Service_Provider_Lib;

import org.junit.Test;

public class SplashTest extends App_Case {

    @Test
    public void start_syncs_the_settings_then_opens_the_tutorial_once_and_the_dashboard_after() {
        // A notification is posted and the topic is unsubscribed beforehand, so the checks after
        // opening show that the splash screen itself cleared the notifications and subscribed.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(7, new Notification());
        FirebaseMessaging.getInstance().unsubscribeFromTopic("Jalderex_Topic");

        open(Activity_Splash.class, null);
        assertEquals("سرویکو", Jalderex_Service_Provider_Lib.project_title);
        assertEquals(65000, Jalderex_Service_Provider_Lib.request_type_1_base_price);
        assertEquals("#3f51b5", Jalderex_Service_Provider_Lib.menu_h_bg_color);
        assertTrue(FirebaseMessaging.getInstance().isSubscribed("Jalderex_Topic"));
        assertEquals(0, shadowOf(notifications).size());
        assertNull("nothing opens before two seconds", next());

        // pass(2000) moves the clock past the timer, and the tutorial opens because no
        // tutorial-config file exists yet.
        pass(2000);
        assertEquals("Activity_Tutorial", next_screen());
        assertTrue(Jalderex_Lib.IO.is_file_exsits("tutorial-config"));

        // The file now exists, so this start goes to the dashboard once its own timer runs out.
        open(Activity_Splash.class, null);
        assertNull("a second start also waits for its timer", next());
        pass(2000);
        assertEquals("Activity_Dashboard", next_screen());
        assertNull("and opens the dashboard once", next());
        assertFalse(Jalderex_Lib.IO.read_from_file("tutorial-config").isEmpty());
    }
}
