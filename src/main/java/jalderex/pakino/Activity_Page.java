/*
 * Shows a single content page. onCreate sets up the layout, the fonts and the title bar color from
 * the shared service settings. When the launching intent carries a non-empty "key" extra, it then
 * asks the server for that page. Page_Response handles the reply: it takes the first two decoded
 * entries as title and body, hides the loading image and shows both texts.
 */
package jalderex.pakino;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jalderex.com.Jalderex_Lib;
import jalderex.com.Jalderex_Service_Provider_Lib;
import jalderex.com.NavigationDrawerFragment;

import java.util.ArrayList;

public class Activity_Page extends ActionBarActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_page);
        Jalderex_Lib.UI.init_without_action_bar(this, getSupportActionBar());
        // Runs before the title background is colored below, since that color is read from
        // Jalderex_Service_Provider_Lib.menu_h_bg_color.
        Jalderex_Service_Provider_Lib.init(getApplicationContext(),this);

        Jalderex_Service_Provider_Lib.menu_h_init();
        ViewGroup root = (ViewGroup) Jalderex_Lib.curr_activity.findViewById(R.id.bg);
        Jalderex_Lib.UI.set_font(root);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and
        // nothing here catches it.
        Jalderex_Lib.curr_activity.findViewById(R.id.tv_page_title).setBackgroundColor(Color.parseColor(Jalderex_Service_Provider_Lib.menu_h_bg_color));

        String page = "";
        Bundle b = getIntent().getExtras();
        // getString returns null when the extra is absent, so the check below guards against both
        // null and an empty key; in either case no request is sent and the loading image stays
        // visible.
        if (b != null) page = b.getString("key");
        if (page != null && !page.isEmpty()) new Jalderex_Lib.Internet.Data_Request(new Page_Response(), Jalderex_Service_Provider_Lib.REQUEST_PAGE, page).request();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // The drawer position is passed on unchanged; what it opens is decided by menu_v_click.
        Jalderex_Service_Provider_Lib.menu_v_click(position);
    }

    //region Callback
    public static class Page_Response implements Jalderex_Lib.OnTaskCompleted {

        @Override
        public void onTaskCompleted(String result) {
            try {

                // Entry 0 is the title and entry 1 the body, both trimmed. A reply with fewer than
                // two entries throws inside get, the catch logs it, and the views keep their
                // loading state.
                ArrayList<String> res = Jalderex_Lib.Json.decode(result);

                int index = 0;
                String res_title = res.get(index++).trim();
                String res_body = res.get(index++).trim();

                ImageView tv_page_loading = (ImageView) Jalderex_Lib.curr_activity.findViewById(R.id.tv_page_loading);
                TextView tv_page_title = (TextView) Jalderex_Lib.curr_activity.findViewById(R.id.tv_page_title);
                TextView tv_page_body = (TextView) Jalderex_Lib.curr_activity.findViewById(R.id.tv_page_body);

                tv_page_loading.setVisibility(View.GONE);
                tv_page_title.setVisibility(View.VISIBLE);
                tv_page_body.setVisibility(View.VISIBLE);

                tv_page_title.setText(res_title);
                tv_page_body.setText(res_body);

            } catch (Exception ex) {
                Log.d("Jalderex Error", "" + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }
    //endregion
}
