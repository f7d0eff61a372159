/*
 * Covers the Worker build: the history screen moving a request through its statuses, the request
 * screen opened with an id showing the details and the route from the worker, and the dashboard's
 * worker tab and drawer pages. request_for sets up each case over HTTP, and info reads the
 * backend's copy of a request. link finds a history text by its exact wording, and key_of_next
 * checks which screen a click started and returns its "key" extra.
 */
package jalderex.pakino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import jalderex.com.Jalderex_Lib;
import jalderex.com.Jalderex_Service_Provider_Lib;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The Worker app (built with -Pworker): history, request info, tab 4, drawer and dashboard. */
public class WorkerTest extends App_Case {

    /**
     * A customer's request (type 1, at 35.76,51.41, 2 women for 6 hours, 40 m2, interior glass and lobby) made over HTTP, the worker
     * signed in through the app, and the request given to the worker by the backend. Returns the request id.
     */
    private String request_for(String worker, String customer) {
        account(customer, 3);
        post("0x405", customer, "", "Mina", "", "Azadi", "Lale", "12", "3");
        String id = post("0x408", customer, "1", "35.76", "51.41", "1403/01/05 10", "Mina Ahmadi", "Azadi", "Lale", "12", "3",
                "two rooms", "125000", "", "6", "2", "2", "40", "1", "1", "1", "1", "0", "0", "0", "1").trim();
        // The worker signs in through the app first, and the 0x40C post then sends the worker's
        // coordinates, after which the backend gives the request to this worker.
        sign_in(worker);
        post("0x40C", worker, "35.70", "51.40");
        return id;
    }

    // the request as the backend holds it for the worker (0x40D): [2] is its status
    private static List<String> info(String worker, String id) {
        return Jalderex_Lib.Json.decode(post("0x40D", worker, id));
    }

    // the history card's text view that reads exactly so, or null
    private static TextView link(String text) {
        // Scans every text view under R.id.content and returns the first one whose text matches
        // exactly, so a history card's action can be clicked by its wording.
        for (TextView view : texts(view(R.id.content))) if (view.getText().toString().equals(text)) return view;
        return null;
    }

    private String key_of_next(Class<?> screen) {
        Intent intent = next();
        // Fails unless the latest started intent targets the given screen class.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("key");
    }

    @Test
    public void history_proceeds_the_request_from_new_to_done_and_view_detail_opens_its_info() {
        // A media duration is supplied so that any player the screens create can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        String id = request_for("9120002001", "9120002101");
        // Statuses 1, 2 and 3 are advanced in turn. Each pass reopens the history, clicks the
        // action named for the next status, and expects the history again and a backend status one
        // higher, so the request ends at 4.
        for (int status = 1; status < 4; status++) {
            open(Activity_History.class, null);
            link(Jalderex_Service_Provider_Lib.get_next_request_stat_name(status)).performClick();
            idle();
            assertEquals("Activity_History", next_screen());
            assertEquals("" + (status + 1), info("9120002001", id).get(2));
        }

        open(Activity_History.class, null);
        // Once the request is done, its view-detail link opens the request screen with the request
        // id as the key.
        link(string(R.string.view_detail)).performClick();
        assertEquals(id, key_of_next(Activity_Request.class));
    }

    @Test
    public void proceed_with_no_sound_played_since_start_works_and_a_done_card_shows_fully() {
        String id = request_for("9120002002", "9120002102");
        post("0x40B", "9120002002", id);    // taken on: nothing new in the history, so no sound
        Jalderex_Service_Provider_Lib.audio_player = null;    // as after a start with no alert yet

        open(Activity_History.class, null);
        // Proceeding from status 2 with no player must still work and move the backend status to
        // 3.
        link(Jalderex_Service_Provider_Lib.get_next_request_stat_name(2)).performClick();
        idle();
        assertEquals("3", info("9120002002", id).get(2));

        post("0x40B", "9120002002", id);
        open(Activity_History.class, null);
        // A done request's card shows the status line with the name of status 4 and keeps its
        // view-detail link.
        assertNotNull(link(string(R.string.request_stat) + " : " + Activity_History.get_request_stat_name(4)));
        assertNotNull(link(string(R.string.view_detail)));
    }

    @Test
    public void request_info_shows_every_detail_and_the_route_from_the_worker_and_proceeds() {
        String id = request_for("9120002003", "9120002103");
        place(35.70, 51.40);
        // as on a phone, the map is ready before the network answers
        List<Runnable> network = new ArrayList<>();
        // Network tasks are held in a list instead of being run, so the map becomes ready first.
        // The loop then runs them one at a time with idle() after each, and afterwards the
        // executor is set back to running tasks inline.
        ShadowPausedAsyncTask.overrideExecutor(network::add);
        GoogleMap map = map(open(Activity_Request.class, id));
        while (!network.isEmpty()) {
            network.remove(0).run();
            idle();
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        assertEquals(View.VISIBLE, view(R.id.ll_info_form).getVisibility());
        assertEquals(string(R.string.request_stat_name_0), text(R.id.et_request_stat));
        assertEquals(string(R.string.request_stat_name_1_0), text(R.id.tv_proceed));
        assertEquals("Mina", text(R.id.et_info_nickname));
        // The cellphone is shown with a leading 0 in front of the number the customer signed up
        // with.
        assertEquals("09120002103", text(R.id.et_info_cellphone));
        assertEquals("1403/01/05 10", text(R.id.et_info_date_time));
        assertEquals("125000", text(R.id.et_info_price));
        assertEquals("two rooms", text(R.id.et_info_desc));
        assertEquals("Mina Ahmadi", text(R.id.et_customer_name));
        assertEquals("Azadi Lale 12 3", text(R.id.et_info_address));
        assertEquals("6", text(R.id.et_info_hour_num));
        assertEquals("2", text(R.id.et_info_worker_num));
        // The request's worker type shows as the woman text, and each option flag shows as the has
        // or hasnot text.
        assertEquals(string(R.string.woman), text(R.id.et_info_worker_type));
        assertEquals("40", text(R.id.et_info_area_size));
        assertEquals(string(R.string.has), text(R.id.et_info_has_interior_glass));
        assertEquals(string(R.string.hasnot), text(R.id.et_info_has_roof_top));
        assertEquals(string(R.string.has), text(R.id.et_info_has_lobby));

        // There is one marker at the request's place and one polyline of more than two points from
        // the worker's place to it, with its ends matched within 1e-5.
        assertEquals(1, map.getMarkers().size());
        assertEquals(35.76, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(51.41, map.getMarkers().get(0).getPosition().longitude, 1e-9);
        assertEquals(1, map.getPolylines().size());
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertTrue(route.size() > 2);
        assertEquals(35.70, route.get(0).latitude, 1e-5);
        assertEquals(51.40, route.get(0).longitude, 1e-5);
        assertEquals(35.76, route.get(route.size() - 1).latitude, 1e-5);
        assertEquals(51.41, route.get(route.size() - 1).longitude, 1e-5);

        // Proceeding reopens the request screen for the same id and moves the backend status to 2.
        click(R.id.tv_proceed);
        assertEquals(id, key_of_next(Activity_Request.class));
        assertEquals("2", info("9120002003", id).get(2));
    }

    @Test
    public void the_worker_has_the_note_tab_the_worker_notifications_and_no_customer_options() {
        Activity_Dashboard dashboard = open(Activity_Dashboard.class, null);
        // In this build the dashboard hides the customer options, and tab 4 carries the
        // worker-note label.
        assertEquals(View.GONE, view(R.id.ll_customer_dashboard_options).getVisibility());
        assertEquals(string(R.string.worker_note), text(R.id.tv_main_h_4));

        click(R.id.ll_menu_h_4);
        assertEquals("worker-note", key_of_next(Activity_Page.class));
        // Drawer item 0 opens the page screen on the worker notifications page.
        dashboard.onNavigationDrawerItemSelected(0);
        assertEquals("notifications-worker", key_of_next(Activity_Page.class));
    }
}
