/*
 * Drives the account screen through a small state machine: a cellphone number is sent, the
 * server's reply to an activation code is stored as a "first@second" pair in FILE_AUTH, and that
 * pair is then used to sign in and show an editable profile. onCreate picks the starting state
 * from whether FILE_AUTH exists and calls do_work_by_user_state, which shows one group of views
 * through setup_view_box and binds that group's buttons. Each button sends a Data_Request whose
 * reply reaches one of the three nested OnTaskCompleted classes; they set user_state and usually
 * call do_work_by_user_state again, so most steps are re-entered from the same dispatcher. All
 * state is static and every view is looked up through curr_activity rather than this, so the
 * static methods and callbacks act on the activity that field holds.
 */
package jalderex.pakino;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalderex.com.Jalderex_Lib;
import jalderex.com.Jalderex_Lib.OnTaskCompleted;
import jalderex.com.Jalderex_Lib.Photo_Picker;
import jalderex.com.Jalderex_Service_Provider_Lib;
import jalderex.com.NavigationDrawerFragment;
import jalderex.com.jalderex_module.Jalderex_Rounded_ImageView;

import java.util.ArrayList;

import static jalderex.com.Jalderex_Lib.Android.close_keyboard;
import static jalderex.com.Jalderex_Lib.Android.dp_to_px;
import static jalderex.com.Jalderex_Lib.Android.echo;
import static jalderex.com.Jalderex_Lib.Android.echo_stack_trace;
import static jalderex.com.Jalderex_Lib.Android.open_activity;
import static jalderex.com.Jalderex_Lib.IO.is_file_exsits;
import static jalderex.com.Jalderex_Lib.IO.write_to_file;
import static jalderex.com.Jalderex_Lib.Json.decode;
import static jalderex.com.Jalderex_Lib.UI.init_without_action_bar;
import static jalderex.com.Jalderex_Lib.UI.set_font;
import static jalderex.com.Jalderex_Lib.curr_activity;
import static jalderex.com.Jalderex_Service_Provider_Lib.FILE_AUTH;
import static jalderex.com.Jalderex_Service_Provider_Lib.PROJECT_CODE;
import static jalderex.com.Jalderex_Service_Provider_Lib.REQUEST_ACTIVATE;
import static jalderex.com.Jalderex_Service_Provider_Lib.REQUEST_ENTER_REQUEST;
import static jalderex.com.Jalderex_Service_Provider_Lib.REQUEST_SAVE_PROFILE;
import static jalderex.com.Jalderex_Service_Provider_Lib.REQUEST_SIGNIN;
import static jalderex.com.Jalderex_Service_Provider_Lib.USER_IMAGE_SIZE;
import static jalderex.com.Jalderex_Service_Provider_Lib.cellphone;
import static jalderex.com.Jalderex_Service_Provider_Lib.reload_menu_v;

public class Activity_User extends ActionBarActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Number typed into et_cellphone; the activate and resend requests send it, and a successful
     * sign-in reply overwrites it with the number at position 2 of the reply.
     */
    private static String temp_cellphone;

    /**
     * Profile values are filled only by Signin_Response from reply positions 3 to 9; profile() and
     * the Profile box read them back, and uid also names the cached user image.
     */
    private static String uid;
    private static String nickname;
    private static String email;
    private static String street;
    private static String alley;
    private static String no;
    private static String unit;

    /**
     * Current step of the flow. onCreate overwrites it, and every change is followed by a call to
     * do_work_by_user_state except the move to Auth, where Signin_Response lays out the views
     * itself.
     */
    private static User_State user_state = User_State.Visitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        init_without_action_bar(this, getSupportActionBar());

        Jalderex_Service_Provider_Lib.init(getApplicationContext(), this, false, false);
        Jalderex_Service_Provider_Lib.menu_h_init();

        set_font((ViewGroup) curr_activity.findViewById(R.id.bg));

        // 64dp is converted to pixels for the current screen density. The horizontal menu takes
        // that height, so bg is padded by the same amount on the side where the menu sits. Any
        // position other than 1 or 2 leaves the padding as it is.
        int dp_menu_h_height = dp_to_px(64, getApplicationContext());

        View bg = curr_activity.findViewById(R.id.bg);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bg.getLayoutParams();

        // 1: horizontal menu on top, 2: horizontal menu at bottom
        switch (Jalderex_Service_Provider_Lib.menu_h_position) {
            case 1:
                bg.setPadding(0, dp_menu_h_height, 0, 0);
                break;

            case 2:
                bg.setPadding(0, 0, 0, dp_menu_h_height);
                break;
        }

        bg.setLayoutParams(lp);

        // A stored FILE_AUTH means activation already happened, so the screen starts by signing in
        // with the saved pair; without the file it starts at the number form.
        if (is_file_exsits(FILE_AUTH)) {
            user_state = User_State.Try_Signin;
        } else
            user_state = User_State.Visitor;

        do_work_by_user_state();

        // Camera and gallery results come back through onActivityResult below. If either view is
        // missing, the exception is only logged and the rest of the screen still works.
        try {
            TextView tv_select_photo_from_camera = (TextView) curr_activity.findViewById(R.id.tv_select_photo_from_camera);
            TextView tv_select_photo_from_gallery = (TextView) curr_activity.findViewById(R.id.tv_select_photo_from_gallery);

            tv_select_photo_from_camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Photo_Picker.select_image_from_camera();
                }
            });

            tv_select_photo_from_gallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Photo_Picker.select_image_from_gallery();
                }
            });

        } catch (Exception ex) {
            echo_stack_trace(ex);
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

        // Drawer selections are forwarded by position to the library's vertical-menu handler.
        Jalderex_Service_Provider_Lib.menu_v_click(position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Every result is passed on whatever its requestCode, together with the profile image
        // view; save_profile later reads the bitmap back from that same view.
        Jalderex_Rounded_ImageView iv_profile_user = (Jalderex_Rounded_ImageView) curr_activity.findViewById(R.id.iv_profile_user);

        Photo_Picker.set_image_for_image_view(iv_profile_user, requestCode, resultCode, imageReturnedIntent);
    }

    private static void setup_view_box(User_Box_Type user_box_type) {
        ImageView iv_profile_auth = (ImageView) curr_activity.findViewById(R.id.iv_profile_auth);
        Jalderex_Rounded_ImageView iv_profile_user = (Jalderex_Rounded_ImageView) curr_activity.findViewById(R.id.iv_profile_user);

        LinearLayout
                ll_select_photo_box     = (LinearLayout) curr_activity.findViewById(R.id.ll_select_photo_box),
                ll_enter_request        = (LinearLayout) curr_activity.findViewById(R.id.ll_enter_code),
                ll_activate_code        = (LinearLayout) curr_activity.findViewById(R.id.ll_activate_code),
                ll_profile              = (LinearLayout) curr_activity.findViewById(R.id.ll_profile);

        ImageView iv_user_loading = (ImageView) curr_activity.findViewById(R.id.iv_user_loading);

        // Hiding all seven managed views first means only the group for user_box_type is visible
        // afterwards, whatever was shown before.
        iv_profile_auth.setVisibility(View.GONE);
        iv_profile_user.setVisibility(View.GONE);
        ll_select_photo_box.setVisibility(View.GONE);
        ll_enter_request.setVisibility(View.GONE);
        ll_activate_code.setVisibility(View.GONE);
        ll_profile.setVisibility(View.GONE);
        iv_user_loading.setVisibility(View.GONE);

        switch (user_box_type) {
            case Cellphone_Enter:
                iv_profile_auth.setVisibility(View.VISIBLE);
                ll_enter_request.setVisibility(View.VISIBLE);
                break;

            case Activate_Code_Enter:
                iv_profile_auth.setVisibility(View.VISIBLE);
                ll_activate_code.setVisibility(View.VISIBLE);
                break;

            case Profile:
                ll_select_photo_box.setVisibility(View.VISIBLE);
                iv_profile_user.setVisibility(View.VISIBLE);
                ll_profile.setVisibility(View.VISIBLE);

                // With an empty uid no image is requested. For uid "42", the offline file
                // "user-42.png" is deleted and then "user-42" is downloaded into the view at
                // USER_IMAGE_SIZE by USER_IMAGE_SIZE.
                if (!uid.isEmpty()) {
                    iv_profile_user.invalidate();

                    Jalderex_Lib.Internet.Image_Request.delete_offline_image("user-" + uid + ".png");
                    Jalderex_Lib.Internet.Image_Request.download_image(Jalderex_Lib.Config.USER_IMAGE_ADDRESS, "user-" + uid, iv_profile_user, false, USER_IMAGE_SIZE, USER_IMAGE_SIZE);
                }
                break;

            case Loading:
                iv_profile_auth.setVisibility(View.VISIBLE);
                iv_user_loading.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Central dispatcher: it closes the keyboard, then runs the setup for user_state. Callers set
     * user_state first. Each setup method rebuilds its box and binds its buttons again, so calling
     * this for the same state shows that form anew.
     */
    private static void do_work_by_user_state() {
        close_keyboard();

        switch (user_state) {
            case Visitor:
                try_get_activate_code();
                break;

            case Try_Signin:
                try_signin();
                break;

            case Try_Activate:
                activate_form();
                break;

            case Auth:
                profile();
                break;
        }
    }

    /**
     * Clears the shared cellphone and deletes FILE_AUTH, so the next onCreate of this screen
     * starts as Visitor. The dashboard is opened, not this screen.
     */
    public static void logout() {
        cellphone = null;
        Jalderex_Lib.IO.delete_file(FILE_AUTH);

        open_activity(Activity_Dashboard.class);
    }

    /**
     * True only when FILE_AUTH exists and its content is non-empty; an existing but empty file
     * counts as signed out.
     */
    public static boolean is_auth() {
        boolean is_auth = false;

        if (is_file_exsits(FILE_AUTH)) {
            String auth_data = Jalderex_Lib.IO.read_from_file(FILE_AUTH);

            if (!auth_data.isEmpty())
                is_auth = true;
            else
                is_auth = false;
        }

        return is_auth;
    }

    /**
     * Returns the saved pair split on "@", or {"", ""} when FILE_AUTH is missing. String.split
     * drops trailing empty parts, so a stored "abc@" gives a one-element array, as does a string
     * without "@"; callers indexing [1] then throw. If reading or splitting throws, the number
     * form is shown, the file is deleted and the default pair is returned.
     */
    public static String[] load_saved_auth() {
        String[]
                auth_array = new String[]{"", ""};

        try {
            if (is_file_exsits(FILE_AUTH))
                auth_array = Jalderex_Lib.IO.read_from_file(FILE_AUTH).split("@");

        } catch (Exception ex) {
            echo_stack_trace(ex);

            setup_view_box(User_Box_Type.Cellphone_Enter);
            Jalderex_Lib.IO.delete_file(FILE_AUTH);
        }

        return auth_array;
    }

    /**
     * Collects the six editable fields and the profile image as a string, then sends them with the
     * shared cellphone. The locals shadow the static profile fields, so those fields are left
     * unchanged here. The reply is parsed by Signin_Response, so it must have the same value
     * layout as a sign-in reply.
     */
    private static void save_profile() {
        curr_activity.findViewById(R.id.ll_profile).setVisibility(View.GONE);
        curr_activity.findViewById(R.id.iv_user_loading).setVisibility(View.VISIBLE);

        String
                nickname    = ((EditText) curr_activity.findViewById(R.id.et_profile_nickname)).getText().toString(),
                email       = ((EditText) curr_activity.findViewById(R.id.et_profile_email)).getText().toString(),
                street      = ((EditText) curr_activity.findViewById(R.id.et_profile_street)).getText().toString(),
                alley       = ((EditText) curr_activity.findViewById(R.id.et_profile_alley)).getText().toString(),
                no          = ((EditText) curr_activity.findViewById(R.id.et_profile_no)).getText().toString(),
                unit        = ((EditText) curr_activity.findViewById(R.id.et_profile_unit)).getText().toString();

        Jalderex_Rounded_ImageView iv_profile_user = (Jalderex_Rounded_ImageView) curr_activity.findViewById(R.id.iv_profile_user);
        String photo = Jalderex_Lib.Image.bitmap_to_string(((BitmapDrawable) iv_profile_user.getDrawable()).getBitmap());

        new Jalderex_Lib.Internet.Data_Request(new Signin_Response(), REQUEST_SAVE_PROFILE, cellphone, photo, nickname, email, street, alley, no, unit).request();
    }

    /**
     * Shows the number form. Submit sends REQUEST_ENTER_REQUEST only when the rule box is ticked
     * and the number is non-empty; otherwise it echoes the matching message and stays on the form.
     * The reply goes to Enter_Response.
     */
    private static void try_get_activate_code() {
        setup_view_box(User_Box_Type.Cellphone_Enter);

        TextView tv_enter_request = (TextView) curr_activity.findViewById(R.id.tv_enter_request);
        tv_enter_request.setOnClickListener(null);
        tv_enter_request.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (((CheckBox) curr_activity.findViewById(R.id.cb_accept_rule)).isChecked()) {
                    temp_cellphone = ((EditText) curr_activity.findViewById(R.id.et_cellphone)).getText().toString();

                    if (temp_cellphone.isEmpty())
                        echo(curr_activity.getApplicationContext().getResources().getString(R.string.enter_cellphone));
                    else {
                        // Loading replaces the form until Enter_Response acts on the reply. Only a
                        // reply of "1" moves on, so with any other reply Loading stays visible.
                        setup_view_box(User_Box_Type.Loading);

                        new Jalderex_Lib.Internet.Data_Request(new Activity_User.Enter_Response(), REQUEST_ENTER_REQUEST, temp_cellphone, PROJECT_CODE + "").request();
                    }
                } else {
                    echo(curr_activity.getApplicationContext().getResources().getString(R.string.do_accept_rule));
                }
            }
        });

        TextView tv_accept_rule = (TextView) curr_activity.findViewById(R.id.tv_accept_rule);
        tv_accept_rule.setOnClickListener(null);
        tv_accept_rule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The rules link is read from string resources and passed to the library opener.
                String link = curr_activity.getApplicationContext().getResources().getString(R.string.terms_and_conditions_link);

                Jalderex_Lib.Internet.Opener.open_website(link);
            }
        });
    }

    /**
     * Shows the code form for the number held in temp_cellphone, which the number form or an
     * earlier sign-in reply set.
     */
    private static void activate_form() {
        setup_view_box(User_Box_Type.Activate_Code_Enter);

        TextView tv_activate = (TextView) curr_activity.findViewById(R.id.tv_activate);
        tv_activate.setOnClickListener(null);
        tv_activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The code is sent as typed, even when empty; Activate_Response treats an empty
                // reply as a rejected code and shows this form again.
                String activate_code = ((EditText) curr_activity.findViewById(R.id.et_activate_code)).getText().toString();

                setup_view_box(User_Box_Type.Loading);

                new Jalderex_Lib.Internet.Data_Request(new Activity_User.Activate_Response(), REQUEST_ACTIVATE, temp_cellphone, activate_code).request();
            }
        });

        TextView tv_request_activate_code_again = (TextView) curr_activity.findViewById(R.id.tv_request_activate_code_again);
        tv_request_activate_code_again.setOnClickListener(null);
        tv_request_activate_code_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                echo(curr_activity.getApplicationContext().getResources().getString(R.string.request_activate_code_again_perform));

                // A resend reply goes through Enter_Response, so a "1" sets Try_Activate again and
                // rebuilds this same form with its buttons.
                new Jalderex_Lib.Internet.Data_Request(new Activity_User.Enter_Response(), REQUEST_ENTER_REQUEST, temp_cellphone, "3").request();
            }
        });

        TextView tv_change_cellphone = (TextView) curr_activity.findViewById(R.id.tv_change_cellphone);
        tv_change_cellphone.setOnClickListener(null);
        tv_change_cellphone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Deleting FILE_AUTH before going back to Visitor keeps a later onCreate from
                // signing in with the old pair.
                Jalderex_Lib.IO.delete_file(FILE_AUTH);

                user_state = User_State.Visitor;
                do_work_by_user_state();
            }
        });
    }

    /**
     * Sends the saved pair with PROJECT_CODE, and Signin_Response parses the reply. When FILE_AUTH
     * is missing it does nothing and the current box stays shown.
     */
    private static void try_signin() {
        if (is_file_exsits(FILE_AUTH)) {
            try {
                setup_view_box(User_Box_Type.Loading);

                String[]
                        auth_array = load_saved_auth();

                // A pair with fewer than two parts throws here, and the catch below then returns
                // to the number form and deletes the file.
                String
                        cellphone = auth_array[0],
                        password = auth_array[1];

                new Jalderex_Lib.Internet.Data_Request(new Activity_User.Signin_Response(), REQUEST_SIGNIN, PROJECT_CODE + "", cellphone, password).request();

            } catch (Exception ex) {
                echo_stack_trace(ex);

                // back to Visitor: the number entry form with its buttons
                user_state = User_State.Visitor;
                do_work_by_user_state();
                Jalderex_Lib.IO.delete_file(FILE_AUTH);
            }
        }
    }

    /**
     * Shows the profile box and fills it from temp_cellphone and the static fields set by the last
     * sign-in reply; nothing is fetched here.
     */
    private static void profile() {
        setup_view_box(User_Box_Type.Profile);

        EditText
                et_profile_cellphone    = (EditText) curr_activity.findViewById(R.id.et_profile_cellphone),
                et_profile_nickname     = (EditText) curr_activity.findViewById(R.id.et_profile_nickname),
                et_profile_email        = (EditText) curr_activity.findViewById(R.id.et_profile_email),
                et_profile_street       = (EditText) curr_activity.findViewById(R.id.et_profile_street),
                et_profile_alley        = (EditText) curr_activity.findViewById(R.id.et_profile_alley),
                et_profile_no           = (EditText) curr_activity.findViewById(R.id.et_profile_no),
                et_profile_unit         = (EditText) curr_activity.findViewById(R.id.et_profile_unit);

        et_profile_cellphone.setText(temp_cellphone);
        et_profile_nickname.setText(nickname);
        et_profile_email.setText(email);
        et_profile_street.setText(street);
        et_profile_alley.setText(alley);
        et_profile_no.setText(no);
        et_profile_unit.setText(unit);
    }

    /**
     * Reply to a number or resend request: only a trimmed result of exactly "1" advances to the
     * code form. Any other reply changes no state, and a null result ends in the catch, which
     * echoes and logs it.
     */
    public static class Enter_Response implements OnTaskCompleted {

        @Override
        public void onTaskCompleted(String result) {

            try {
                if (result.trim().equals("1")) {
                    user_state = User_State.Try_Activate;

                    do_work_by_user_state();
                }
            } catch (Exception ex) {
                echo(result);
                echo_stack_trace(ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reply to an activation request. A non-empty reply is decoded, and its first two values, each
     * trimmed, are joined with "@" and written to FILE_AUTH; for values " abc " and "xyz" the file
     * holds "abc@xyz", which load_saved_auth later splits again.
     */
    public static class Activate_Response implements OnTaskCompleted {

        @Override
        public void onTaskCompleted(String result) {

            try {
                if (!result.trim().isEmpty()) {
                    ArrayList<String> data = decode(result);

                    write_to_file(FILE_AUTH, data.get(0).trim() + "@" + data.get(1).trim());

                    user_state = User_State.Try_Signin;
                } else {
                    user_state = User_State.Try_Activate;
                    echo(curr_activity.getApplicationContext().getResources().getString(R.string.invalid_activate_code));
                }
            } catch (Exception ex) {
                echo(result);
                echo_stack_trace(ex);
                ex.printStackTrace();
            } finally {
                // This runs on every path. After an accepted code it signs in; after a rejected one,
                // or a reply of fewer than two values, it shows the activation form again.
                do_work_by_user_state();
            }
        }
    }

    /**
     * Reply to sign-in or save-profile, read by position as k counts up from -1: 0 code, 1
     * activate_code, 2 cellphone, 3 uid, 4 nickname, 5 email, 6 street, 7 alley, 8 no, 9 unit, 10
     * save flag. A full reply therefore holds eleven values.
     */
    public static class Signin_Response implements OnTaskCompleted {

        @Override
        public void onTaskCompleted(String result) {

            try {
                close_keyboard();

                ArrayList<String>
                        data = decode(result);

                int k = -1;

                String
                        code                = data.get(++k),
                        activate_code       = data.get(++k);

                // A pending activate_code without a stored pair sends the user to the code form.
                // When FILE_AUTH is present this branch is skipped and the code check below runs.
                if (!activate_code.isEmpty() && !is_file_exsits(FILE_AUTH)) {
                    user_state = User_State.Try_Activate;
                    do_work_by_user_state();
                } else {
                    // A code other than PROJECT_CODE drops the stored pair and starts again as
                    // Visitor. A non-numeric code makes parseInt throw NumberFormatException,
                    // which reaches the catch with the same result.
                    if (Integer.parseInt(code) != PROJECT_CODE) {
                        Jalderex_Lib.IO.delete_file(FILE_AUTH);

                        user_state = User_State.Visitor;
                        do_work_by_user_state();
                    } else {
                        temp_cellphone  = data.get(++k);
                        uid             = data.get(++k);
                        nickname        = data.get(++k);
                        email           = data.get(++k);
                        street          = data.get(++k);
                        alley           = data.get(++k);
                        no              = data.get(++k);
                        unit            = data.get(++k);
                        boolean
                                is_save_profile = data.get(++k).equals("1");

                        // The shared cellphone set here is the number that save_profile sends;
                        // reload_menu_v runs only after it has been set.
                        cellphone = temp_cellphone;
                        reload_menu_v();

                        ((EditText) curr_activity.findViewById(R.id.et_profile_cellphone)).setText(temp_cellphone);
                        ((EditText) curr_activity.findViewById(R.id.et_profile_nickname)).setText(nickname);
                        ((EditText) curr_activity.findViewById(R.id.et_profile_email)).setText(email);
                        ((EditText) curr_activity.findViewById(R.id.et_profile_street)).setText(street);
                        ((EditText) curr_activity.findViewById(R.id.et_profile_alley)).setText(alley);
                        ((EditText) curr_activity.findViewById(R.id.et_profile_no)).setText(no);
                        ((EditText) curr_activity.findViewById(R.id.et_profile_unit)).setText(unit);

                        // Auth is set without calling do_work_by_user_state, because the fields
                        // are already filled above and the boxes are switched here directly.
                        user_state = User_State.Auth;
                        setup_view_box(User_Box_Type.Profile);
                        curr_activity.findViewById(R.id.iv_user_loading).setVisibility(View.GONE);
                        curr_activity.findViewById(R.id.ll_profile).setVisibility(View.VISIBLE);

                        TextView tv_save_profile = (TextView) curr_activity.findViewById(R.id.tv_save_profile);
                        tv_save_profile.setOnClickListener(null);
                        // Save is bound only after a good sign-in, so it always sends the number
                        // just published to the shared cellphone.
                        tv_save_profile.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setup_view_box(User_Box_Type.Loading);
                                save_profile();
                            }
                        });

                        // Only a flag of exactly "1" opens the dashboard; any other value stays on
                        // the profile. A save reply also comes back through this class, so this
                        // check decides whether a save leaves the screen.
                        if (is_save_profile) {
                            open_activity(Activity_Dashboard.class);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure while parsing deletes the stored pair and returns to the number form
                // before the result is logged. This includes a reply shorter than eleven values
                // and an exception from decode.
                Jalderex_Lib.IO.delete_file(FILE_AUTH);
                user_state = User_State.Visitor;
                do_work_by_user_state();

                echo(result);
                echo_stack_trace(ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Step that do_work_by_user_state runs: the number form, sign-in with the saved pair, the code
     * form, or the profile.
     */
    private enum User_State {
        Visitor,
        Try_Signin,
        Try_Activate,
        Auth
    }

    /**
     * Which group of views setup_view_box leaves visible; Loading is shown while a request is
     * pending.
     */
    private enum User_Box_Type {
        Cellphone_Enter,
        Activate_Code_Enter,
        Profile,
        Loading
    }
}
