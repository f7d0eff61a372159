/*
 * Wires three share icons on the current activity so that tapping them opens the project website,
 * the Instagram page and the Telegram channel through the library's opener helpers. init needs
 * that activity's layout to be set already, because each view is looked up and given its listener
 * at once.
 */
package jalderex.com.jalderex_module;

import android.view.View;

import jalderex.com.Jalderex_Lib;
import jalderex.com.Jalderex_Service_Provider_Lib;
import jalderex.pakino.R;

public class Jalderex_Sharing {

    public static void init() {
        Jalderex_Lib.curr_activity.findViewById(R.id.iv_share_website).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is read from the provider field on each tap, not at init, so a later
                // change to that field takes effect on the next click.
                Jalderex_Lib.Internet.Opener.open_website(Jalderex_Service_Provider_Lib.project_website_url);
            }
        });
        Jalderex_Lib.curr_activity.findViewById(R.id.iv_share_instagram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Jalderex_Lib.Internet.Opener.open_instagram(Jalderex_Service_Provider_Lib.instagram_page);
            }
        });
        Jalderex_Lib.curr_activity.findViewById(R.id.iv_share_telegram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Jalderex_Lib.Internet.Opener.open_telegram_channel(Jalderex_Service_Provider_Lib.telegram_channel);
            }
        });
    }

}
