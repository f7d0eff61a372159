/*
 * Tests the dashboard's synced project details and its links, the bottom menu's targets, position
 * and colour, and the drawer's items, side and lock. Before each test the bottom menu is set to
 * position 2 and the drawer to position 1, and a test changes them only before opening a screen
 * that reads them. Screens that open are checked through the intents the app starts, read one at a
 * time with next().
 */
package jalderex.pakino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalderex.com.Jalderex_Lib;
import jalderex.com.Jalderex_Service_Provider_Lib;

import org.junit.Before;
import org.junit.Test;

/** The dashboard, the bottom menu and the drawer. */
public class DashboardTest extends App_Case {

    @Before
    public void default_menus() {
        // These positions are the layout the other tests treat as the default: the bottom bar at
        // the bottom and the drawer on the right.
        Jalderex_Service_Provider_Lib.menu_h_position = 2;
        Jalderex_Service_Provider_Lib.menu_v_position = 1;
    }

    private void assert_opens(Class<?> screen, String key) {
        // Throws a NullPointerException, not an assertion failure, if the app started nothing.
        Intent intent = next();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(key, intent.getStringExtra("key"));
    }

    // the drawer slides in: time passes, then a frame of the screen is drawn
    private static boolean drawer_open(int gravity) {
        DrawerLayout drawer_layout = (DrawerLayout) view(R.id.drawer_layout);
        // pass lets the slide's time elapse, computeScroll moves the drawer to its end, and idle
        // runs what that posted, all before isDrawerOpen is checked.
        pass(1000);
        drawer_layout.computeScroll();
        idle();
        return drawer_layout.isDrawerOpen(gravity);
    }

    @Test
    public void the_dashboard_shows_the_synced_details_and_its_tiles_and_icons_open_their_targets() throws Exception {
        // Opening the splash first lets its sync fill the settings that the dashboard then shows.
        open(Activity_Splash.class, null);
        open(Activity_Dashboard.class, null);
        assertEquals(data("setting.0"), text(R.id.tv_project_title));
        assertEquals(data("setting.1"), text(R.id.tv_project_website));
        assertEquals(data("setting.3"), text(R.id.tv_project_phone));

        int[] tiles = {R.id.rl_request_type_0, R.id.rl_request_type_1, R.id.rl_request_type_2, R.id.rl_request_type_3,
                R.id.ll_slider_0, R.id.ll_slider_1, R.id.ll_slider_2, R.id.ll_slider_3};
        // Discards the latest intent left over from opening the screens, so each assert_opens sees
        // only the intent from its own tile.
        next();
        for (int i = 0; i < tiles.length; i++) {
            click(tiles[i]);
            // The four request tiles and the four slider tiles share the same four types: i % 4 +
            // 1 gives keys 1 to 4 twice, so ll_slider_2 (i = 6) opens type "3".
            assert_opens(Activity_Request.class, "" + (i % 4 + 1));
        }

        click(R.id.iv_share_website);
        assertEquals(data("setting.2"), next().getDataString());
        click(R.id.iv_share_instagram);
        Intent instagram = next();
        assertEquals("http://instagram.com/_u/" + data("setting.6"), instagram.getDataString());
        // The profile link is addressed to the Instagram package explicitly, not left to any app
        // that can view it.
        assertEquals("com.instagram.android", instagram.getPackage());
        click(R.id.iv_share_telegram);
        assertEquals("tg://resolve?domain=" + data("setting.5"), next().getDataString());
    }

    @Test
    public void the_bottom_menu_opens_each_screen_and_marks_the_current_one() {
        open(Activity_Dashboard.class, null);
        // On the dashboard, item 2 is the current one, so it shows the active icon and the active
        // label colour while item 1 keeps its plain icon.
        assertEquals(R.drawable.ic_home_active, shadowOf(((ImageView) view(R.id.iv_main_h_2)).getDrawable()).getCreatedFromResId());
        assertEquals(app.getResources().getColor(R.color.active_menu_h), ((TextView) view(R.id.tv_main_h_2)).getCurrentTextColor());
        assertEquals(R.drawable.ic_user, shadowOf(((ImageView) view(R.id.iv_main_h_1)).getDrawable()).getCreatedFromResId());

        click(R.id.ll_menu_h_0);
        // Item 0 opens the drawer, which slides from the right when menu_v_position is 1.
        assertTrue(drawer_open(Gravity.RIGHT));
        click(R.id.ll_menu_h_1);
        assert_opens(Activity_User.class, null);
        click(R.id.ll_menu_h_2);
        assert_opens(Activity_Dashboard.class, null);
        click(R.id.ll_menu_h_3);
        assert_opens(Activity_History.class, null);
        click(R.id.ll_menu_h_4);
        assert_opens(Activity_Request.class, null);
    }

    @Test
    public void the_bottom_menu_takes_the_synced_place_and_colour() {
        // 80dp in pixels: the bar's height, by which the content is padded on the bar's side.
        int bar = Jalderex_Lib.Android.dp_to_px(80, app);
        Jalderex_Service_Provider_Lib.menu_h_bg_color = "#112233";
        Jalderex_Service_Provider_Lib.menu_h_position = 1;
        // Each open builds a new screen, which reads the statics when it is created.
        open(Activity_Page.class, null);
        int[] rules = ((RelativeLayout.LayoutParams) view(R.id.menu_h).getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(bar, view(R.id.content).getPaddingTop());
        assertEquals(Color.parseColor("#112233"), ((ColorDrawable) view(R.id.menu_h).getBackground()).getColor());

        Jalderex_Service_Provider_Lib.menu_h_position = 2;
        open(Activity_Page.class, null);
        rules = ((RelativeLayout.LayoutParams) view(R.id.menu_h).getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(bar, view(R.id.content).getPaddingBottom());

        // Position 3 hides the bar and leaves the content unpadded.
        Jalderex_Service_Provider_Lib.menu_h_position = 3;
        open(Activity_Page.class, null);
        assertEquals(View.GONE, view(R.id.menu_h).getVisibility());
        assertEquals(0, view(R.id.content).getPaddingBottom());
    }

    @Test
    public void the_drawer_items_open_their_pages_and_sign_in() {
        open(Activity_Dashboard.class, null);
        next();
        ListView menu = (ListView) view(R.id.menu_v);
        // Before sign-in, the last item keeps its label from the resource.
        assertEquals(app.getResources().getStringArray(R.array.menu_v_items)[5], menu.getAdapter().getItem(5));
        String[] pages = {"notifications-customer", "about_us", "contact_us"};
        for (int i = 0; i < pages.length; i++) {
            shadowOf(menu).performItemClick(i);
            assert_opens(Activity_Page.class, pages[i]);
        }
        // Item 3 opens the tutorial, item 4 opens the terms link, and item 5 opens the user screen
        // for signing in.
        shadowOf(menu).performItemClick(3);
        assert_opens(Activity_Tutorial.class, null);
        shadowOf(menu).performItemClick(4);
        assertEquals(app.getString(R.string.terms_and_conditions_link), next().getDataString());
        shadowOf(menu).performItemClick(5);
        assert_opens(Activity_User.class, null);
    }

    @Test
    public void the_drawer_opens_from_the_synced_side_or_is_locked_shut() {
        Jalderex_Service_Provider_Lib.menu_v_position = 2;
        open(Activity_Page.class, null);
        click(R.id.ll_menu_h_0);
        // Position 2 makes the same bar item slide the drawer in from the left.
        assertTrue(drawer_open(Gravity.LEFT));

        Jalderex_Service_Provider_Lib.menu_v_position = 3;
        open(Activity_Page.class, null);
        // Position 3 locks the drawer shut, so it cannot be opened at all.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) view(R.id.drawer_layout)).getDrawerLockMode(Gravity.RIGHT));
    }

    @Test
    public void after_sign_in_the_drawer_offers_log_out() {
        sign_in("9121110001");
        // view() reads the drawer of whichever screen is current after sign_in, so its list must
        // already show the logout label.
        assertEquals(app.getString(R.string.menu_v_logout), ((ListView) view(R.id.menu_v)).getAdapter().getItem(5));
    }
}
