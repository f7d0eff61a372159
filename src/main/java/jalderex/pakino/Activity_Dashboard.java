/*
 * Dashboard screen that links shared library setup to its layout and shows project details.
 * onCreate sets the layout, runs library initialisers that work on static state in Jalderex_Lib
 * and Jalderex_Service_Provider_Lib, calls init to bind the request tiles, and then colours and
 * fills the title, website and phone views from the provider's values. Every view lookup goes
 * through the static Jalderex_Lib.curr_activity rather than this instance, so it finds these views
 * only when that field refers to an activity showing this layout. Drawer selections are passed by
 * position to the provider's vertical-menu handler.
 */
package jalderex.pakino;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jalderex.com.Jalderex_Lib;
import jalderex.com.Jalderex_Service_Provider_Lib;
import jalderex.com.NavigationDrawerFragment;
import jalderex.com.jalderex_module.Jalderex_Sharing;
import jalderex.com.jalderex_module.Jalderex_Slider;
import jalderex.com.jalderex_module.Jalderex_Slideshow;

public class Activity_Dashboard extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any lookup below, since findViewById returns null until
        // the content view exists.
        setContentView(R.layout.activity_dashboard);

        // UI init.
        Jalderex_Lib.UI.init_without_action_bar(Activity_Dashboard.this, getSupportActionBar());

        // Service provider init.
        Jalderex_Service_Provider_Lib.init(getApplicationContext(), this);
        Jalderex_Service_Provider_Lib.menu_h_init();

        // Set Font.
        Jalderex_Lib.UI.set_font((ViewGroup) Jalderex_Lib.curr_activity.findViewById(R.id.bg));

        Jalderex_Lib.Android.Permission.init_permission();

        // Slideshow init.
        Jalderex_Slideshow.init();

        // Sharing init.
        Jalderex_Sharing.init();

        // Slider init.
        Jalderex_Slider.init();

        // init reads Jalderex_Service_Provider_Lib.PROJECT_TYPE once now for visibility and again
        // at each tile click.
        init();

        // Data init.
        ((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.tv_project_title)).setTextColor(Color.parseColor(Jalderex_Service_Provider_Lib.menu_h_bg_color));
        ((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.tv_project_website)).setTextColor(Color.parseColor(Jalderex_Service_Provider_Lib.menu_h_bg_color));
        ((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.tv_project_phone)).setTextColor(Color.parseColor(Jalderex_Service_Provider_Lib.menu_h_bg_color));
        ((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.tv_project_title)).setText(Jalderex_Service_Provider_Lib.project_title);
        ((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.tv_project_website)).setText(Jalderex_Service_Provider_Lib.project_website);
        ((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.tv_project_phone)).setText(Jalderex_Service_Provider_Lib.project_phone);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // The position is forwarded unchanged, so the drawer's item order must match what the
        // provider's vertical menu expects.
        Jalderex_Service_Provider_Lib.menu_v_click(position);
    }

    /**
     * Static, so it works on Jalderex_Lib.curr_activity rather than on this instance. The customer
     * options block is visible only for Customer projects and removed from layout (GONE)
     * otherwise.
     */
    public static void init() {
        // View init.
        Jalderex_Lib.curr_activity.findViewById(R.id.ll_customer_dashboard_options).setVisibility(Jalderex_Service_Provider_Lib.PROJECT_TYPE == Jalderex_Service_Provider_Lib.Project_Type.Customer ? View.VISIBLE : View.GONE);

        // Each of the four tiles opens Activity_Request with its own code string: tiles 0, 1, 2
        // and 3 pass "1", "2", "3" and "4".
        Jalderex_Lib.curr_activity.findViewById(R.id.rl_request_type_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is checked again at click time, so a tile does nothing if PROJECT_TYPE
                // is no longer Customer when it is tapped, even though the block was shown
                // earlier.
                if (Jalderex_Service_Provider_Lib.PROJECT_TYPE == Jalderex_Service_Provider_Lib.Project_Type.Customer) {
                    Jalderex_Lib.Android.open_activity(Activity_Request.class, "1");
                }
            }
        });

        Jalderex_Lib.curr_activity.findViewById(R.id.rl_request_type_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Jalderex_Service_Provider_Lib.PROJECT_TYPE == Jalderex_Service_Provider_Lib.Project_Type.Customer) {
                    Jalderex_Lib.Android.open_activity(Activity_Request.class, "2");
                }
            }
        });

        Jalderex_Lib.curr_activity.findViewById(R.id.rl_request_type_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Jalderex_Service_Provider_Lib.PROJECT_TYPE == Jalderex_Service_Provider_Lib.Project_Type.Customer) {
                    Jalderex_Lib.Android.open_activity(Activity_Request.class, "3");
                }
            }
        });

        // A new tile would need its own layout id and the next code string, following this
        // pattern.
        Jalderex_Lib.curr_activity.findViewById(R.id.rl_request_type_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Jalderex_Service_Provider_Lib.PROJECT_TYPE == Jalderex_Service_Provider_Lib.Project_Type.Customer) {
                    Jalderex_Lib.Android.open_activity(Activity_Request.class, "4");
                }
            }
        });
    }
}
