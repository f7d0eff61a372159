/*
 * Drives the request screen through its map step and its form against the test backend, checking
 * what the form shows and what a save leaves on the backend. Each test signs in, or sets a number
 * by hand, and opens the screen with a type key through request_screen, which keeps the screen's
 * map in the map field. It then clicks, types and steps through the form. Saved requests are read
 * back with post calls whose replies are decoded as JSON lists. The geocoder is replaced by a
 * shadow whose static result list starts each test empty, so a long press finds no address unless
 * a test adds one.
 */
package jalderex.pakino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jalderex.com.Jalderex_Lib;
import jalderex.com.Jalderex_Service_Provider_Lib;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registers the geocoder shadow for every test in the class, so the long-press lookup on the map
 * is answered from found.
 */
@Config(shadows = RequestTest.Geocoder_With_Addresses.class)
public class RequestTest extends App_Case {

    /** The geocoder the app makes on a long press finds the addresses given here (none unless told). */
    @Implements(Geocoder.class)
    public static class Geocoder_With_Addresses {
        /**
         * The list is static so a test can fill it before the app builds its own Geocoder. It
         * outlives each test, which is why no_address_found clears it.
         */
        static List<Address> found = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max_results) {
            // A copy of found is returned on each call, so changes the app makes to the returned
            // list do not reach found. The latitude, longitude and result limit play no part in
            // the answer.
            return new ArrayList<>(found);
        }
    }

    // the boxes that follow the request type, in this order
    private static final int[] TYPE_BOXES = {R.id.ll_request_work_hour_box, R.id.ll_request_worker_num_box,
            R.id.ll_request_worker_type_box, R.id.ll_request_area_size_box, R.id.ll_request_floor_num_box,
            R.id.ll_request_floor_parking_num_box, R.id.ll_request_unit_of_floor_num_box, R.id.ll_request_stairs_option_box};

    private GoogleMap map;

    @Before
    public void no_address_found() {
        // Runs before each test, since found is static and would otherwise carry addresses from
        // one test into the next.
        Geocoder_With_Addresses.found.clear();
    }

    /** Opens the request screen with the type key and waits for its map. */
    private void request_screen(String type) {
        // The map is kept in a field so the marker tests can read its markers and call its
        // long-press listener directly.
        map = map(open(Activity_Request.class, type));
    }

    private static void step(int stepper, int button, int times) {
        // Makes one click per step, so 60 clicks on a stepper capped at 50 show the cap. The
        // button is looked up inside the given stepper, so the shared tv_inc and tv_dec ids serve
        // every stepper.
        for (int i = 0; i < times; i++) view(stepper).findViewById(button).performClick();
    }

    private static String value(int stepper) {
        // Reads the stepper's tv_val label as text; for example, it reads "10" for the area
        // stepper on a fresh screen.
        return ((TextView) view(stepper).findViewById(R.id.tv_val)).getText().toString();
    }

    private static int price() {
        // The price field is parsed as an int, so a field holding anything but digits makes the
        // calling test fail with NumberFormatException.
        return Integer.parseInt(text(R.id.et_request_price));
    }

    // which of TYPE_BOXES are shown: "1" shown, "0" hidden
    private static String shown_boxes() {
        StringBuilder shown = new StringBuilder();
        // Appends one character per box in TYPE_BOXES order, so "11100000" means the work hour,
        // worker number and worker type boxes are shown and the other five are hidden.
        for (int box : TYPE_BOXES) shown.append(view(box).getVisibility() == View.VISIBLE ? '1' : '0');
        return shown.toString();
    }

    private static void fill_name_and_address() {
        // Fills all five name and address fields. The empty-field test types the same values but
        // leaves out the unit.
        type(R.id.et_request_customer_name, "Sara");
        type(R.id.et_request_street, "Azadi");
        type(R.id.et_request_alley, "Lale");
        type(R.id.et_request_no, "12");
        type(R.id.et_request_unit, "3");
    }

    private static void confirm_dialog() {
        // Takes the most recent dialog from the shadow. The assertion fails if the save raised no
        // dialog that is still showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button confirms the saved request. idle() then runs the queued main-thread
        // work, so the screen the confirmation starts can be read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void without_sign_in_it_opens_the_user_screen() {
        // There is no sign_in here, so the screen sends the user to Activity_User instead of
        // showing the form.
        open(Activity_Request.class, "1");
        assertEquals("Activity_User", next_screen());
    }

    @Test
    public void the_form_gets_the_saved_address_and_30_dates_and_a_saved_request_is_confirmed_then_history_opens() {
        sign_in("9120001001");
        // Stores the customer's address at the backend first, so the form can fill the street,
        // alley, number and unit from it once the location is confirmed.
        post("0x405", "9120001001", "", "Sara", "", "Azadi", "Lale", "12", "3");
        request_screen("1");
        // The screen opens on the map with the form hidden; the form only appears after the
        // location is confirmed.
        assertEquals(View.VISIBLE, view(R.id.rl_request_map).getVisibility());
        assertEquals(View.GONE, view(R.id.sv_request_page).getVisibility());

        click(R.id.iv_confirm_location);
        assertEquals(View.VISIBLE, view(R.id.sv_request_page).getVisibility());
        assertEquals(View.GONE, view(R.id.rl_request_map).getVisibility());
        assertEquals("Azadi", text(R.id.et_request_street));
        assertEquals("Lale", text(R.id.et_request_alley));
        assertEquals("12", text(R.id.et_request_no));
        assertEquals("3", text(R.id.et_request_unit));
        // The date picker offers exactly 30 dates, and the first one is what the save below uses
        // since no other date is picked.
        String[] dates = ((NumberPicker) view(R.id.bmwp_date).findViewById(R.id.np)).getDisplayedValues();
        assertEquals(30, dates.length);

        type(R.id.et_request_customer_name, "Sara");
        click(R.id.tv_save_request);
        confirm_dialog();
        assertEquals("Activity_History", next_screen());

        List<String> saved = Jalderex_Lib.Json.decode(post("0x406", "9120001001", ""));
        assertEquals(13, saved.size());
        // With no picker touched, item [6] of the saved request joins the first offered date, the
        // hour word and 8 with single spaces.
        assertEquals(dates[0] + " " + string(R.string.hour) + " 8", saved.get(6));
        // Item [7] is the price exactly as the form shows it, so the saved and displayed prices
        // agree.
        assertEquals(text(R.id.et_request_price), saved.get(7));
        // The four address parts are saved as one item joined by single spaces.
        assertEquals("Azadi Lale 12 3", saved.get(9));
    }

    @Test
    public void the_marker_starts_at_the_phone_place_and_a_long_press_moves_it_only_to_a_found_address() {
        place(35.7, 51.4);
        sign_in("9120001002");
        request_screen("1");
        // place() sets the phone's location before the screen opens, and every marker, however
        // many there are, must sit at that point.
        assertTrue(map.getMarkers().size() > 0);
        for (Marker marker : map.getMarkers()) {
            assertEquals(35.7, marker.getPosition().latitude, 1e-9);
            assertEquals(51.4, marker.getPosition().longitude, 1e-9);
        }

        // Calling the map's long-click listener stands in for a press. With found empty, the
        // geocoder returns no address and the marker must not move.
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(35.8, 51.5));
        assertEquals("no address found: the marker stays", 35.7, map.getMarkers().get(0).getPosition().latitude, 1e-9);

        Address address = new Address(Locale.US);
        address.setLocality("Tehran");
        Geocoder_With_Addresses.found.add(address);
        // With one address in found, the same press moves the marker to the pressed point, leaves
        // exactly one marker and titles it with the address's locality.
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(35.8, 51.5));
        assertEquals(1, map.getMarkers().size());
        assertEquals(35.8, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(51.5, map.getMarkers().get(0).getPosition().longitude, 1e-9);
        assertEquals("Tehran", map.getMarkers().get(0).getTitle());
    }

    @Test
    public void without_a_known_place_the_marker_is_at_the_fallback_place() {
        sign_in("9120001003");
        request_screen("1");
        Marker marker = map.getMarkers().get(0);
        // There is no place() call, so without a known phone location the marker falls back to the
        // fixed coordinates asserted here, compared within 1e-9.
        assertEquals(35.754228, marker.getPosition().latitude, 1e-9);
        assertEquals(51.368205, marker.getPosition().longitude, 1e-9);
    }

    @Test
    public void without_the_location_permission_a_request_is_saved_at_the_fallback_place() {
        // Both location permissions are denied, so the screen gets no location to place a marker
        // at.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The marker is a static field of Activity_Request, so one left by an earlier test in the
        // same process would be reused. Clearing it by reflection makes this run start with none.
        ReflectionHelpers.setStaticField(Activity_Request.class, "marker", null);    // as on a first start
        sign_in("9120001011");
        request_screen("1");
        // With no permission and no stored marker, the map has no marker at all, yet the save
        // below still goes through.
        assertTrue(map.getMarkers().isEmpty());

        click(R.id.iv_confirm_location);
        fill_name_and_address();
        click(R.id.tv_save_request);
        confirm_dialog();
        // Item [1] of the history reply is the new request's id, which is then used to ask the
        // backend for the whole request.
        String id = Jalderex_Lib.Json.decode(post("0x406", "9120001011", "")).get(1);
        List<String> saved = Jalderex_Lib.Json.decode(post("0x40D", "9120001011", id));
        // Items [12] and [13] of the request reply are the saved latitude and longitude, which
        // hold the fallback coordinates because no marker was ever placed.
        assertEquals("35.754228", saved.get(12));
        assertEquals("51.368205", saved.get(13));
    }

    @Test
    public void a_request_the_backend_refuses_is_not_confirmed_and_its_form_comes_back() {
        // The number is set directly without sign_in, so the app acts as signed in while the
        // backend does not know the number and refuses the save.
        Jalderex_Service_Provider_Lib.cellphone = "9120001012";    // not signed in at the backend
        request_screen("1");
        click(R.id.iv_confirm_location);
        fill_name_and_address();
        click(R.id.tv_save_request);
        // A refused save raises no confirmation dialog, shows the form again and hides the loading
        // image.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, view(R.id.ll_request_form).getVisibility());
        assertEquals(View.GONE, view(R.id.iv_request_loading).getVisibility());
    }

    @Test
    public void the_type_key_and_the_type_tiles_switch_the_boxes() {
        sign_in("9120001004");
        request_screen("3");
        // Key "3" selects the tile with index 2 and shows only the last four boxes: floor number,
        // parking floor number, units per floor and stairs option.
        assertEquals("00001111", shown_boxes());
        assertEquals(View.VISIBLE, view(R.id.iv_request_type_2_ok).getVisibility());

        click(R.id.rl_request_type_0);
        // Tile 0 shows work hours, worker number, worker type and area size, and moves the check
        // mark from tile 2 to tile 0.
        assertEquals("11110000", shown_boxes());
        assertEquals(View.VISIBLE, view(R.id.iv_request_type_0_ok).getVisibility());
        assertEquals(View.GONE, view(R.id.iv_request_type_2_ok).getVisibility());
        click(R.id.rl_request_type_1);
        // Tile 1 shows the same boxes as tile 0 except area size. Tile 3 shows hours, worker
        // number and area size but hides worker type.
        assertEquals("11100000", shown_boxes());
        click(R.id.rl_request_type_3);
        assertEquals("11010000", shown_boxes());
    }

    @Test
    public void the_steppers_keep_to_their_limits() {
        sign_in("9120001005");
        request_screen("1");
        // The hour stepper starts at 1 hour, so one step down staying at 1 shows the lower limit,
        // and 60 steps up stopping at 50 shows the upper limit.
        step(R.id.l_hour_num, R.id.tv_dec, 1);
        assertEquals("1", value(R.id.l_hour_num));
        step(R.id.l_hour_num, R.id.tv_inc, 60);
        assertEquals("50", value(R.id.l_hour_num));

        // The area stepper starts at 10, which is also its floor, and moves in steps of 10, so two
        // steps up give 30.
        assertEquals("10", value(R.id.l_area_size));
        step(R.id.l_area_size, R.id.tv_dec, 1);
        assertEquals("10", value(R.id.l_area_size));
        step(R.id.l_area_size, R.id.tv_inc, 2);
        assertEquals("30", value(R.id.l_area_size));
    }

    @Test
    public void a_woman_needs_8_hours_on_type_1_only() {
        sign_in("9120001006");
        request_screen("1");
        // On key "1" with the hours at their starting 1, choosing a woman shows the rule toast and
        // keeps the man selected.
        click(R.id.ll_worker_type_woman);
        assertEquals(string(R.string.valid_woman_rule), toast());
        assertEquals(View.VISIBLE, view(R.id.iv_man_ok).getVisibility());
        assertEquals(View.GONE, view(R.id.iv_woman_ok).getVisibility());

        // Seven steps up take the hours from 1 to 8, the count at which the woman choice is
        // accepted.
        step(R.id.l_hour_num, R.id.tv_inc, 7);
        click(R.id.ll_worker_type_woman);
        assertEquals(View.VISIBLE, view(R.id.iv_woman_ok).getVisibility());
        assertEquals(View.GONE, view(R.id.iv_man_ok).getVisibility());

        // Stepping back to 7 hours reselects the man without a click, so the rule is applied on
        // hour changes as well as on the worker-type click.
        step(R.id.l_hour_num, R.id.tv_dec, 1);
        assertEquals("below 8 hours the man comes back", View.VISIBLE, view(R.id.iv_man_ok).getVisibility());
        assertEquals(View.GONE, view(R.id.iv_woman_ok).getVisibility());

        // After switching to tile 1, the woman is accepted at 7 hours.
        click(R.id.rl_request_type_1);
        click(R.id.ll_worker_type_woman);
        assertEquals(View.VISIBLE, view(R.id.iv_woman_ok).getVisibility());
    }

    @Test
    public void the_price_follows_the_synced_prices_the_steppers_and_the_options() {
        // Opening the splash screen first syncs the prices from the backend into
        // Jalderex_Service_Provider_Lib, so the expected prices below are the synced ones.
        open(Activity_Splash.class, null);
        sign_in("9120001007");
        // Key "2" selects tile 1, which starts at the type 1 base price.
        request_screen("2");
        assertEquals(Jalderex_Service_Provider_Lib.request_type_1_base_price, price());
        // Five steps take the hours from 1 to 6, and one step raises the worker count. The
        // assertion expects six hours to cost the base price plus two added prices, with that sum
        // doubled for the two workers.
        step(R.id.l_hour_num, R.id.tv_inc, 5);
        step(R.id.l_worker_num, R.id.tv_inc, 1);
        assertEquals((Jalderex_Service_Provider_Lib.request_type_1_base_price + 2 * Jalderex_Service_Provider_Lib.request_type_1_added_price) * 2, price());

        click(R.id.rl_request_type_2);
        assertEquals(Jalderex_Service_Provider_Lib.request_type_2_base_price, price());
        // On tile 2, five floor steps add two added prices. The lobby and roof-top boxes each add
        // their own fixed price on top of the base price.
        step(R.id.l_floor_num, R.id.tv_inc, 5);
        ((CheckBox) view(R.id.cb_has_lobby)).setChecked(true);
        ((CheckBox) view(R.id.cb_has_roof_top)).setChecked(true);
        assertEquals(Jalderex_Service_Provider_Lib.request_type_2_base_price + 2 * Jalderex_Service_Provider_Lib.request_type_2_added_price
                + Jalderex_Service_Provider_Lib.lobby_price + Jalderex_Service_Provider_Lib.roof_top_price, price());
    }

    @Test
    public void the_discount_check_shows_the_percent_of_a_known_code_and_rejects_an_unknown_one() {
        sign_in("9120001008");
        request_screen("1");
        // The backend answers this code with 20, and the result line joins the valid-code text, a
        // space and the percent.
        type(R.id.et_request_discount_code, "SPRING20");
        click(R.id.tv_check_discount_code);
        assertEquals(string(R.string.has_valid) + " 20%", text(R.id.tv_discount_code_result));

        // Typing replaces the earlier code, and an unknown code puts the invalid-code text in the
        // same result view.
        type(R.id.et_request_discount_code, "NOPE");
        click(R.id.tv_check_discount_code);
        assertEquals(string(R.string.invalid_discount_code), text(R.id.tv_discount_code_result));
    }

    @Test
    public void saving_with_an_empty_required_field_shows_the_message_and_sends_nothing() {
        sign_in("9120001009");
        request_screen("1");
        click(R.id.iv_confirm_location);
        type(R.id.et_request_customer_name, "Sara");
        type(R.id.et_request_street, "Azadi");
        type(R.id.et_request_alley, "Lale");
        type(R.id.et_request_no, "12");
        // Only the unit field is left empty, and that is enough to block the save.
        click(R.id.tv_save_request);

        assertEquals(string(R.string.require_field), toast());
        assertEquals(View.VISIBLE, view(R.id.ll_request_form).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // An empty JSON list from the history request shows that nothing reached the backend.
        assertEquals("[]", post("0x406", "9120001009", "").trim());
    }

    @Test
    public void saving_with_payment_opens_the_dashboard_then_the_payment_site() {
        sign_in("9120001010");
        // Key "4" opens the screen on tile 3.
        request_screen("4");
        click(R.id.iv_confirm_location);
        fill_name_and_address();
        click(R.id.tv_save_request_with_payment);
        confirm_dialog();

        String id = Jalderex_Lib.Json.decode(post("0x406", "9120001010", "")).get(1);
        // Because the latest-started intent comes first, the payment-site intent is read before
        // the dashboard that was started just ahead of it.
        Intent payment = next();    // the latest started comes first: the site over the dashboard
        assertEquals(Intent.ACTION_VIEW, payment.getAction());
        // The payment address must end with the id from the history, so the site opens for the
        // request just saved. The data string is passed as the failure message.
        assertTrue(payment.getDataString(), payment.getDataString().endsWith("payment.php?&req_id=" + id));
        assertEquals("Activity_Dashboard", next_screen());
    }
}
