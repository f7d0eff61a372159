/*
 * Checks the Worker build's new-request poll. A customer's request is posted while a worker is
 * signed in nearby. After 90 seconds of clock, the poll has given the request to the worker, shown
 * the star on the bottom menu and started the new-request sound. Once the request is taken on, the
 * next poll hides the star.
 */
package jalderex.pakino;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jalderex.com.Jalderex_Lib;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The Worker app's new-request alert (built with -Pworker). Alone in its class: the poll is started once per
 * process, by the first screen with the bottom menu.
 */
public class WorkerAlertTest extends App_Case {

    @Test
    public void every_90_s_the_poll_gets_a_waiting_request_for_the_worker_then_the_star_shows_and_the_alert_plays() {
        // Every media source is given a 300 ms duration and no preparation delay, so the alert
        // player can prepare and start under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each player the app creates, so the test can count them and read
        // the first one's source and state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        place(35.70, 51.40);
        sign_in("9120003001");
        account("9120003101", 3);
        String id = post("0x408", "9120003101", "1", "35.76", "51.41", "1403/01/05 10", "Mina Ahmadi", "Azadi", "Lale", "12", "3",
                "", "65000", "", "1", "1", "1", "10", "1", "1", "1", "0", "0", "0", "0", "0").trim();
        assertEquals(View.GONE, view(R.id.iv_menu_h_new_star).getVisibility());

        // One poll interval passes. The star, exactly one player started on the new_request sound,
        // and the request in the worker's history together show the poll ran.
        pass(90_000);
        assertEquals(View.VISIBLE, view(R.id.iv_menu_h_new_star).getVisibility());
        assertEquals(1, players.size());
        assertEquals(R.raw.new_request, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        List<String> history = Jalderex_Lib.Json.decode(post("0x406", "9120003001", ""));
        assertEquals("the request is now the worker's", id, history.get(1));

        post("0x40B", "9120003001", id);    // taken on: nothing waits any more
        pass(90_000);
        assertEquals(View.GONE, view(R.id.iv_menu_h_new_star).getVisibility());
    }
}
