/*
 * Exercises the user screen's three forms (number, code and profile) against the test backend.
 * Sign-up sends a code that backend.last_sms reads back. Activation writes an "auth" file holding
 * the number, an @ and a password, and that file signs the user in on later opens unless it
 * belongs to the other project or is empty. The profile tests feed a camera result in through
 * take_photo, check that the photo is cropped to a square and scaled to 256 pixels, and then save
 * and reload the profile fields.
 */
package jalderex.pakino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import jalderex.com.Jalderex_Lib;
import jalderex.com.Jalderex_Service_Provider_Lib;

import org.junit.Test;

public class UserTest extends App_Case {

    private static boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void sign_up_sends_a_code_then_stores_the_credentials_and_shows_the_profile() {
        open(Activity_User.class, null);
        // The screen opens on the number form.
        assertTrue(shown(R.id.ll_enter_code));

        type(R.id.et_cellphone, "9120000701");
        ((CheckBox) view(R.id.cb_accept_rule)).setChecked(true);
        // With a number typed and the rules accepted, the request sends a code and swaps the
        // number form for the code form.
        click(R.id.tv_enter_request);
        assertTrue(shown(R.id.ll_activate_code));
        assertFalse(shown(R.id.ll_enter_code));

        // The code typed is the last one the backend sent to the number, so activation succeeds.
        type(R.id.et_activate_code, backend.last_sms("9120000701"));
        click(R.id.tv_activate);
        // The auth file starts with the number and an @, and the same number is kept in
        // Jalderex_Service_Provider_Lib.cellphone.
        assertTrue(Jalderex_Lib.IO.read_from_file("auth").startsWith("9120000701@"));
        assertTrue(shown(R.id.ll_profile));
        assertFalse(shown(R.id.ll_activate_code));
        assertEquals("9120000701", text(R.id.et_profile_cellphone));
        assertEquals("9120000701", Jalderex_Service_Provider_Lib.cellphone);
    }

    @Test
    public void the_cellphone_form_asks_for_a_number_and_the_rules_and_links_the_terms() {
        open(Activity_User.class, null);
        ((CheckBox) view(R.id.cb_accept_rule)).setChecked(true);
        // With the number field empty, the toast asks for the number even though the rules box is
        // checked.
        click(R.id.tv_enter_request);
        assertEquals(string(R.string.enter_cellphone), toast());

        type(R.id.et_cellphone, "9120000702");
        ((CheckBox) view(R.id.cb_accept_rule)).setChecked(false);
        // With a number typed but the box unchecked, the toast asks for the rules to be accepted
        // and no code is sent.
        click(R.id.tv_enter_request);
        assertEquals(string(R.string.do_accept_rule), toast());
        assertNull("no code sent", backend.last_sms("9120000702"));
        assertTrue(shown(R.id.ll_enter_code));

        // The rules link starts an ACTION_VIEW intent on the terms address from the string
        // resources.
        click(R.id.tv_accept_rule);
        Intent link = next();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(string(R.string.terms_and_conditions_link), link.getDataString());
    }

    @Test
    public void the_code_form_rejects_a_wrong_code_resends_it_and_changes_the_cellphone() {
        open(Activity_User.class, null);
        type(R.id.et_cellphone, "9120000703");
        ((CheckBox) view(R.id.cb_accept_rule)).setChecked(true);
        click(R.id.tv_enter_request);
        String first_code = backend.last_sms("9120000703");

        // Picks a five-digit code that is sure to differ from the one sent: 99999, or 99998 when
        // the sent code is 99999.
        type(R.id.et_activate_code, first_code.equals("99999") ? "99998" : "99999");
        click(R.id.tv_activate);
        // A wrong code keeps the code form on screen and writes no auth file.
        assertEquals(string(R.string.invalid_activate_code), toast());
        assertTrue(shown(R.id.ll_activate_code));
        assertFalse(Jalderex_Lib.IO.is_file_exsits("auth"));

        do {    // until a new code is sent: by chance it may repeat the last one
            // Each resend shows the same toast, and the loop ends as soon as the backend's last
            // code for the number differs from the first.
            click(R.id.tv_request_activate_code_again);
            assertEquals(string(R.string.request_activate_code_again_perform), toast());
        } while (backend.last_sms("9120000703").equals(first_code));
        assertTrue(shown(R.id.ll_activate_code));

        // A leftover auth file is written so the change-number click can be seen to delete it
        // while it returns to the number form.
        Jalderex_Lib.IO.write_to_file("auth", "9120000000@left-over");
        click(R.id.tv_change_cellphone);
        assertTrue(shown(R.id.ll_enter_code));
        assertFalse(shown(R.id.ll_activate_code));
        assertFalse(Jalderex_Lib.IO.is_file_exsits("auth"));
    }

    @Test
    public void stored_credentials_sign_in_on_opening_unless_they_are_of_the_other_project_or_empty() {
        // An account made with 3 is accepted on opening, and the profile posted just below fills
        // every profile field.
        String password = account("9120000704", 3);
        post("0x405", "9120000704", "", "Sara", "sara@mail.example", "Azadi", "Golha", "12", "3");
        Jalderex_Lib.IO.write_to_file("auth", "9120000704@" + password);

        open(Activity_User.class, null);
        assertTrue(shown(R.id.ll_profile));
        assertEquals("9120000704", text(R.id.et_profile_cellphone));
        assertEquals("Sara", text(R.id.et_profile_nickname));
        assertEquals("sara@mail.example", text(R.id.et_profile_email));
        assertEquals("Azadi", text(R.id.et_profile_street));
        assertEquals("Golha", text(R.id.et_profile_alley));
        assertEquals("12", text(R.id.et_profile_no));
        assertEquals("3", text(R.id.et_profile_unit));
        assertEquals("9120000704", Jalderex_Service_Provider_Lib.cellphone);

        // An account made with 2 counts as the other project's, so its stored login is refused:
        // the number form shows and the auth file is deleted.
        String worker_password = account("9120000705", 2);
        Jalderex_Lib.IO.write_to_file("auth", "9120000705@" + worker_password);
        open(Activity_User.class, null);
        assertTrue(shown(R.id.ll_enter_code));
        assertFalse(shown(R.id.ll_profile));
        assertFalse(Jalderex_Lib.IO.is_file_exsits("auth"));

        // An empty auth file must not get in the way: sign_in goes through the number form and
        // reaches the profile.
        Jalderex_Lib.IO.write_to_file("auth", "");
        sign_in("9120000706");
        assertTrue("an empty stored login leaves a working number form", shown(R.id.ll_profile));
    }

    @Test
    public void the_profile_is_saved_with_a_square_photo_and_opens_the_dashboard() {
        sign_in("9120000706");
        type(R.id.et_profile_nickname, "Reza");
        type(R.id.et_profile_email, "reza@mail.example");
        type(R.id.et_profile_street, "Enghelab");
        type(R.id.et_profile_alley, "Laleh");
        type(R.id.et_profile_no, "7");
        type(R.id.et_profile_unit, "2");

        // A 400 by 300 photo is shown at 256 by 256.
        Bitmap shown = take_photo(400, 300, Color.WHITE);
        assertEquals(256, shown.getWidth());
        assertEquals(256, shown.getHeight());
        // made from the square in the middle of the photo (the legacy graphics keep no pixels to look at)
        Bitmap square = shadowOf(shown).getCreatedFromBitmap();
        // The bitmap shown was scaled from a 300 by 300 square cut at x 50, which centres it
        // across the width: (400 − 300) / 2 = 50.
        assertEquals(300, square.getWidth());
        assertEquals(300, square.getHeight());
        assertEquals(50, shadowOf(square).getCreatedFromX());

        // Saving the profile opens the dashboard. Reopening the screen then shows the saved fields
        // from the backend.
        click(R.id.tv_save_profile);
        assertEquals("Activity_Dashboard", next_screen());

        open(Activity_User.class, null);
        assertTrue(shown(R.id.ll_profile));
        assertEquals("Reza", text(R.id.et_profile_nickname));
        assertEquals("reza@mail.example", text(R.id.et_profile_email));
        assertEquals("Enghelab", text(R.id.et_profile_street));
        assertEquals("Laleh", text(R.id.et_profile_alley));
        assertEquals("7", text(R.id.et_profile_no));
        assertEquals("2", text(R.id.et_profile_unit));
        // With a stored login, reopening starts no other screen.
        assertNull("a signed-in reply does not leave the screen", next());
    }

    @Test
    public void saving_the_profile_keeps_the_photo_on_screen() {
        sign_in("9120000708");
        Bitmap shown = take_photo(256, 256, Color.BLUE);
        click(R.id.tv_save_profile);
        // The bitmap on screen must not be recycled by the save, because the image view still
        // draws it.
        assertFalse(shown.isRecycled());
    }

    @Test
    public void a_saved_photo_is_shown_on_reopening_the_profile() {
        sign_in("9120000709");
        // already square and 256 wide, so that the legacy graphics keep its pixels
        take_photo(256, 256, Color.MAGENTA);
        click(R.id.tv_save_profile);

        open(Activity_User.class, null);
        Bitmap shown = profile_photo();
        assertEquals(256, shown.getWidth());
        // The reloaded photo's centre pixel matches the saved colour, so its pixels came through
        // the save and the reload.
        assertEquals(Color.MAGENTA, shown.getPixel(128, 128));
    }

    /** A photo of one colour taken with the camera for the profile; returns the bitmap shown. */
    private Bitmap take_photo(int width, int height, int color) {
        // The user screen is kept before the click, because the camera result has to be delivered
        // to it.
        Activity user = Jalderex_Lib.curr_activity;
        click(R.id.tv_select_photo_from_camera);
        Intent camera = next();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap taken = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        taken.eraseColor(color);
        // The result carries the bitmap under the "data" extra, where ACTION_IMAGE_CAPTURE puts
        // its thumbnail.
        shadowOf(user).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", taken));
        return profile_photo();
    }

    private static Bitmap profile_photo() {
        // Reads the bitmap back from the profile image view, and the cast fails if its drawable is
        // not a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) view(R.id.iv_profile_user)).getDrawable()).getBitmap();
    }

    @Test
    public void the_drawer_logs_out_when_signed_in() {
        sign_in("9120000707");
        ListView menu = (ListView) view(R.id.menu_v);
        // The logout entry is at position 5 of the drawer list, and its label is checked before
        // the click.
        int logout = 5;
        assertEquals(string(R.string.menu_v_logout), menu.getAdapter().getItem(logout));

        // Logging out deletes the auth file, clears the stored number and opens the dashboard.
        menu.performItemClick(null, logout, logout);
        idle();
        assertFalse(Jalderex_Lib.IO.is_file_exsits("auth"));
        assertNull(Jalderex_Service_Provider_Lib.cellphone);
        assertEquals("Activity_Dashboard", next_screen());
    }
}
