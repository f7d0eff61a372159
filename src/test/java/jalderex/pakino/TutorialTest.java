/*
 * Covers the tutorial screen. It takes its texts from a fetch or from a cached reply in the
 * "tutorial" file and shows them as pages under R.id.bg, with a row of dots that marks the current
 * page, and its start button opens the dashboard. A recent cache is shown as it is, an old one is
 * fetched again, and an unreadable one brings a toast and is deleted.
 */
package jalderex.pakino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jalderex.com.Jalderex_Lib;
import jalderex.com.jalderex_module.Jalderex_Circle;

import org.junit.Test;

public class TutorialTest extends App_Case {

    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Collects the title of every page the view holds, so a title can be found whichever page
        // is current.
        for (TextView view : texts(view(R.id.bg))) if (view.getId() == R.id.tutorial_title) titles.add(view.getText().toString());
        return titles;
    }

    private static int dot(int id) {
        // The dot's colour field holds a colour resource id, so it compares directly with the
        // R.color values.
        return ((Jalderex_Circle) view(id)).cirlce_color;
    }

    @Test
    public void pages_show_the_texts_of_the_app_the_dots_follow_and_start_opens_the_dashboard() throws Exception {
        open(Activity_Tutorial.class, null);
        assertTrue(titles().contains(data("tutorial.3.0")));
        assertEquals(R.color.bullet_active, dot(R.id.cv_tab_0));
        assertTrue("the reply is kept", Jalderex_Lib.IO.is_file_exsits("tutorial"));

        ((ViewPager) view(R.id.bg)).setCurrentItem(3, false);
        idle();
        assertTrue(titles().contains(data("tutorial.3.6")));
        assertEquals(R.color.bullet_active, dot(R.id.cv_tab_3));
        assertEquals(R.color.bullet, dot(R.id.cv_tab_0));

        click(R.id.btn_start);
        assertEquals("Activity_Dashboard", next_screen());
    }

    @Test
    public void a_fresh_cache_is_shown_an_old_one_is_fetched_again() throws Exception {
        // A cached reply of eight strings stands in for a fetched one, and its first entry "a"
        // becomes a page title.
        Jalderex_Lib.IO.write_to_file("tutorial", "[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\",\"g\",\"h\"]");
        open(Activity_Tutorial.class, null);
        assertTrue(titles().contains("a"));

        File cache = new File(Jalderex_Lib.Config.CACHE_PATH + "/" + Jalderex_Lib.Config.CACHE_DIRECTORY_DATA, "tutorial.txt");
        // Backdating the cache file by 181 minutes (181 × 60 × 1000 = 10,860,000 ms) makes it old,
        // so the next open fetches again and the titles come from the backend data.
        assertTrue(cache.setLastModified(System.currentTimeMillis() - 181 * 60 * 1000L));
        open(Activity_Tutorial.class, null);
        assertTrue(titles().contains(data("tutorial.3.0")));
    }

    @Test
    public void a_bad_reply_shows_a_message_and_drops_the_cache() {
        // The cache holds text that is not JSON, so the screen shows a toast ending with " :
        // broken" and removes the file.
        Jalderex_Lib.IO.write_to_file("tutorial", "broken");
        open(Activity_Tutorial.class, null);
        assertTrue(toasts().toString(), toasts().get(0).endsWith(" : broken"));
        assertFalse(Jalderex_Lib.IO.is_file_exsits("tutorial"));
    }
}
