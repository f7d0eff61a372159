/*
 * Shows the signed-in user's request history as a list of cards that grows page by page as the
 * user scrolls. onCreate resets the shared paging state and calls send_request, and the scroll
 * listener calls it again whenever the view reaches its end. Each server reply goes to History,
 * which decodes a flat field list, builds one card per request, and moves the static cursor
 * last_request_id down to the smallest id seen. The static allow_load_more flag makes sure only
 * one page request is in flight at a time and stops paging once an empty page comes back. Card
 * buttons send cancel, proceed or rating requests, and the cancel and proceed handlers reopen this
 * activity to reload the list.
 */
package jalderex.pakino;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jalderex.com.Jalderex_Lib;
import jalderex.com.Jalderex_Service_Provider_Lib;
import jalderex.com.NavigationDrawerFragment;
import jalderex.com.jalderex_module.Jalderex_Rounded_ImageView;
import jalderex.com.jalderex_module.Jalderex_ScrollView;

import java.util.ArrayList;

/**
 * Screen that hosts the history list and answers navigation drawer clicks; all its list-building
 * logic is static so the nested callbacks can use it without an activity instance.
 */
public class Activity_History extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Callback for a history page request; it appends cards to the content layout and never clears
     * what is already shown, so each page adds below the previous one.
     */
    public static class History implements Jalderex_Lib.OnTaskCompleted {
        /**
         * Runs on the reply to send_request. Any parse or index failure is caught at the bottom,
         * so cards built before the failure stay on screen and the rest of the page is dropped.
         */
        public void onTaskCompleted(final String response_result) {
            try {
                // The reply decodes to a flat list of strings, not to objects, so field positions
                // below are the only record layout.
                final ArrayList<String> data_decoded = Jalderex_Lib.Json.decode(response_result);

                final Context context = Jalderex_Lib.curr_activity.getApplicationContext();
                // Card spacing: 5dp for the image padding and 10dp for card padding and gaps,
                // converted to pixels once per page rather than once per card.
                final int margin = Jalderex_Lib.Android.dp_to_px(5, context);
                final int margin_double = Jalderex_Lib.Android.dp_to_px(10, context);

                final int img_size = Jalderex_Lib.Android.dp_to_px(80, context);

                // Cards are appended to this layout; it must exist in the layout of whichever
                // activity Jalderex_Lib.curr_activity points to when the reply arrives.
                final LinearLayout ll_content = (LinearLayout) Jalderex_Lib.curr_activity.findViewById(R.id.content);

                final int item_color_text = Jalderex_Lib.curr_activity.getResources().getColor(R.color.text);
                final int item_color_text_link = Jalderex_Lib.curr_activity.getResources().getColor(R.color.link);
                final int item_color_text_link_info = Jalderex_Lib.curr_activity.getResources().getColor(R.color.link_info);

                // Set when any request on this page is in the beep status, and used after the loop
                // to show the new-request marker in the menu.
                boolean has_new_request = false;
                // Re-enables paging only when the page had data; an empty reply leaves the flag
                // false (send_request cleared it), so scrolling to the end stops sending requests.
                // A failure in decode also leaves it false.
                if(data_decoded.size() > 0) allow_load_more = true;
                // each request is made of 13 consecutive fields
                for(int i = 0; i < data_decoded.size(); i += 13) {

                    // Fields i..i+12 form one request. For a 26-item reply the loop runs with i =
                    // 0 and i = 13 and builds two cards; a length that is not a multiple of 13
                    // throws on the last partial record.
                    final String _uid           = data_decoded.get(i + 0);
                    final int request_id        = Integer.parseInt(data_decoded.get(i + 1));
                    final int request_stat_id   = Integer.parseInt(data_decoded.get(i + 2));
                    final String _request_type  = data_decoded.get(i + 3);
                    final String _user_nickname = data_decoded.get(i + 4);
                    final String _user_cellphone = data_decoded.get(i + 5);
                    final String _date_time     = data_decoded.get(i + 6);
                    final String _price         = data_decoded.get(i + 7);
                    final String _desc          = data_decoded.get(i + 8);
                    final String _address       = data_decoded.get(i + 9);
                    // An empty rating field counts as 0 so that unrated requests show all stars
                    // inactive instead of failing in parseInt.
                    final int _rating = (data_decoded.get(i + 10).trim().isEmpty()) ? 0 : Integer.parseInt(data_decoded.get(i + 10));

                    // The taskmaster flag is trimmed before the comparison but the payment flag is
                    // compared as sent, so a padded payment value counts as not paid.
                    final boolean is_taskmaster = data_decoded.get(i + 11).trim().equals("1");
                    final boolean pay_done = data_decoded.get(i + 12).equals("1");

                    // The cursor keeps the smallest id seen so far; send_request passes it to the
                    // server to get the next, older page. Starting from Integer.MAX_VALUE, a page
                    // with ids 40 and 35 leaves it at 35.
                    last_request_id = Math.min(request_id, last_request_id);
                    if(request_stat_id == Jalderex_Service_Provider_Lib.REQUEST_STAT_BEEP) has_new_request = true;


                    // Outer card: vertical, padded, with a bottom margin that separates it from
                    // the next card.
                    LinearLayout ll_box = new LinearLayout(context);
                    ll_box.setOrientation(LinearLayout.VERTICAL);
                    ll_box.setPadding(margin_double, margin_double, margin_double, margin_double);
                    ll_box.setBackground(context.getResources().getDrawable(R.drawable.border_slider_box));
                    ll_box.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                    LinearLayout.LayoutParams ll_box_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    ll_box_params.setMargins(0, 0, 0, margin_double);
                    ll_box.setLayoutParams(ll_box_params);


                    // The placeholder user drawable is set first so the card has an image even
                    // when there is no uid or the download does not replace it.
                    Jalderex_Rounded_ImageView iv = new Jalderex_Rounded_ImageView(context);
                    iv.setPadding(margin, margin, margin, margin);
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    iv.setImageDrawable(Jalderex_Lib.curr_activity.getResources().getDrawable(R.drawable.user));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(img_size, img_size);
                    iv.setLayoutParams(params);
                    ll_box.addView(iv);

                    // Only a non-empty uid gets a download, keyed by the name "user-" plus the
                    // uid.
                    if(!_uid.isEmpty()) {
                        String img_link = Jalderex_Lib.Config.USER_IMAGE_ADDRESS;
                        String img_name = "user-" + _uid;
                        Jalderex_Lib.Internet.Image_Request.download_image(img_link, img_name, iv, false, Jalderex_Service_Provider_Lib.USER_IMAGE_SIZE, Jalderex_Service_Provider_Lib.USER_IMAGE_SIZE);
                    }

                    // Customer builds show a row of rating stars under the image; the box is added
                    // to the card before rating_box fills it so the star click handler can find it
                    // as the parent.
                    if(Jalderex_Service_Provider_Lib.PROJECT_TYPE == Jalderex_Service_Provider_Lib.Project_Type.Customer) {

                        LinearLayout ll_star_box = new LinearLayout(context);
                        ll_star_box.setOrientation(LinearLayout.HORIZONTAL);
                        // Stars are forced left to right so that the first n stars lit read from
                        // the left whatever the locale.
                        ll_star_box.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        ll_star_box.setPadding(margin_double, margin_double, margin_double, margin_double);
                        ll_star_box.setGravity(Gravity.CENTER);

                        ll_box.addView(ll_star_box);
                        rating_box(request_id, request_stat_id, _rating, ll_star_box);
                    }

                    TextView tv = new TextView(context);
                    tv.setText(_user_nickname);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    tv.setTextColor(item_color_text);
                    tv.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams tv_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tv_params.gravity = Gravity.CENTER;
                    tv.setLayoutParams(tv_params);
                    ll_box.addView(tv);

                    // The phone line is shown only when the field has content; a "0" is put in
                    // front of the stored number both for display and for dialing.
                    if(!_user_cellphone.trim().isEmpty()) {
                        TextView tv1 = new TextView(context);
                        tv1.setText("0" + _user_cellphone);
                        tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        tv1.setTextColor(item_color_text);
                        tv1.setGravity(Gravity.CENTER);
                        LinearLayout.LayoutParams tv_params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        tv_params1.gravity = Gravity.CENTER;
                        tv1.setLayoutParams(tv_params1);
                        ll_box.addView(tv1);
                        tv1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The captured field is final, so each card dials its own number
                                // even though the listener runs long after the loop.
                                Jalderex_Lib.Android.dial("0" + _user_cellphone);
                            }
                        });
                    }


                    // Progress row of LED images, laid out right to left so the lit ones start on
                    // the right.
                    LinearLayout ll_led_box = new LinearLayout(context);
                    ll_led_box.setOrientation(LinearLayout.HORIZONTAL);
                    ll_led_box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    ll_led_box.setGravity(Gravity.CENTER);

                    ll_box.addView(ll_led_box);
                    led_box(request_stat_id, ll_led_box);



                    TextView tv1 = new TextView(context);
                    // Status text comes from get_request_stat_name, which gives an empty name for
                    // status ids outside 1 to 4.
                    tv1.setText(Jalderex_Lib.curr_activity.getResources().getString(R.string.request_stat) + " : " + get_request_stat_name(request_stat_id));
                    tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    tv1.setTextColor(item_color_text);
                    ll_box.addView(tv1);

                    TextView tv2 = new TextView(context);
                    // Customers see the price with a plain paid or unpaid note; workers see it
                    // with an HTML font color, one color when paid online and another when cash is
                    // to be collected after the work.
                    if(Jalderex_Service_Provider_Lib.PROJECT_TYPE == Jalderex_Service_Provider_Lib.Project_Type.Customer) {
                        tv2.setText("مبلغ : " + _price + " تومان (" + ((pay_done) ? "پرداخت شد" : "پرداخت نشده") + ")");
                    } else {
                        tv2.setText(Html.fromHtml("مبلغ : " + _price + " تومان "
                                + ((pay_done)
                                ? "<font color=#cc0029>" + "(آنلاین پرداخت شده - هزینه ای دریافت نکنید)" + "</font>"
                                : "<font color=#00cc56>" + "(هزینه پس از تکمیل کار نقدا دریافت شود)" + "</font>")
                        ));
                    }
                    tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    tv2.setTextColor(item_color_text);
                    ll_box.addView(tv2);

                    TextView tv3 = new TextView(context);
                    tv3.setText(Jalderex_Lib.curr_activity.getResources().getString(R.string.request_type) + " : " + _request_type);
                    tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    tv3.setTextColor(item_color_text);
                    ll_box.addView(tv3);

                    TextView tv4 = new TextView(context);
                    tv4.setText(Jalderex_Lib.curr_activity.getResources().getString(R.string.date_time) + " : " + _date_time);
                    tv4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    tv4.setTextColor(item_color_text);
                    ll_box.addView(tv4);

                    TextView tv5 = new TextView(context);
                    tv5.setText(Jalderex_Lib.curr_activity.getResources().getString(R.string.desc) + " : " + _desc);
                    tv5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    tv5.setTextColor(item_color_text);
                    ll_box.addView(tv5);

                    TextView tv6 = new TextView(context);
                    tv6.setText(Jalderex_Lib.curr_activity.getResources().getString(R.string.address) + " : " + _address);
                    tv6.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    tv6.setTextColor(item_color_text);
                    ll_box.addView(tv6);







                    // Customer option row: receipt always, payment while the request is neither
                    // finished nor paid, cancel only in status 1 or 2.
                    if(Jalderex_Service_Provider_Lib.PROJECT_TYPE == Jalderex_Service_Provider_Lib.Project_Type.Customer) {

                        boolean has_payment_option = (request_stat_id != Jalderex_Service_Provider_Lib.REQUEST_STAT_FINISH && !pay_done);
                        boolean has_cancel_option = (request_stat_id == 1 || request_stat_id == 2);
                        // The weight sum equals the number of buttons, and each button has weight
                        // 1, so they share the row equally. An unpaid, unfinished request in
                        // status 1 gets 3 columns; a paid one in status 3 gets only the receipt.
                        int col_count = 1 + ((has_payment_option) ? 1 : 0) + ((has_cancel_option) ? 1 : 0);

                        LinearLayout ll_options = new LinearLayout(context);
                        ll_options.setOrientation(LinearLayout.HORIZONTAL);
                        ll_options.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        ll_options.setPadding(margin_double, margin_double, margin_double, margin_double);
                        ll_options.setGravity(Gravity.CENTER);
                        ll_options.setWeightSum(col_count);
                        // This later call overrides the left-to-right direction set above, so the
                        // buttons run right to left, which matches the receipt on the right and
                        // cancel on the left.
                        ll_options.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                        ll_options.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        ll_box.addView(ll_options);

                        TextView tv7 = new TextView(context);
                        tv7.setText(Jalderex_Lib.curr_activity.getResources().getString(R.string.receipt));
                        tv7.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        tv7.setTextColor(item_color_text_link);
                        tv7.setPadding(margin_double, margin_double, margin_double, margin_double);
                        tv7.setGravity(Gravity.RIGHT);
                        LinearLayout.LayoutParams tv7_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        tv7_params.gravity = Gravity.RIGHT;
                        tv7_params.weight = 1;
                        tv7.setLayoutParams(tv7_params);
                        ll_options.addView(tv7);

                        // Opens the receipt page for this request in the browser; the key is an
                        // md5 of a fixed prefix, the request id and a fixed salt, built on the
                        // client from the captured request_id.
                        tv7.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // the receipt page is keyed with an md5 of the request id and a shared salt
                                Jalderex_Lib.Internet.Opener.open_website("https://www.provider.example/app/index.php?page=Request&grid_print_mode=1&id=" + request_id + "&key=" + Jalderex_Lib.md5("Request" + request_id + "<RECEIPT_SALT>" ));
                            }
                        });

                        if(has_payment_option) {
                            TextView tv7b = new TextView(context);
                            tv7b.setText("پرداخت");
                            tv7b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            tv7b.setTextColor(item_color_text_link);
                            tv7b.setPadding(margin_double, margin_double, margin_double, margin_double);
                            tv7b.setGravity(Gravity.CENTER);
                            LinearLayout.LayoutParams tv7b_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            tv7b_params.gravity = Gravity.CENTER;
                            tv7b_params.weight = 1;
                            tv7b.setLayoutParams(tv7b_params);
                            ll_options.addView(tv7b);

                            tv7b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The dashboard is opened before the payment page so that the
                                    // user lands there when returning from the browser.
                                    Jalderex_Lib.Android.open_activity(Activity_Dashboard.class);
                                    Jalderex_Lib.Internet.Opener.open_website("https://www.provider.example/app/lib/payment.php?&req_id=" + request_id);
                                }
                            });
                        }

                        if(has_cancel_option) {
                            TextView tv7c = new TextView(context);
                            tv7c.setText(Jalderex_Lib.curr_activity.getResources().getString(R.string.cancel));
                            tv7c.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            tv7c.setTextColor(item_color_text_link_info);
                            tv7c.setPadding(margin_double, margin_double, margin_double, margin_double);
                            tv7c.setGravity(Gravity.LEFT);
                            LinearLayout.LayoutParams tv7c_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            tv7c_params.gravity = Gravity.LEFT;
                            tv7c_params.weight = 1;
                            tv7c.setLayoutParams(tv7c_params);
                            ll_options.addView(tv7c);

                            // Cancel always asks for confirmation first; choosing no leaves the
                            // card unchanged.
                            tv7c.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {


                                    new AlertDialog.Builder(Jalderex_Lib.curr_activity)
                                            .setTitle(Jalderex_Lib.curr_activity.getResources().getString(R.string.information_delete))
                                            .setMessage(Jalderex_Lib.curr_activity.getResources().getString(R.string.delete_confirmation))
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Clearing the listener and showing the loading text
                                                    // blocks a second cancel for the same card while the
                                                    // request is in flight.
                                                    v.setOnClickListener(null);
                                                    ((TextView) v).setText(Jalderex_Lib.curr_activity.getResources().getString(R.string.loading));
                                                    // Sends the cancel with the user's cellphone and the
                                                    // request id; Response_Request_Cancel reloads this
                                                    // screen when the server confirms.
                                                    Jalderex_Lib.Internet.Data_Request send = new Jalderex_Lib.Internet.Data_Request(new Response_Request_Cancel(), Jalderex_Service_Provider_Lib.REQUEST_CANCEL, Jalderex_Service_Provider_Lib.cellphone + "", request_id + "");
                                                    send.request();
                                                }
                                            }).setNegativeButton(android.R.string.no, null).show();


                                }
                            });
                        }
                    } else if(Jalderex_Service_Provider_Lib.PROJECT_TYPE == Jalderex_Service_Provider_Lib.Project_Type.Worker) {

                        // Workers always get two equal columns: the proceed button for
                        // taskmasters, and view detail for everyone, which leaves one column empty
                        // for non-taskmasters.
                        int col_count = 2;

                        LinearLayout ll_options = new LinearLayout(context);
                        ll_options.setOrientation(LinearLayout.HORIZONTAL);
                        ll_options.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        ll_options.setPadding(margin_double, margin_double, margin_double, margin_double);
                        ll_options.setGravity(Gravity.CENTER);
                        ll_options.setWeightSum(col_count);
                        ll_options.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                        ll_options.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        ll_box.addView(ll_options);

                        // Only the taskmaster of a request can move it forward; the button is
                        // labelled with the name of the status it will move to.
                        if(is_taskmaster) {
                            TextView tv7 = new TextView(context);
                            tv7.setText(Jalderex_Service_Provider_Lib.get_next_request_stat_name(request_stat_id));
                            tv7.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            tv7.setTextColor(item_color_text_link);
                            tv7.setPadding(margin_double, margin_double, margin_double, margin_double);
                            tv7.setGravity(Gravity.RIGHT);
                            LinearLayout.LayoutParams tv7_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            tv7_params.gravity = Gravity.RIGHT;
                            tv7_params.weight = 1;
                            tv7.setLayoutParams(tv7_params);
                            ll_options.addView(tv7);


                            tv7.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // The button disables itself and shows the loading text so one
                                    // tap sends one proceed request.
                                    v.setOnClickListener(null);
                                    ((TextView)v).setText(Jalderex_Lib.curr_activity.getResources().getString(R.string.loading));

                                    // Stops the alert sound, if a player exists, once the worker
                                    // acts on the request.
                                    if (Jalderex_Service_Provider_Lib.audio_player != null)
                                        Jalderex_Service_Provider_Lib.audio_player.stop();
                                    // Proceed_Response reloads this screen when the server answers
                                    // "1"; check_new_request runs right after sending, without
                                    // waiting for that answer.
                                    Jalderex_Lib.Internet.Data_Request send = new Jalderex_Lib.Internet.Data_Request(new Proceed_Response(), Jalderex_Service_Provider_Lib.REQUEST_PROCEED, Jalderex_Service_Provider_Lib.cellphone + "", request_id + "");
                                    send.request();

                                    Jalderex_Service_Provider_Lib.check_new_request();
                                }
                            });
                        }

                        TextView tv7 = new TextView(context);
                        tv7.setText(Jalderex_Lib.curr_activity.getResources().getString(R.string.view_detail));
                        tv7.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        tv7.setTextColor(item_color_text_link_info);
                        tv7.setPadding(margin_double, margin_double, margin_double, margin_double);
                        tv7.setGravity(Gravity.LEFT);
                        LinearLayout.LayoutParams tv7_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        tv7_params.gravity = Gravity.LEFT;
                        tv7_params.weight = 1;
                        tv7.setLayoutParams(tv7_params);
                        ll_options.addView(tv7);

                        tv7.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the request detail screen with the id passed as a string.
                                Jalderex_Lib.Android.open_activity(Activity_Request.class, request_id + "");
                            }
                        });

                    }
                    // The card is attached only after it is fully built, so a failure mid-card
                    // leaves no half-built card in the list.
                    ll_content.addView(ll_box);
                }
                // Fonts are applied again because the cards were created after the call in
                // onCreate and would otherwise keep the default font.
                Jalderex_Lib.UI.set_font((ViewGroup) Jalderex_Lib.curr_activity.findViewById(R.id.bg));
                if(has_new_request) Jalderex_Service_Provider_Lib.menu_h_set_visible_new_star(true);
            } catch (Exception ex) {
                // Shows the error with the raw reply so a bad server response is visible on the
                // device, and logs it too.
                Jalderex_Lib.Android.echo(ex.getMessage() + " : " + response_result);
                Log.d("Jalderex Error", "" + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Paging cursor shared with History: the smallest request id shown so far. Integer.MAX_VALUE
     * asks the server for the newest page. Static, so it outlives the activity and must be reset
     * in onCreate.
     */
    private static int last_request_id = Integer.MAX_VALUE;
    /**
     * True when another page may be requested. send_request clears it and History sets it again
     * only for a non-empty page.
     */
    private static boolean allow_load_more = true;
    /**
     * Requests the next page only if none is pending; clearing the flag before sending makes the
     * many scroll events near the end produce a single request.
     */
    private void send_request() {
        if(allow_load_more) {
            allow_load_more = false;
            Jalderex_Lib.Android.echo(Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.loading));

            // Sends the cellphone, the cursor and the constant 1 as string arguments, with History
            // as the reply handler.
            Jalderex_Lib.Internet.Data_Request send = new Jalderex_Lib.Internet.Data_Request(new History(), Jalderex_Service_Provider_Lib.REQUEST_HISTORY, Jalderex_Service_Provider_Lib.cellphone + "", last_request_id + "", 1 + "");
            send.request();
        }
    }

    /**
     * Sets up the screen, sends the user to Activity_User when no cellphone is stored, and
     * otherwise loads the first page and hooks up paging by scroll.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);


        Jalderex_Lib.UI.init_without_action_bar(this, getSupportActionBar());

        // The shared library has to be initialised with this activity before the menu, fonts and
        // any request use it.
        Jalderex_Service_Provider_Lib.init(getApplicationContext(), this);
        Jalderex_Service_Provider_Lib.menu_h_init();
        Jalderex_Lib.UI.set_font((ViewGroup) Jalderex_Lib.curr_activity.findViewById(R.id.bg));

        // Without a cellphone no request can be made, so it returns before touching the paging
        // state or the scroll listener.
        if(Jalderex_Service_Provider_Lib.cellphone == null || Jalderex_Service_Provider_Lib.cellphone.isEmpty()) {
            Jalderex_Lib.Android.open_activity(Activity_User.class);
            return;
        }

        // Both statics are reset because they persist across activity instances; without this a
        // reopened screen would page from where the previous one stopped, or not at all.
        allow_load_more = true;
        last_request_id = Integer.MAX_VALUE;
        send_request();

        // The scroll listener runs on every scroll change, so it relies on allow_load_more to
        // ignore all but the first end-of-list event per page.
        final Jalderex_ScrollView bsv_bg = (Jalderex_ScrollView) findViewById(R.id.bg);
        bsv_bg.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if(bsv_bg.is_scroll_end()) {
                    send_request();
                }
            }
        });
    }


    /**
     * Drawer clicks are handled by the shared menu code with the raw position.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Jalderex_Service_Provider_Lib.menu_v_click(position);
    }

    /**
     * Fills ll_parent with RATING_STAR_MAX stars, the first rating of them active; with a rating
     * of 3 and a maximum of 5 that is 3 active and 2 gray. A rating above the maximum gives that
     * many active stars and no gray ones.
     */
    private static void rating_box(final int request_id, final int request_stat_id, final int rating, final LinearLayout ll_parent) {
        int index = 0;
        for (; index < rating; ++index) {
            add_rating_item(true, index, request_id, request_stat_id, ll_parent);
        }
        for (; index < Jalderex_Service_Provider_Lib.RATING_STAR_MAX; ++index) {
            add_rating_item(false, index, request_id, request_stat_id, ll_parent);
        }
    }

    /**
     * Adds one 40dp star; last_index is its zero-based place in the row, so tapping it means a
     * rating of last_index + 1.
     */
    private static void add_rating_item(final boolean is_active, final int last_index, final int request_id, final int request_stat_id, final LinearLayout ll_parent) {
        final Context context = Jalderex_Lib.curr_activity.getApplicationContext();
        final int margin = Jalderex_Lib.Android.dp_to_px(5, context);
        final int img_size = Jalderex_Lib.Android.dp_to_px(40, context);

        ImageView iv = new ImageView(context);
        iv.setPadding(margin, margin, margin, margin);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(img_size, img_size);
        iv.setLayoutParams(params);
        iv.setImageDrawable(Jalderex_Lib.curr_activity.getResources().getDrawable((is_active) ? R.drawable.star : R.drawable.star_gray));
        ll_parent.addView(iv);

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rating is allowed only on finished requests; otherwise the user just gets a
                // message and nothing is sent.
                if(request_stat_id == Jalderex_Service_Provider_Lib.REQUEST_STAT_FINISH) {
                    // The star's parent is the star box, so the row is cleared and redrawn at once
                    // with the tapped rating: tapping the third star (index 2) shows 3 active
                    // stars.
                    LinearLayout ll_star_box = (LinearLayout) v.getParent();
                    ll_star_box.removeAllViews();
                    rating_box(request_id, request_stat_id, last_index + 1, ll_star_box);
                    // The new rating is sent without waiting; the redrawn row already shows it
                    // whether or not the server accepts it.
                    new Jalderex_Lib.Internet.Data_Request(new Rating(), Jalderex_Service_Provider_Lib.REQUEST_RATING, Jalderex_Service_Provider_Lib.cellphone, request_id + "", (last_index + 1) + "").request();
                } else {
                    Jalderex_Lib.Android.echo(Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.rating_active_after_work_done));
                }
            }
        });
    }

    /**
     * Reply handler for a rating request; it does nothing with the reply.
     */
    public static class Rating implements Jalderex_Lib.OnTaskCompleted {
        // you can show info here - if needed...
        @Override
        public void onTaskCompleted(final String response_result) {

        }
    }

    /**
     * Reply to a cancel: on "1" the history screen is opened again so the list reloads with the
     * new status. Any other reply leaves the card showing the loading text with no click handler.
     */
    public static class Response_Request_Cancel implements Jalderex_Lib.OnTaskCompleted {
        @Override
        public void onTaskCompleted(String response_result) {
            try {
                // The trim allows whitespace around the "1"; a null reply throws and is caught
                // below.
                if(response_result.trim().equals("1"))
                    Jalderex_Lib.Android.open_activity(Activity_History.class);
            } catch(Exception ex) {
                Jalderex_Lib.Android.echo(ex.getMessage() + " : " + response_result);
                Log.d("Jalderex Error", "" + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reply to a proceed request, handled like a cancel: "1" reopens the history screen, anything
     * else leaves the button inactive in its loading state.
     */
    public static class Proceed_Response implements Jalderex_Lib.OnTaskCompleted {
        @Override
        public void onTaskCompleted(String response_result) {
            try {
                if(response_result.trim().equals("1"))
                    Jalderex_Lib.Android.open_activity(Activity_History.class);
            } catch(Exception ex) {
                Jalderex_Lib.Android.echo(ex.getMessage() + " : " + response_result);
                Log.d("Jalderex Error", "" + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Draws the status as LEDs: request_stat_id lit ones then unlit ones up to REQUEST_STAT_FINISH
     * in total. With status 2 and a finish value of 4 that is two lit and two unlit; a status
     * above the finish value gives only lit LEDs.
     */
    private static void led_box(final int request_stat_id, final LinearLayout ll_parent) {
        int index = 0;
        for (; index < request_stat_id; ++index) {
            add_led_item(true, ll_parent);
        }
        for (; index < Jalderex_Service_Provider_Lib.REQUEST_STAT_FINISH; ++index) {
            add_led_item(false, ll_parent);
        }
    }

    /**
     * Adds one 22dp LED with 1dp padding, centered in the row.
     */
    private static void add_led_item(final boolean is_active, final LinearLayout ll_parent) {
        final Context context = Jalderex_Lib.curr_activity.getApplicationContext();
        final int margin = Jalderex_Lib.Android.dp_to_px(1, context);
        final int img_size = Jalderex_Lib.Android.dp_to_px(22, context);

        ImageView iv = new ImageView(context);
        iv.setPadding(margin, margin, margin, margin);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(img_size, img_size);
        params.gravity = Gravity.CENTER;
        iv.setLayoutParams(params);
        iv.setImageDrawable(Jalderex_Lib.curr_activity.getResources().getDrawable((is_active) ? R.drawable.led_on : R.drawable.led_off));
        ll_parent.addView(iv);
    }


    /**
     * Maps status ids 1 to 4 to the resource names numbered 0 to 3; any other id returns an empty
     * string, so the status line then shows only the label.
     */
    public static String get_request_stat_name(final int stat_id) {
        String ret = "";
        switch(stat_id) {
            case 1:
                ret = Jalderex_Lib.curr_activity.getResources().getString(R.string.request_stat_name_0);
                break;
            case 2:
                ret = Jalderex_Lib.curr_activity.getResources().getString(R.string.request_stat_name_1);
                break;
            case 3:
                ret = Jalderex_Lib.curr_activity.getResources().getString(R.string.request_stat_name_2);
                break;
            case 4:
                ret = Jalderex_Lib.curr_activity.getResources().getString(R.string.request_stat_name_3);
                break;
        }
        return ret;
    }
}
