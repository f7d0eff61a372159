/*
 * Holds the build-wide constants, prices, colours and menu positions, and wires the shared
 * horizontal menu (menu_h) and drawer menu (menu_v) into whichever activity
 * Jalderex_Lib.curr_activity points at. init colours the background, pins or hides menu_h with
 * matching content padding, and sets up or locks the drawer. menu_h_init highlights the current
 * activity's tab and attaches navigation listeners. It also starts a repeating UIUpdater, created
 * once per process, that calls check_new_request. In the Worker flavour that call sends cellphone
 * and location, and Has_New_Request_Response turns the reply into showing or hiding a star icon
 * with a sound, while menu_v_click maps a drawer position to a page or action.
 */
package jalderex.com;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalderex.com.jalderex_module.Jalderex_Slideshow;
import jalderex.pakino.Activity_Dashboard;
import jalderex.pakino.Activity_History;
import jalderex.pakino.Activity_Page;
import jalderex.pakino.Activity_Request;
import jalderex.pakino.Activity_Tutorial;
import jalderex.pakino.Activity_User;
import jalderex.pakino.R;

import com.google.android.gms.maps.model.LatLng;

/**
 * Static configuration and shared menu wiring for one build flavour, chosen by PROJECT_TYPE. Every
 * UI method here works on Jalderex_Lib.curr_activity, so that must point at the visible activity
 * before any of them is called.
 */
public class Jalderex_Service_Provider_Lib {
    /**
     * Being final, this fixes the flavour for the whole build; with Customer, the Worker branches
     * below (polling, the new-request star and its sound, the worker-note tab) stay inert.
     */
    public static final Project_Type PROJECT_TYPE = Project_Type.Customer;
    /**
     * PROJECT_CODE_CUSTOMER and PROJECT_CODE_WORKER are declared at the bottom but are constant
     * variables, so the compiler inlines 3 or 2 here and this initializer never reads them as
     * zero; with Customer it evaluates to 3.
     */
    public static final int PROJECT_CODE = PROJECT_TYPE == Project_Type.Customer ? Jalderex_Service_Provider_Lib.PROJECT_CODE_CUSTOMER : Jalderex_Service_Provider_Lib.PROJECT_CODE_WORKER;
    public static final String IMAGE_PATH_USER = "assets/img/share/user/";
    public static final String IMAGE_PATH_SLIDESHOW = "assets/img/share/slideshow/";
    /**
     * Prefix chosen by flavour, so this Customer build gets "customer-".
     */
    public static final String TUTORIAL_IMG_NAME = PROJECT_TYPE == Project_Type.Customer ? "customer-" : "worker-";
    public static final String FILE_TUTORIAL = "tutorial";
    public static final String FILE_TUTORIAL_CONFIG = "tutorial-config";
    public static final String FILE_AUTH = "auth";
    public static final String FILE_NOTIFICATION = "notification";

    /**
     * Passed by check_new_request as the request type to Data_Request, followed by cellphone,
     * latitude and longitude.
     */
    public static final String CHECK_NEW_REQUEST_AND_UPDATE_LOCATION = "0x40C";

    // Constants
    public static final int USER_IMAGE_SIZE = 256;
    public static final int RATING_STAR_MAX = 5;
    public static final int NEXT_DAY_NUM_FOR_REQUEST = 30;
    /**
     * 90 * 1000 = 90000, handed to UIUpdater as the interval between check_new_request calls.
     */
    public static final int CHECK_NEW_REQUEST_TIME = 90 * 1000;
    public static final int REQUEST_STAT_BEEP = 1;
    /**
     * get_next_request_stat_name only has cases 1 to 3, so a request at REQUEST_STAT_FINISH gets
     * its empty-string default.
     */
    public static final int REQUEST_STAT_FINISH = 4;

    // Request Types
    public static final String REQUEST_INIT_SYNC_APP = "0x400";
    public static final String REQUEST_NOTIFICATION = "0x3FF";
    public static final String REQUEST_ACTIVATE = "0x403";
    public static final String REQUEST_SAVE_PROFILE = "0x405";
    public static final String REQUEST_SIGNIN = "0x404";
    public static final String REQUEST_RATING = "0x407";
    public static final String REQUEST_HISTORY = "0x406";
    public static final String REQUEST_CHECK_DISCOUNT_CODE = "0x40A";
    public static final String REQUEST_INFO = "0x40D";
    public static final String REQUEST_PROCEED = "0x40B";
    public static final String REQUEST_SAVE_REQUEST = "0x408";
    public static final String REQUEST_LOAD_REQUEST = "0x409";
    public static final String REQUEST_ENTER_REQUEST = "0x402";
    public static final String REQUEST_PAGE = "0x40F";
    public static final String REQUEST_TUTORIAL = "0x401";
    public static final String REQUEST_CANCEL = "0x40E";

    // Projects variables
    public static Jalderex_Lib.Audio_Player audio_player;
    public static boolean is_active_notification = true;
    public static String project_title = "Servico";
    public static String project_website = "servico.example";
    public static String project_website_url = "http://www.servico.example";
    public static String project_phone = "0900-0000000";
    public static String slideshow_title = "SERVICO";
    public static String telegram_channel = "servico";
    public static String instagram_page = "servico";
    /**
     * Sent as the first argument of every new-request poll in the Worker flavour.
     */
    public static String cellphone;

    /**
     * Public and non-final, so these defaults can be replaced at runtime by any code in the app.
     */
    public static int request_type_0_base_price = 60000;
    public static int request_type_1_base_price = 60000;
    public static int request_type_2_base_price = 55000;
    public static int request_type_3_base_price = 60000;

    public static int request_type_0_added_price = 10000;
    public static int request_type_1_added_price = 15000;
    public static int request_type_2_added_price = 10000;
    public static int request_type_3_added_price = 10000;

    public static int interior_glass_price = 0;
    public static int roof_top_price = 10 * 1000;
    public static int yard_price = 0;
    public static int elevator_price = 0;
    public static int lobby_price = 15 * 1000;

    /**
     * These colours go through Color.parseColor in init, which accepts #RRGGBB or #AARRGGBB and
     * throws IllegalArgumentException on a malformed value.
     */
    public static String bg_color = "#ffffff";
    public static String menu_h_bg_color = "#757575";
    public static String menu_v_bg_color = "#757575";
    // Positions: 1 = top / right, 2 = bottom / left, 3 = hidden
    public static int menu_h_position = 2;
    /**
     * init and open_menu_v only have cases 1 and 2; with 3, init locks the drawer closed and
     * open_menu_v opens nothing.
     */
    public static int menu_v_position = 1;

    /**
     * Static so the polling timer is created once per process and keeps running across activity
     * switches; menu_h_init_new_star tests it for null.
     */
    private static Jalderex_Slideshow.UIUpdater ui_updater_new_star = null;

    /**
     * Without an activity, init skips all drawer (menu_v) setup.
     */
    public static void init(Context context) {
        init(context, null);
    }

    /**
     * Both background flags default to true.
     */
    public static void init(Context context, FragmentActivity activity) {
        init(context, activity, true, true);
    }

    /**
     * Looks up bg, content, menu_h, menu_v and drawer_layout on curr_activity, but the drawer
     * fragment and the DrawerLayout given to setUp on activity, so both must be the same activity.
     */
    public static void init(Context context, FragmentActivity activity, boolean is_use_app_background, boolean is_use_app_background_menu_h) {
        // Space reserved for menu_h: content gets this padding on the side the menu is pinned to,
        // so the menu doesn't cover it.
        int dp_menu_h_height = Jalderex_Lib.Android.dp_to_px(80, context);

        // Apply app background color
        if (is_use_app_background) {
            View bg = Jalderex_Lib.curr_activity.findViewById(R.id.bg);
            if (bg != null) {
                bg.setBackgroundColor(Color.parseColor(bg_color));
            }
        }

        // Menu H
        View content = Jalderex_Lib.curr_activity.findViewById(R.id.content);
        View menu_h = Jalderex_Lib.curr_activity.findViewById(R.id.menu_h);
        if (menu_h != null) {
            Jalderex_Lib.UI.set_font((ViewGroup) menu_h);
            // Hidden: padding is cleared so content also fills the space menu_h would have taken.
            if (menu_h_position == 3) {
                if (content != null) {
                    content.setPadding(0, 0, 0, 0);
                }
                menu_h.setVisibility(View.GONE);
            } else {
                // With the flag off the menu gets fully transparent #00000000, letting the app
                // background show through.
                menu_h.setBackgroundColor(Color.parseColor(is_use_app_background_menu_h ? menu_h_bg_color : "#00000000"));
                // The cast needs menu_h's parent to be a RelativeLayout; the rule is added to the
                // existing params, so rules the layout already set on menu_h stay.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menu_h.getLayoutParams();
                switch (menu_h_position) {
                    case 1:
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        if (content != null) {
                            content.setPadding(0, dp_menu_h_height, 0, 0);
                        }
                        break;
                    case 2:
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        if (content != null) {
                            content.setPadding(0, 0, 0, dp_menu_h_height);
                        }
                        break;
                }
                // Setting the params back makes the new alignment rule take effect on the next
                // layout pass.
                menu_h.setLayoutParams(lp);
            }
        }

        // Menu V
        if (activity != null) {

            // Get navigation drawer fragment from resources
            ListView lv = (ListView) Jalderex_Lib.curr_activity.findViewById(R.id.menu_v);
            if (lv != null) {
                lv.setBackgroundColor(Color.parseColor(menu_v_bg_color));
            }
            NavigationDrawerFragment mNavigationDrawerFragment = (NavigationDrawerFragment)
                    activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

            // Menu V is hidden and remove access to fragment
            if (menu_v_position == 3) {
                // drawer_layout is used without a null check here; LOCK_MODE_LOCKED_CLOSED also
                // blocks opening the drawer by swipe.
                DrawerLayout mDrawerLayout = (DrawerLayout) Jalderex_Lib.curr_activity.findViewById(R.id.drawer_layout);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                // Menu V is visible and set up
                if (mNavigationDrawerFragment != null) {
                    mNavigationDrawerFragment.setUp(
                            R.id.navigation_drawer,
                            (DrawerLayout) activity.findViewById(R.id.drawer_layout));

                    // Menu V direction change
                    DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(Jalderex_Lib.Android.dp_to_px(250, context), DrawerLayout.LayoutParams.MATCH_PARENT);
                    switch (menu_v_position) {
                        case 1:
                            lp.gravity = Gravity.RIGHT;
                            break;
                        case 2:
                            lp.gravity = Gravity.LEFT;
                            break;
                    }
                    mNavigationDrawerFragment.getView().setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * Only stats 1 to 3 have a next stat. Any other id, such as a finished request, gives "".
     */
    public static String get_next_request_stat_name(int request_stat_id) {
        int str_id = -1;
        switch (request_stat_id) {
            case 1:
                str_id = R.string.request_stat_name_1_0;
                break;
            case 2:
                str_id = R.string.request_stat_name_2;
                break;
            case 3:
                str_id = R.string.request_stat_name_3;
                break;
            default:
                return "";
        }

        // The name is read from the current activity's resources, so it follows that activity's
        // locale.
        return Jalderex_Lib.curr_activity.getResources().getString(str_id);
    }

    /**
     * Does nothing when the layout lacks ll_menu_h_0; once that is present, tabs 1 to 4 and their
     * icon and label views are looked up without null checks.
     */
    public static void menu_h_init() {
        if (Jalderex_Lib.curr_activity.findViewById(R.id.ll_menu_h_0) != null) {
            // Starts the new-request poll the first time any activity with menu_h reaches this
            // point.
            menu_h_init_new_star();

            // Menu H 0
            RelativeLayout iv_btn_menu_h_0 = (RelativeLayout) Jalderex_Lib.curr_activity.findViewById(R.id.ll_menu_h_0);
            iv_btn_menu_h_0.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (v.equals(iv_btn_menu_h_0))
                        open_menu_v();
                }
            });

            // Menu H 1
            RelativeLayout iv_btn_menu_h_1 = (RelativeLayout) Jalderex_Lib.curr_activity.findViewById(R.id.ll_menu_h_1);
            // A tab whose target class matches the current activity swaps in its active icon and
            // the active_menu_h text colour; the other tabs keep their layout defaults.
            if (Jalderex_Lib.curr_activity instanceof Activity_User) {
                ImageView img = (ImageView) Jalderex_Lib.curr_activity.findViewById(R.id.iv_main_h_1);
                img.setImageDrawable(Jalderex_Lib.curr_activity.getResources().getDrawable(R.drawable.ic_user_active));
                TextView txt = (TextView) Jalderex_Lib.curr_activity.findViewById(R.id.tv_main_h_1);
                txt.setTextColor(Jalderex_Lib.curr_activity.getResources().getColor(R.color.active_menu_h));
            }
            iv_btn_menu_h_1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (v.equals(iv_btn_menu_h_1)) {
                        Jalderex_Lib.Android.open_activity(Activity_User.class);
                    }
                }
            });

            // Menu H 2
            RelativeLayout iv_btn_menu_h_2 = (RelativeLayout) Jalderex_Lib.curr_activity.findViewById(R.id.ll_menu_h_2);
            if (Jalderex_Lib.curr_activity instanceof Activity_Dashboard) {
                ImageView img = (ImageView) Jalderex_Lib.curr_activity.findViewById(R.id.iv_main_h_2);
                img.setImageDrawable(Jalderex_Lib.curr_activity.getResources().getDrawable(R.drawable.ic_home_active));
                TextView txt = (TextView) Jalderex_Lib.curr_activity.findViewById(R.id.tv_main_h_2);
                txt.setTextColor(Jalderex_Lib.curr_activity.getResources().getColor(R.color.active_menu_h));
            }
            iv_btn_menu_h_2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (v.equals(iv_btn_menu_h_2)) {
                        Jalderex_Lib.Android.open_activity(Activity_Dashboard.class);
                    }
                }
            });

            // Menu H 3
            RelativeLayout iv_btn_menu_h_3 = (RelativeLayout) Jalderex_Lib.curr_activity.findViewById(R.id.ll_menu_h_3);
            if (Jalderex_Lib.curr_activity instanceof Activity_History) {
                ImageView img = (ImageView) Jalderex_Lib.curr_activity.findViewById(R.id.iv_main_h_3);
                img.setImageDrawable(Jalderex_Lib.curr_activity.getResources().getDrawable(R.drawable.ic_search_active));
                TextView txt = (TextView) Jalderex_Lib.curr_activity.findViewById(R.id.tv_main_h_3);
                txt.setTextColor(Jalderex_Lib.curr_activity.getResources().getColor(R.color.active_menu_h));
            }
            iv_btn_menu_h_3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (v.equals(iv_btn_menu_h_3)) {
                        Jalderex_Lib.Android.open_activity(Activity_History.class);
                    }
                }
            });

            // Menu H 4
            RelativeLayout iv_btn_menu_h_4 = (RelativeLayout) Jalderex_Lib.curr_activity.findViewById(R.id.ll_menu_h_4);
            if (Jalderex_Lib.curr_activity instanceof Activity_Request) {
                ImageView img = (ImageView) Jalderex_Lib.curr_activity.findViewById(R.id.iv_main_h_4);
                img.setImageDrawable(Jalderex_Lib.curr_activity.getResources().getDrawable(R.drawable.ic_map_flag_active));
                TextView txt = (TextView) Jalderex_Lib.curr_activity.findViewById(R.id.tv_main_h_4);
                txt.setTextColor(Jalderex_Lib.curr_activity.getResources().getColor(R.color.active_menu_h));
            }

            // The Worker flavour reuses tab 4 as a note: its label comes from worker_note, and the
            // click below opens Activity_Page with "worker-note" instead of Activity_Request.
            if (PROJECT_TYPE == Project_Type.Worker) {
                TextView txt = (TextView) Jalderex_Lib.curr_activity.findViewById(R.id.tv_main_h_4);
                txt.setText(Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.worker_note));
            }

            iv_btn_menu_h_4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (v.equals(iv_btn_menu_h_4)) {
                        if (PROJECT_TYPE == Project_Type.Worker) {
                            Jalderex_Lib.Android.open_activity(Activity_Page.class, "worker-note");
                        } else {
                            Jalderex_Lib.Android.open_activity(Activity_Request.class);
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds and starts the UIUpdater only when none exists, so repeated menu_h_init calls from
     * different activities don't stack timers.
     */
    private static void menu_h_init_new_star() {
        if (ui_updater_new_star == null) {
            ui_updater_new_star = new Jalderex_Slideshow.UIUpdater(new Runnable() {
                @Override
                public void run() {
                    check_new_request();
                }
            },
                    CHECK_NEW_REQUEST_TIME);
            ui_updater_new_star.startUpdates();
        }
    }

    /**
     * Only the Worker flavour polls; in this Customer build the timer still fires but this returns
     * at once. The server's reply is handed to Has_New_Request_Response.
     */
    public static void check_new_request() {
        if (PROJECT_TYPE == Project_Type.Worker)
        {
            // Latitude and longitude are turned into decimal strings by concatenation with "".
            LatLng user_location = Activity_Request.get_user_location();

            Jalderex_Lib.Internet.Data_Request request = new Jalderex_Lib.Internet.Data_Request(
                    new Has_New_Request_Response(),
                    CHECK_NEW_REQUEST_AND_UPDATE_LOCATION,
                    cellphone + "",
                    user_location.latitude + "",
                    user_location.longitude + "");
            request.request();
        }
    }

    public static class Has_New_Request_Response implements Jalderex_Lib.OnTaskCompleted {

        /**
         * Only a reply that trims to exactly "1" shows the star; any other text hides it. A null
         * result or a missing star view throws inside the try and is reported through echo and the
         * log instead of crashing.
         */
        public void onTaskCompleted(final String result) {
            try {
                menu_h_set_visible_new_star(result.trim().equals("1"));
            }
            catch (Exception ex)
            {
                Jalderex_Lib.Android.echo(ex.getMessage() + " : " + result);
                Log.d("Servico Error", "" + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * The sound plays on every call with true, so each poll that still finds a new request plays
     * it again; iv_menu_h_new_star must exist in the current activity.
     */
    public static void menu_h_set_visible_new_star(boolean is_visible) {
        if (PROJECT_TYPE == Project_Type.Worker) {
            if (is_visible) {
                if (audio_player == null)
                    audio_player = new Jalderex_Lib.Audio_Player();
                audio_player.play(R.raw.new_request);
            }

            View view = Jalderex_Lib.curr_activity.findViewById(R.id.iv_menu_h_new_star);
            view.setVisibility(is_visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Opens the drawer from the side init gave it; for position 3 no case matches and the call has
     * no effect.
     */
    public static void open_menu_v() {
        DrawerLayout mDrawerLayout = (DrawerLayout) Jalderex_Lib.curr_activity.findViewById(R.id.drawer_layout);
        switch (menu_v_position) {
            case 1:
                mDrawerLayout.openDrawer(Gravity.RIGHT);
                break;
            case 2:
                mDrawerLayout.openDrawer(Gravity.LEFT);
                break;
        }
    }

    /**
     * Casts curr_activity to FragmentActivity and calls reload on its navigation_drawer fragment
     * without a null check, so only activities hosting that fragment can call this.
     */
    public static void reload_menu_v() {
        NavigationDrawerFragment mNavigationDrawerFragment = (NavigationDrawerFragment)
                ((FragmentActivity) Jalderex_Lib.curr_activity).getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.reload();
    }

    /**
     * Maps drawer positions 0 to 5 and ignores any other position. Example: position 0 in this
     * Customer build builds "notifications" + "-customer" and opens Activity_Page with
     * "notifications-customer".
     */
    public static void menu_v_click(int position) {
        switch (position) {
            case 0:
                String s = "notifications";
                if (PROJECT_TYPE == Project_Type.Customer)
                    s += "-customer";
                else if (PROJECT_TYPE == Project_Type.Worker)
                    s += "-worker";
                Jalderex_Lib.Android.open_activity(Activity_Page.class, s);
                break;
            case 1:
                Jalderex_Lib.Android.open_activity(Activity_Page.class, "about_us");
                break;
            case 2:
                Jalderex_Lib.Android.open_activity(Activity_Page.class, "contact_us");
                break;
            case 3:
                Jalderex_Lib.Android.open_activity(Activity_Tutorial.class);
                break;
            case 4:
                // The link comes from the terms_and_conditions_link string resource, so changing
                // it needs no code change.
                String url = Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.terms_and_conditions_link);
                Jalderex_Lib.Internet.Opener.open_website(url);
                break;
            // Toggles on sign-in state: an authenticated user is logged out, otherwise
            // Activity_User opens.
            case 5:
                if (Activity_User.is_auth())
                    Activity_User.logout();
                else
                    Jalderex_Lib.Android.open_activity(Activity_User.class);
                break;
        }
    }

    /**
     * Exactly two flavours; PROJECT_TYPE picks one, and PROJECT_CODE maps Worker to 2 and Customer
     * to 3.
     */
    public enum Project_Type {
        Worker,
        Customer
    }

    public static final int PROJECT_CODE_WORKER = 2;

    public static final int PROJECT_CODE_CUSTOMER = 3;
}
