/*
 * Opens the page screen with a page key and checks what it shows. A known key fills in the stored
 * title and body and hides the loading view. A null or unmatched key leaves only the loading view
 * showing.
 */
package jalderex.pakino;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class PageTest extends App_Case {

    @Test
    public void a_page_name_shows_its_title_and_body() throws Exception {
        // The expected texts come from data() under keys built from the page key, so the test
        // follows the page content rather than fixed strings.
        open(Activity_Page.class, "about_us");
        assertEquals(data("page.about_us.title"), text(R.id.tv_page_title));
        assertEquals(data("page.about_us.body"), text(R.id.tv_page_body));
        assertEquals(View.VISIBLE, view(R.id.tv_page_body).getVisibility());
        assertEquals(View.GONE, view(R.id.tv_page_loading).getVisibility());
    }

    @Test
    public void no_name_or_an_unknown_page_keeps_the_loading_image() {
        // Both a null key and an unknown key are checked in one test, and each open is judged only
        // by which views are visible afterwards.
        open(Activity_Page.class, null);
        assertEquals(View.VISIBLE, view(R.id.tv_page_loading).getVisibility());
        assertEquals(View.GONE, view(R.id.tv_page_body).getVisibility());

        open(Activity_Page.class, "no-such-page");
        assertEquals(View.VISIBLE, view(R.id.tv_page_loading).getVisibility());
        assertEquals(View.GONE, view(R.id.tv_page_title).getVisibility());
    }
}
