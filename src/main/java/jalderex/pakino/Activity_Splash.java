package jalderex.pakino;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import jalderex.com.Jalderex_Lib;
import jalderex.com.Jalderex_Service_Provider_Lib;

import java.util.ArrayList;

/**
 * The next screen opens only when both the 2000 ms timer and the first sync response have
 * finished. Each sets its own static flag, and whichever finishes second calls open_next_activity.
 */
public class Activity_Splash extends ActionBarActivity {

    // Duration of wait
    private final int SPLASH_DISPLAY_TIME = 2000; //1000 = 1 Second

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        Jalderex_Lib.UI.init_without_action_bar(this, getSupportActionBar());
        Jalderex_Lib.Notification.set_active(true);
        Jalderex_Lib.Notification.clear_all();

        // A splash made again in the same process waits for its own timer and sync as well.
        allow_pass_splash_screen_by_time = false;
        allow_pass_splash_screen_by_sync = false;
        new Jalderex_Lib.Internet.Data_Request(new Init_Sync_App(), Jalderex_Service_Provider_Lib.REQUEST_INIT_SYNC_APP, "" + Jalderex_Service_Provider_Lib.PROJECT_CODE).request();

        // The Handler is created in onCreate, so run() executes on the main thread once
        // SPLASH_DISPLAY_TIME has passed.
        new Handler().postDelayed(new Runnable() {
            /* Showing splash screen with a timer. This will be useful when you
             * want to show case your app logo / company
             */
            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start your app main activity

                allow_pass_splash_screen_by_time = true;
                // Both flags are checked here and again in Init_Sync_App, so the order of the
                // timer and the response does not matter. A sync reply that fails to parse still
                // sets the sync flag, so the app goes on with the settings it has.
                if (allow_pass_splash_screen_by_time && allow_pass_splash_screen_by_sync) open_next_activity();
            }
        }, SPLASH_DISPLAY_TIME);

        new Jalderex_Lib.Internet.Data_Request(Jalderex_Lib.Config.SITE_ADDRESS).request_just_call();
    }

    //region Methods
    private static boolean allow_pass_splash_screen_by_time = false;
    private static boolean allow_pass_splash_screen_by_sync = false;
    private static void open_next_activity(){
        // The file's existence marks the tutorial as already shown. It is written before the
        // tutorial opens, so the tutorial shows only while the file is absent.
        if(Jalderex_Lib.IO.is_file_exsits(Jalderex_Service_Provider_Lib.FILE_TUTORIAL_CONFIG)){
            Jalderex_Lib.Android.open_activity(Activity_Dashboard.class,null,true);
        }else {
            String config = "first-display=true";
            Jalderex_Lib.IO.write_to_file(Jalderex_Service_Provider_Lib.FILE_TUTORIAL_CONFIG, config);
            Jalderex_Lib.Android.open_activity(Activity_Tutorial.class,null,true);
        }
    }
    //endregion

    //region Callback
    public static class Init_Sync_App implements Jalderex_Lib.OnTaskCompleted {
        @Override
        public void onTaskCompleted(String result) {
            try {

                ArrayList<String> res = Jalderex_Lib.Json.decode(result);

                // The order is fixed: 7 strings, 4 base prices, 4 added prices, 5 item prices, 3
                // colours and 2 menu positions, 25 elements in all. A short list or a non-integer
                // in a numeric slot throws, and the fields assigned before that point keep their
                // new values.
                int index = 0;
                Jalderex_Service_Provider_Lib.project_title = res.get(index++).trim();
                Jalderex_Service_Provider_Lib.project_website = res.get(index++).trim();
                Jalderex_Service_Provider_Lib.project_website_url = res.get(index++).trim();
                Jalderex_Service_Provider_Lib.project_phone = res.get(index++).trim();
                Jalderex_Service_Provider_Lib.slideshow_title = res.get(index++).trim();
                Jalderex_Service_Provider_Lib.telegram_channel = res.get(index++).trim();
                Jalderex_Service_Provider_Lib.instagram_page = res.get(index++).trim();

                Jalderex_Service_Provider_Lib.request_type_0_base_price = Integer.parseInt(res.get(index++).trim());
                Jalderex_Service_Provider_Lib.request_type_1_base_price = Integer.parseInt(res.get(index++).trim());
                Jalderex_Service_Provider_Lib.request_type_2_base_price = Integer.parseInt(res.get(index++).trim());
                Jalderex_Service_Provider_Lib.request_type_3_base_price = Integer.parseInt(res.get(index++).trim());

                Jalderex_Service_Provider_Lib.request_type_0_added_price = Integer.parseInt(res.get(index++).trim());
                Jalderex_Service_Provider_Lib.request_type_1_added_price = Integer.parseInt(res.get(index++).trim());
                Jalderex_Service_Provider_Lib.request_type_2_added_price = Integer.parseInt(res.get(index++).trim());
                Jalderex_Service_Provider_Lib.request_type_3_added_price = Integer.parseInt(res.get(index++).trim());

                Jalderex_Service_Provider_Lib.interior_glass_price = Integer.parseInt(res.get(index++).trim());
                Jalderex_Service_Provider_Lib.roof_top_price = Integer.parseInt(res.get(index++).trim());
                Jalderex_Service_Provider_Lib.yard_price = Integer.parseInt(res.get(index++).trim());
                Jalderex_Service_Provider_Lib.elevator_price = Integer.parseInt(res.get(index++).trim());
                Jalderex_Service_Provider_Lib.lobby_price = Integer.parseInt(res.get(index++).trim());

                Jalderex_Service_Provider_Lib.bg_color = res.get(index++).trim();
                Jalderex_Service_Provider_Lib.menu_h_bg_color = res.get(index++).trim();
                Jalderex_Service_Provider_Lib.menu_v_bg_color = res.get(index++).trim();
                Jalderex_Service_Provider_Lib.menu_h_position = Integer.parseInt(res.get(index++).trim());
                Jalderex_Service_Provider_Lib.menu_v_position = Integer.parseInt(res.get(index++).trim());

                // Only element 0 of the saved auth is used here.
                Jalderex_Service_Provider_Lib.cellphone = Activity_User.load_saved_auth()[0];

                Jalderex_Lib.Notification.set_active(true);

            } catch (Exception ex) {
                Log.d("Jalderex Error", "" + ex.getMessage());
                ex.printStackTrace();
            } finally {
                // a reply that fails to parse sets the sync flag as well
                allow_pass_splash_screen_by_sync = true;
                if (allow_pass_splash_screen_by_time && allow_pass_splash_screen_by_sync) open_next_activity();
            }
        }
    }
    //endregion
}
