/*
 * Makes four slider panels on the current activity open the request screen, passing a string that
 * is one more than the panel's id suffix, so panel 0 sends "1" and panel 3 sends "4". This happens
 * only when the project type is Customer; for any other type a tap does nothing. init must run
 * after the activity's layout is set, since every panel is looked up and wired immediately.
 */
package jalderex.com.jalderex_module;

import android.view.View;

import jalderex.com.Jalderex_Lib;
import jalderex.com.Jalderex_Service_Provider_Lib;
import jalderex.pakino.Activity_Request;
import jalderex.pakino.R;

public class Jalderex_Slider {

    public static void init() {
        Jalderex_Lib.curr_activity.findViewById(R.id.ll_slider_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The project type is checked on every tap rather than once at init, so the same
                // listener follows whatever type is current when the panel is pressed.
                if (Jalderex_Service_Provider_Lib.PROJECT_TYPE == Jalderex_Service_Provider_Lib.Project_Type.Customer) {
                    Jalderex_Lib.Android.open_activity(Activity_Request.class, "1");
                }
            }
        });
        Jalderex_Lib.curr_activity.findViewById(R.id.ll_slider_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Jalderex_Service_Provider_Lib.PROJECT_TYPE == Jalderex_Service_Provider_Lib.Project_Type.Customer) {
                    Jalderex_Lib.Android.open_activity(Activity_Request.class, "2");
                }
            }
        });
        Jalderex_Lib.curr_activity.findViewById(R.id.ll_slider_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Jalderex_Service_Provider_Lib.PROJECT_TYPE == Jalderex_Service_Provider_Lib.Project_Type.Customer) {
                    Jalderex_Lib.Android.open_activity(Activity_Request.class, "3");
                }
            }
        });
        Jalderex_Lib.curr_activity.findViewById(R.id.ll_slider_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Jalderex_Service_Provider_Lib.PROJECT_TYPE == Jalderex_Service_Provider_Lib.Project_Type.Customer) {
                    Jalderex_Lib.Android.open_activity(Activity_Request.class, "4");
                }
            }
        });
    }

}
