/*
 * Drives the history screen through the App_Case helpers: requests are saved with post, the screen
 * is opened, and its cards are found in the content list by their address line, then read or
 * clicked. card, text_in, star and star_count find views by position and text, so they depend on
 * the layout the screen builds: an address TextView, a star row as the card's second child, and a
 * row of links as its last child. scroll_to reports the scroll itself so that the paging listener
 * runs. Each test signs in with its own phone number.
 */
package jalderex.pakino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


import jalderex.com.jalderex_module.Jalderex_ScrollView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class HistoryTest extends App_Case {

    /** Saves a request of type 1 for the signed-in customer, as the request screen posts it; returns its id. */
    private static String request(String cellphone, String street, String price) {
        // Only the street and the price vary between calls; the fixed date "1404/01/15 - 10" and
        // description "two rooms" are what the first test expects to see on a card.
        return post("0x408", cellphone, "1", "35.7", "51.4", "1404/01/15 - 10", "Sara", street, "Golha", "12", "3",
                "two rooms", price, "", "4", "1", "1", "100", "1", "0", "1", "0", "0", "0", "0", "0");
    }

    private static LinearLayout content() {
        return (LinearLayout) view(R.id.content);
    }

    /** The card whose address starts with the street. */
    private static ViewGroup card(String street) {
        // The trailing space keeps "Street1" from matching "Street12", because the address line
        // continues after the street, e.g. "... : Street12 Golha 12 3".
        String address = string(R.string.address) + " : " + street + " ";
        // Only direct children of the content list are scanned, and each one is taken to be a
        // card.
        for (int i = 0; i < content().getChildCount(); i++) {
            ViewGroup card = (ViewGroup) content().getChildAt(i);
            for (TextView tv : texts(card)) if (tv.getText().toString().startsWith(address)) return card;
        }
        // Returns null when no card has that street, which the tests use to check that a card is
        // absent.
        return null;
    }

    private static TextView text_in(ViewGroup card, String part) {
        // Returns the first TextView whose text contains the part, or null if none does.
        for (TextView tv : texts(card)) if (tv.getText().toString().contains(part)) return tv;
        return null;
    }

    private static ImageView star(ViewGroup card, int index) {
        // The card's second child is the star row, and index 0 to 4 picks a star in it.
        return (ImageView) ((ViewGroup) card.getChildAt(1)).getChildAt(index);
    }

    private static int star_count(ViewGroup card) {
        int count = 0;
        // Counts the stars out of five whose drawable was created from R.drawable.star; a rating
        // of 4 gives 4.
        for (int i = 0; i < 5; i++)
            if (shadowOf(star(card, i).getDrawable()).getCreatedFromResId() == R.drawable.star) count++;
        return count;
    }

    /**
     * Scrolls the history; the window reports a scroll to the listeners when it draws, which a
     * Robolectric window doesn't, so it is reported here as the window would.
     */
    private static void scroll_to(int y) {
        Jalderex_ScrollView scroll = (Jalderex_ScrollView) view(R.id.bg);
        scroll.scrollTo(0, y);
        // dispatchOnScrollChanged is hidden from the SDK, so it is reached by reflection. Without
        // this call the listeners never hear of the scroll and no next page loads.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        // Called after the dispatch so that whatever the listeners posted runs before the caller
        // reads the list.
        idle();
    }

    @Test
    public void history_needs_sign_in_then_shows_the_requests_and_the_next_page_at_the_scroll_end() {
        open(Activity_History.class, null);
        // With no signed-in customer, the history sends the user to Activity_User instead.
        assertEquals("Activity_User", next_screen());

        sign_in("9120001101");
        // Twelve requests priced 70001 to 70012, so a first page of ten leaves two for the next
        // page.
        for (int i = 1; i <= 12; i++) request("9120001101", "Street" + i, "" + (70000 + i));
        open(Activity_History.class, null);
        // The first page holds the ten newest requests, Street12 down to Street3.
        assertEquals(10, content().getChildCount());
        ViewGroup card = card("Street12");
        assertNotNull(card);
        assertNotNull(text_in(card, string(R.string.request_stat) + " : " + string(R.string.request_stat_name_0)));
        // The spaces around the price keep 70012 from matching inside a longer number.
        assertNotNull(text_in(card, " 70012 "));
        assertNotNull(text_in(card, string(R.string.date_time) + " : 1404/01/15 - 10"));
        assertNotNull(text_in(card, string(R.string.desc) + " : two rooms"));
        assertNotNull(text_in(card, string(R.string.address) + " : Street12 Golha 12 3"));
        assertNull("the oldest are on the next page", card("Street2"));

        // A scroll of 100 falls short of the list's end, so no page is fetched.
        scroll_to(100);
        assertEquals("not yet at the end", 10, content().getChildCount());
        // Scrolling by the list's full height reaches the end and appends the last two requests,
        // Street2 and Street1.
        scroll_to(content().getHeight());
        assertEquals(12, content().getChildCount());
        assertNotNull(card("Street1"));
    }

    @Test
    public void a_new_request_has_its_receipt_payment_and_cancel_but_no_rating_yet() {
        sign_in("9120001102");
        String id = request("9120001102", "Bahar", "80000");
        // A second request, so that after Bahar is cancelled the test can check that the other
        // card is still listed.
        request("9120001102", "Kaj", "90000");
        open(Activity_History.class, null);
        ViewGroup card = card("Bahar");

        // The third star. Rating is refused until the work is done, and a toast says so.
        star(card, 2).performClick();
        assertEquals(string(R.string.rating_active_after_work_done), toast());

        text_in(card, string(R.string.receipt)).performClick();
        Intent receipt = next();
        assertEquals(Intent.ACTION_VIEW, receipt.getAction());
        // The receipt link opens a web URL that carries this request's id followed by a key
        // parameter.
        assertTrue(receipt.getDataString().contains("&id=" + id + "&key="));

        // The card's last child is the row of links.
        ViewGroup links = (ViewGroup) card.getChildAt(card.getChildCount() - 1);
        links.getChildAt(1).performClick();    // payment, between receipt and cancel
        Intent payment = next();    // the last one started comes first
        assertEquals(Intent.ACTION_VIEW, payment.getAction());
        assertTrue(payment.getDataString().endsWith("req_id=" + id));
        // Besides the browser, paying also starts Activity_Dashboard.
        assertEquals("Activity_Dashboard", next_screen());

        text_in(card, string(R.string.cancel)).performClick();
        // Cancel asks for confirmation in an AlertDialog with the delete_confirmation text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.delete_confirmation), shadowOf(dialog).getMessage().toString());
        // Confirming deletes the request. idle lets the reply be handled, after which the history
        // reopens itself.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Activity_History", next_screen());
        // Opening the screen again reloads the list: Bahar is gone and Kaj remains.
        open(Activity_History.class, null);
        assertNull(card("Bahar"));
        assertNotNull(card("Kaj"));
    }

    @Test
    public void a_done_request_takes_a_rating_and_dials_the_worker() {
        sign_in("9120001103");
        String id = request("9120001103", "Nasr", "60000");
        // Creates a worker account, posts its location, then posts three times for the request.
        // After that, the card shows the status request_stat_name_3.
        account("9120001193", 2);
        post("0x40C", "9120001193", "35.71", "51.41");
        for (int i = 0; i < 3; i++) post("0x40B", "9120001193", id);
        open(Activity_History.class, null);
        ViewGroup card = card("Nasr");
        assertNotNull(text_in(card, string(R.string.request_stat) + " : " + string(R.string.request_stat_name_3)));

        // The worker's number is shown with a leading 0, and clicking it opens the dialer without
        // placing a call.
        text_in(card, "09120001193").performClick();
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:09120001193", dial.getDataString());

        // Clicking the fourth star, at index 3, gives a rating of 4.
        star(card, 3).performClick();
        idle();
        assertEquals(4, star_count(card("Nasr")));
        // After reopening, the rating still shows four stars, so it was stored and not only drawn.
        open(Activity_History.class, null);
        assertEquals(4, star_count(card("Nasr")));
    }
}
