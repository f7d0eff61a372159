/*
 * Drives one screen in two modes: a customer build fills in and posts a new service request, and
 * any other build shows an existing request and lets the user move its status on; with no stored
 * cellphone, Activity_User is opened instead. The customer path loads the saved address and date
 * list, places a map marker, reprices on each priced counter or option change, posts the form and
 * confirms with a dialog. The info path fetches one request by id, fills read-only fields and
 * draws a route from the phone to the request. State is static and shared with the static reply
 * classes, which find views through Jalderex_Lib.curr_activity.
 */
package jalderex.pakino;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import jalderex.com.Jalderex_Lib;
import jalderex.com.Jalderex_Service_Provider_Lib;
import jalderex.com.GMapV2Direction;
import jalderex.com.GMapV2DirectionAsyncTask;
import jalderex.com.NavigationDrawerFragment;
import jalderex.com.jalderex_module.Jalderex_Dialog;
import jalderex.com.jalderex_module.Jalderex_Rounded_ImageView;
import jalderex.com.jalderex_module.Jalderex_Wheel_Picker;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;

/**
 * Implements the drawer callback, which forwards picks to the shared menu handler, and the
 * map-ready callback that setup_map_if_needed registers this activity for. Code here casts
 * Jalderex_Lib.curr_activity to this class in setup_map_if_needed and in Request_Info, so those
 * paths must run while this activity is the current one.
 */
public class Activity_Request extends FragmentActivity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks,
		OnMapReadyCallback {

	/**
	 * Chosen by which save button was pressed: send_request stores it before posting, and the
	 * confirmation dialog reads it on click. True opens the dashboard plus the payment page, and
	 * false opens the history screen. It is static so the static Request_Response can reach it.
	 */
	private static boolean move_payment = false;

	/**
	 * Date labels from the load reply, NEXT_DAY_NUM_FOR_REQUEST entries. np_date is built from
	 * this same array, so the picker's value is an index into it when send_request composes the
	 * date text. It stays null until Request_Load_Data succeeds.
	 */
	private static String[] date_values;

	/**
	 * Set only in onMapReady and kept static so route's handler and Request_Info can draw on it;
	 * it is null until the first map callback.
	 */
	private static GoogleMap mMap = null;
	/**
	 * The single point a customer request is sent with: placed at the phone's location when the
	 * map becomes ready, replaced on each long press and read by send_request. In info mode it
	 * marks the request's location instead.
	 */
	private static Marker marker;
	/**
	 * Stops init_map from registering the long-press listener and requesting the map again once a
	 * map exists; onCreate and onResume reset it so each visit sets the map up again.
	 */
	private static boolean is_init_map = false;
	/**
	 * Both pickers sit inside included layouts that share the child id np, so each is found
	 * through its own wrapper view, bmwp_date or bmwp_time.
	 */
	private static NumberPicker np_date = null;
	private static NumberPicker np_time = null;

	/**
	 * Inclusive hour range offered by np_time. Index i in the picker stands for hour FROM + i, so
	 * index 0 is 8 and the last index, 16, is 24.
	 */
	private static final int FROM = 8;
	private static final int TO = 24; // 00:00

	/**
	 * Sets the locale, builds the layout and shared helpers, then branches. With no stored
	 * cellphone it opens Activity_User and wires neither form; otherwise the project type picks
	 * the new-request form or the request-info view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// change default language
		String languageToLoad  = "fa";
		// The resource configuration is switched to the fa locale before setContentView, so the
		// strings and layouts inflated below resolve under it. Moving this after inflation would
		// leave the screen's texts in the previous locale.
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		// Must come before the helpers below and before set_font, which reads the root view bg out
		// of this layout.
		setContentView(R.layout.activity_request);
		Jalderex_Lib.UI.init_without_action_bar(this);

		Jalderex_Service_Provider_Lib.init(getApplicationContext(), this);
		Jalderex_Service_Provider_Lib.menu_h_init();


		Jalderex_Lib.UI.set_font((ViewGroup) Jalderex_Lib.curr_activity.findViewById(R.id.bg));

		// A null or empty stored cellphone sends the user to Activity_User, and this screen's
		// controls are never wired, though onResume still asks for the map.
		if (Jalderex_Service_Provider_Lib.cellphone == null || Jalderex_Service_Provider_Lib.cellphone.isEmpty()) {
			Jalderex_Lib.Android.open_activity(Activity_User.class);
		} else {
			// initialize services
			is_init_map = false;
			// Only the customer build gets the editable form; every other project type gets the
			// read-only view of one request.
			if (Jalderex_Service_Provider_Lib.PROJECT_TYPE == Jalderex_Service_Provider_Lib.Project_Type.Customer) {
				init_request();
			} else {
				init_info();
			}
		}
	}

	/**
	 * Drawer positions go straight to the shared vertical-menu handler; nothing on this screen
	 * changes here.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		Jalderex_Service_Provider_Lib.menu_v_click(position);
	}

	/**
	 * Each resume asks for the map afresh. The flag is cleared, and setup_map_if_needed(true)
	 * clears any existing overlays and registers onMapReady again, which adds the marker again and
	 * reruns init_map.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		is_init_map = false;
		setup_map_if_needed(true);
	}

	/**
	 * Read-only mode. It takes the request id from the extra key as a string: a missing bundle
	 * leaves -1, and a non-numeric value throws. It then asks the server for that request with the
	 * stored cellphone and shows only the loading image until Request_Info fills ll_info_form. The
	 * details scroll view and the map are shown together, split by weight.
	 */
	private void init_info() {
		request_id = -1;

		Bundle b = getIntent().getExtras();
		if (b != null)
			request_id = Integer.parseInt(b.getString("key"));

		// load info
		new Jalderex_Lib.Internet.Data_Request(new Request_Info(), Jalderex_Service_Provider_Lib.REQUEST_INFO, "" + Jalderex_Service_Provider_Lib.cellphone, "" + request_id).request();

		Jalderex_Lib.curr_activity.findViewById(R.id.ll_info_form).setVisibility(View.GONE);
		Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_form).setVisibility(View.GONE);
		Jalderex_Lib.curr_activity.findViewById(R.id.iv_request_loading).setVisibility(View.VISIBLE);
		Jalderex_Lib.curr_activity.findViewById(R.id.iv_confirm_location).setVisibility(View.GONE);
		Jalderex_Lib.curr_activity.findViewById(R.id.sv_request_page).setVisibility(View.VISIBLE);
		Jalderex_Lib.curr_activity.findViewById(R.id.rl_request_map).setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams param;
		// A height of 0 with weights 0.62 and 0.38 lets the parent share its space, about 62
		// percent for the details and 38 percent for the map, whatever the screen size.
		param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.62f);
		Jalderex_Lib.curr_activity.findViewById(R.id.sv_request_page).setLayoutParams(param);
		param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.38f);
		Jalderex_Lib.curr_activity.findViewById(R.id.rl_request_map).setLayoutParams(param);
	}

	/**
	 * Customer mode. It requests the stored address and date list, starts with the map full screen
	 * and the form hidden, then wires each control of the form. The hour, worker and floor
	 * counters and the option boxes call update_price, so the price field follows them; counters
	 * the price ignores do not.
	 */
	private void init_request() {
		// load datas
		new Jalderex_Lib.Internet.Data_Request(new Request_Load_Data(), Jalderex_Service_Provider_Lib.REQUEST_LOAD_REQUEST, "" + Jalderex_Service_Provider_Lib.cellphone).request();

		// Only the map and the loading image are visible at first. ll_request_form appears when
		// Request_Load_Data succeeds, and the scroll view appears when the location is confirmed.
		Jalderex_Lib.curr_activity.findViewById(R.id.ll_info_form).setVisibility(View.GONE);
		Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_form).setVisibility(View.GONE);
		Jalderex_Lib.curr_activity.findViewById(R.id.iv_request_loading).setVisibility(View.VISIBLE);
		Jalderex_Lib.curr_activity.findViewById(R.id.sv_request_page).setVisibility(View.GONE);
		Jalderex_Lib.curr_activity.findViewById(R.id.rl_request_map).setVisibility(View.VISIBLE);

		init_map();

		// Confirming the location swaps the map for the form; the marker's position is read only
		// later, when the request is saved.
		Jalderex_Lib.curr_activity.findViewById(R.id.iv_confirm_location).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Jalderex_Lib.curr_activity.findViewById(R.id.sv_request_page).setVisibility(View.VISIBLE);
				Jalderex_Lib.curr_activity.findViewById(R.id.rl_request_map).setVisibility(View.GONE);
			}
		});

		// The type defaults to 1 and can be preset by the launching screen through the extra key;
		// a non-numeric value throws here.
		request_type_id = 1;

		Bundle b = getIntent().getExtras();
		if (b != null) {
			request_type_id = Integer.parseInt(b.getString("key"));
		}
		set_request_type();

		// Tiles 0 to 3 select type ids 1 to 4, one higher than the tile index; set_request_type
		// then updates the tick, the visible fields and the price.
		Jalderex_Lib.curr_activity.findViewById(R.id.rl_request_type_0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				request_type_id = 1;
				set_request_type();
			}
		});

		Jalderex_Lib.curr_activity.findViewById(R.id.rl_request_type_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				request_type_id = 2;
				set_request_type();
			}
		});

		Jalderex_Lib.curr_activity.findViewById(R.id.rl_request_type_2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				request_type_id = 3;
				set_request_type();
			}
		});

		Jalderex_Lib.curr_activity.findViewById(R.id.rl_request_type_3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				request_type_id = 4;
				set_request_type();
			}
		});

		// The two save buttons differ only in the flag: with payment, the confirmation leads to
		// the payment page, and without it, to the history screen.
		TextView tv_save_request = (TextView) Jalderex_Lib.curr_activity.findViewById(R.id.tv_save_request);
		tv_save_request.setOnClickListener(null);
		tv_save_request.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send_request(false);
			}
		});

		TextView tv_save_request_with_payment = (TextView) Jalderex_Lib.curr_activity.findViewById(R.id.tv_save_request_with_payment);
		tv_save_request_with_payment.setOnClickListener(null);
		tv_save_request_with_payment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send_request(true);
			}
		});

		// init numeric pickers
		View bmwp_date = findViewById(R.id.bmwp_date);
		np_date = (NumberPicker) bmwp_date.findViewById(R.id.np);
		View bmwp_time = findViewById(R.id.bmwp_time);
		np_time = (NumberPicker) bmwp_time.findViewById(R.id.np);

		// One label per hour from FROM to TO inclusive: 24 - 8 + 1 = 17 labels, each the localized
		// hour word followed by the number, so index 0 reads as hour 8 and index 16 as hour 24.
		String[] times = new String[TO - FROM + 1];
		for (int i = FROM, j = 0; i <= TO; i++, j++)
			times[j] = Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.hour) + "" + i;
		Jalderex_Wheel_Picker.init(np_time, times);

		// init
		final View l_hour_num = findViewById(R.id.l_hour_num);
		TextView tv_inc_hour_num = (TextView) l_hour_num.findViewById(R.id.tv_inc);
		TextView tv_dec_hour_num = (TextView) l_hour_num.findViewById(R.id.tv_dec);
		final TextView tv_val_hour_num = (TextView) l_hour_num.findViewById(R.id.tv_val);
		// Each counter starts at its minimum. The handlers read the value back from the text, so
		// the TextView itself is the counter's only storage.
		tv_val_hour_num.setText("1");

		tv_inc_hour_num.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int val = Integer.parseInt(tv_val_hour_num.getText().toString());
				// Hours are capped at 50; the price is recomputed even when the cap stops the
				// step.
				if (val < 50)
					tv_val_hour_num.setText((val + 1) + "");

				update_price();
			}
		});

		tv_dec_hour_num.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int val = Integer.parseInt(tv_val_hour_num.getText().toString());
				if (val > 1)
					tv_val_hour_num.setText((val - 1) + "");

				// The test uses the value from before the step, so going from 8 to 7 hours turns a
				// woman choice for type 1 back to man, in line with the rule enforced when woman
				// is picked. At 1 the value does not change, but 0 < 8 still resets the choice to
				// man.
				if (request_type_id == 1 && val - 1 < 8) {
					Jalderex_Lib.curr_activity.findViewById(R.id.iv_woman_ok).setVisibility(View.GONE);
					Jalderex_Lib.curr_activity.findViewById(R.id.iv_man_ok).setVisibility(View.VISIBLE);
				}

				update_price();
			}
		});

		// 2. worker num (nafar)
		View l_worker_num = findViewById(R.id.l_worker_num);
		TextView tv_inc_worker_num = (TextView) l_worker_num.findViewById(R.id.tv_inc);
		TextView tv_dec_worker_num = (TextView) l_worker_num.findViewById(R.id.tv_dec);
		final TextView tv_val_worker_num = (TextView) l_worker_num.findViewById(R.id.tv_val);
		tv_val_worker_num.setText("1");

		tv_inc_worker_num.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int val = Integer.parseInt(tv_val_worker_num.getText().toString());
				if (val < 50)
					tv_val_worker_num.setText((val + 1) + "");

				update_price();
			}
		});

		tv_dec_worker_num.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int val = Integer.parseInt(tv_val_worker_num.getText().toString());
				if (val > 1)
					tv_val_worker_num.setText((val - 1) + "");

				update_price();
			}
		});

		// 3. area of room (metr moraba mohit mohale)
		View l_area_size = findViewById(R.id.l_area_size);
		TextView tv_inc_area_size = (TextView) l_area_size.findViewById(R.id.tv_inc);
		TextView tv_dec_area_size = (TextView) l_area_size.findViewById(R.id.tv_dec);
		final TextView tv_val_area_size = (TextView) l_area_size.findViewById(R.id.tv_val);
		// Area moves in steps of 10 between 10 and 1000, for example 990 goes to 1000 and then
		// stops. It is sent with the request but plays no part in update_price, so its buttons do
		// not reprice.
		tv_val_area_size.setText("10");

		tv_inc_area_size.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int val = Integer.parseInt(tv_val_area_size.getText().toString());
				if (val < 1000)
					tv_val_area_size.setText((val + 10) + "");
			}
		});

		tv_dec_area_size.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int val = Integer.parseInt(tv_val_area_size.getText().toString());
				if (val > 10)
					tv_val_area_size.setText((val - 10) + "");
			}
		});

		// 4. floor num (tedad tabaghe)
		View l_floor_num = findViewById(R.id.l_floor_num);
		TextView tv_inc_floor_num = (TextView) l_floor_num.findViewById(R.id.tv_inc);
		TextView tv_dec_floor_num = (TextView) l_floor_num.findViewById(R.id.tv_dec);
		final TextView tv_val_floor_num = (TextView) l_floor_num.findViewById(R.id.tv_val);
		// Floors range from 1 to 100 and, for type 3 only, raise the price once they go above 4.
		tv_val_floor_num.setText("1");

		tv_inc_floor_num.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int val = Integer.parseInt(tv_val_floor_num.getText().toString());
				if (val < 100)
					tv_val_floor_num.setText((val + 1) + "");

				update_price();
			}
		});

		tv_dec_floor_num.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int val = Integer.parseInt(tv_val_floor_num.getText().toString());
				if (val > 1)
					tv_val_floor_num.setText((val - 1) + "");

				update_price();
			}
		});

		// 5. floor parking num (tedad khodrohaye harkodam az tabagha)
		View l_floor_parking_num = findViewById(R.id.l_floor_parking_num);
		TextView tv_inc_floor_parking_num = (TextView) l_floor_parking_num.findViewById(R.id.tv_inc);
		TextView tv_dec_floor_parking_num = (TextView) l_floor_parking_num.findViewById(R.id.tv_dec);
		final TextView tv_val_floor_parking_num = (TextView) l_floor_parking_num.findViewById(R.id.tv_val);
		// Parking and unit counts range from 1 to 100 and are only sent with the request; the
		// price does not depend on them.
		tv_val_floor_parking_num.setText("1");

		tv_inc_floor_parking_num.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int val = Integer.parseInt(tv_val_floor_parking_num.getText().toString());
				if (val < 100)
					tv_val_floor_parking_num.setText((val + 1) + "");
			}
		});

		tv_dec_floor_parking_num.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int val = Integer.parseInt(tv_val_floor_parking_num.getText().toString());
				if (val > 1)
					tv_val_floor_parking_num.setText((val - 1) + "");
			}
		});

		// 6. unit of floor (harkodam chand vahed)
		View l_unit_of_floor_num = findViewById(R.id.l_unit_of_floor_num);
		TextView tv_inc_unit_of_floor_num = (TextView) l_unit_of_floor_num.findViewById(R.id.tv_inc);
		TextView tv_dec_unit_of_floor_num = (TextView) l_unit_of_floor_num.findViewById(R.id.tv_dec);
		final TextView tv_val_unit_of_floor_num = (TextView) l_unit_of_floor_num.findViewById(R.id.tv_val);
		tv_val_unit_of_floor_num.setText("1");

		tv_inc_unit_of_floor_num.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int val = Integer.parseInt(tv_val_unit_of_floor_num.getText().toString());
				if (val < 100)
					tv_val_unit_of_floor_num.setText((val + 1) + "");
			}
		});

		tv_dec_unit_of_floor_num.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int val = Integer.parseInt(tv_val_unit_of_floor_num.getText().toString());
				if (val > 1)
					tv_val_unit_of_floor_num.setText((val - 1) + "");
			}
		});

		// woman man switcher
		LinearLayout ll_worker_type_man = (LinearLayout) findViewById(R.id.ll_worker_type_man);
		// Worker type has no field of its own: whichever tick image is visible is the choice, and
		// send_request reads iv_man_ok's visibility to send 1 for man and 2 otherwise.
		LinearLayout ll_worker_type_woman = (LinearLayout) findViewById(R.id.ll_worker_type_woman);

		ll_worker_type_man.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Jalderex_Lib.curr_activity.findViewById(R.id.iv_woman_ok).setVisibility(View.GONE);
				Jalderex_Lib.curr_activity.findViewById(R.id.iv_man_ok).setVisibility(View.VISIBLE);
			}
		});

		ll_worker_type_woman.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the current hour count at click time from the hour counter captured above.
				TextView tv_val_hour_num = (TextView) l_hour_num.findViewById(R.id.tv_val);
				int val = Integer.parseInt(tv_val_hour_num.getText().toString());

				// For type 1, fewer than 8 hours rejects the woman choice with a message and keeps
				// man; any other type, or 8 hours and up, switches the ticks.
				if (request_type_id == 1 && val < 8)
					Jalderex_Lib.Android.echo(Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.valid_woman_rule));
				else {
					Jalderex_Lib.curr_activity.findViewById(R.id.iv_woman_ok).setVisibility(View.VISIBLE);
					Jalderex_Lib.curr_activity.findViewById(R.id.iv_man_ok).setVisibility(View.GONE);
				}
			}
		});

		// discount code
		final TextView tv_check_discount_code = (TextView) Jalderex_Lib.curr_activity.findViewById(R.id.tv_check_discount_code);
		final TextView tv_discount_code_result = (TextView) Jalderex_Lib.curr_activity.findViewById(R.id.tv_discount_code_result);
		final EditText et_request_discount_code = (EditText) Jalderex_Lib.curr_activity.findViewById(R.id.et_request_discount_code);
		// Shows the loading text and sends the code exactly as typed; the reply handler replaces
		// the text with the result.
		tv_check_discount_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tv_discount_code_result.setText(Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.loading));
				new Jalderex_Lib.Internet.Data_Request(new Request_Check_Discount_Code_Response(),
						Jalderex_Service_Provider_Lib.REQUEST_CHECK_DISCOUNT_CODE,
						et_request_discount_code.getText().toString()).request();
			}
		});

		// option checkboxes
		((CheckBox) Jalderex_Lib.curr_activity.findViewById(R.id.cb_has_interior_glass)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Each of the five option boxes only reprices on change; their amounts count only for
			// type 3.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				update_price();
			}
		});
		((CheckBox) Jalderex_Lib.curr_activity.findViewById(R.id.cb_has_roof_top)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				update_price();
			}
		});
		((CheckBox) Jalderex_Lib.curr_activity.findViewById(R.id.cb_has_yard)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				update_price();
			}
		});
		((CheckBox) Jalderex_Lib.curr_activity.findViewById(R.id.cb_has_elevator)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				update_price();
			}
		});
		((CheckBox) Jalderex_Lib.curr_activity.findViewById(R.id.cb_has_lobby)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				update_price();
			}
		});

		// Prices the defaults once, so the field is filled before any control is touched.
		update_price();
	}

	/**
	 * Static save path shared by both buttons. It needs Request_Load_Data to have filled
	 * date_values and the pickers to be set, since the date text is built from them. A blank name,
	 * street, alley, number or unit stops with a message and nothing is sent; the description,
	 * price and discount code may be empty.
	 */
	private static void send_request(boolean move_payment) {
		// Stored before the request goes out, so the reply's dialog knows which screen to open.
		Activity_Request.move_payment = move_payment;

		String et_request_customer_name = ((EditText) Jalderex_Lib.curr_activity.findViewById(R.id.et_request_customer_name)).getText().toString();
		String et_request_street = ((EditText) Jalderex_Lib.curr_activity.findViewById(R.id.et_request_street)).getText().toString();
		String et_request_alley = ((EditText) Jalderex_Lib.curr_activity.findViewById(R.id.et_request_alley)).getText().toString();
		String et_request_no = ((EditText) Jalderex_Lib.curr_activity.findViewById(R.id.et_request_no)).getText().toString();
		String et_request_unit = ((EditText) Jalderex_Lib.curr_activity.findViewById(R.id.et_request_unit)).getText().toString();
		String et_request_desc = ((EditText) Jalderex_Lib.curr_activity.findViewById(R.id.et_request_desc)).getText().toString();
		String et_request_price = ((EditText) Jalderex_Lib.curr_activity.findViewById(R.id.et_request_price)).getText().toString();
		String et_request_discount_code = ((EditText) Jalderex_Lib.curr_activity.findViewById(R.id.et_request_discount_code)).getText().toString();

		if (et_request_customer_name.trim().isEmpty() || et_request_street.trim().isEmpty() || et_request_alley.trim().isEmpty() || et_request_no.trim().isEmpty()
				|| et_request_unit.trim().isEmpty())
		{
			Jalderex_Lib.Android.echo(Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.require_field));
		}
		else {
			// The form stays hidden while the save is in flight; only Request_Response restores
			// it, and only when the reply is not a number.
			Jalderex_Lib.curr_activity.findViewById(R.id.iv_request_loading).setVisibility(View.VISIBLE);
			Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_form).setVisibility(View.GONE);

			View l_hour_num = Jalderex_Lib.curr_activity.findViewById(R.id.l_hour_num);
			View l_worker_num = Jalderex_Lib.curr_activity.findViewById(R.id.l_worker_num);
			View l_area_size = Jalderex_Lib.curr_activity.findViewById(R.id.l_area_size);
			View l_floor_num = Jalderex_Lib.curr_activity.findViewById(R.id.l_floor_num);
			View l_floor_parking_num = Jalderex_Lib.curr_activity.findViewById(R.id.l_floor_parking_num);
			View l_unit_of_floor_num = Jalderex_Lib.curr_activity.findViewById(R.id.l_unit_of_floor_num);

			// Counter values are read back from their TextViews, which hold only integers written
			// by the step handlers.
			int val_hour_num = Integer.parseInt(((TextView) l_hour_num.findViewById(R.id.tv_val)).getText().toString());
			int val_worker_num = Integer.parseInt(((TextView) l_worker_num.findViewById(R.id.tv_val)).getText().toString());
			int val_area_size = Integer.parseInt(((TextView) l_area_size.findViewById(R.id.tv_val)).getText().toString());
			int val_floor_num = Integer.parseInt(((TextView) l_floor_num.findViewById(R.id.tv_val)).getText().toString());
			int floor_parking_num = Integer.parseInt(((TextView) l_floor_parking_num.findViewById(R.id.tv_val)).getText().toString());
			int unit_of_floor_num = Integer.parseInt(((TextView) l_unit_of_floor_num.findViewById(R.id.tv_val)).getText().toString());

			boolean has_interior_glass = ((CheckBox) Jalderex_Lib.curr_activity.findViewById(R.id.cb_has_interior_glass)).isChecked();
			boolean has_roof_top = ((CheckBox) Jalderex_Lib.curr_activity.findViewById(R.id.cb_has_roof_top)).isChecked();
			boolean has_yard = ((CheckBox) Jalderex_Lib.curr_activity.findViewById(R.id.cb_has_yard)).isChecked();
			boolean has_elevator = ((CheckBox) Jalderex_Lib.curr_activity.findViewById(R.id.cb_has_elevator)).isChecked();
			boolean has_lobby = ((CheckBox) Jalderex_Lib.curr_activity.findViewById(R.id.cb_has_lobby)).isChecked();

			// Type 4 hides the worker type box, and setup_display_field resets the tick to man, so
			// type 4 always sends 1.
			String worker_type =
					Jalderex_Lib.curr_activity.findViewById(R.id.iv_man_ok).getVisibility() == View.VISIBLE ?
							"1" : "2";

			// Without a marker (no location permission, or the map not ready yet) the phone's
			// place is sent, where the marker would have started.
			LatLng position = marker != null ? marker.getPosition() : get_user_location();

			// Arguments are positional: cellphone, type id, latitude, longitude, date text, the
			// text fields, the counters with the worker type, then five 1/0 option flags. The date
			// text joins the picked date label, the hour word and the hour, so picker index 3
			// gives hour 3 + 8 = 11. The price is the field's text as it stands, so a user edit is
			// sent as typed.
			new Jalderex_Lib.Internet.Data_Request(
					new Request_Response(), Jalderex_Service_Provider_Lib.REQUEST_SAVE_REQUEST,
					Jalderex_Service_Provider_Lib.cellphone, "" + request_type_id, position.latitude + "", position.longitude + "",
					date_values[np_date.getValue()] + " " + Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.hour) + " " + (np_time.getValue() + FROM),
					et_request_customer_name,
					et_request_street,
					et_request_alley,
					et_request_no,
					et_request_unit,
					et_request_desc,
					et_request_price,
					et_request_discount_code,
					"" + val_hour_num,
					"" + val_worker_num,
					worker_type,
					"" + val_area_size,
					"" + val_floor_num,
					"" + floor_parking_num,
					"" + unit_of_floor_num,
					has_interior_glass ? "1" : "0",
					has_roof_top ? "1" : "0",
					has_yard ? "1" : "0",
					has_elevator ? "1" : "0",
					has_lobby ? "1" : "0"
			).request();
		}
	}

	/**
	 * Reads only hours, workers, floors and the five options, and writes the total to
	 * et_request_price. Types 1, 2 and 4 charge a base per worker plus an added rate for each hour
	 * above 4. Type 3 charges a base plus an added rate for each floor above 4, plus the price of
	 * each ticked option. An id outside 1 to 4 writes 0.
	 */
	private static void update_price() {

		int price = 0;
		View l_hour_num = Jalderex_Lib.curr_activity.findViewById(R.id.l_hour_num);
		View l_worker_num = Jalderex_Lib.curr_activity.findViewById(R.id.l_worker_num);
		View l_floor_num = Jalderex_Lib.curr_activity.findViewById(R.id.l_floor_num);
		int val_hour_num = Integer.parseInt(((TextView) l_hour_num.findViewById(R.id.tv_val)).getText().toString());
		int val_worker_num = Integer.parseInt(((TextView) l_worker_num.findViewById(R.id.tv_val)).getText().toString());
		int val_floor_num = Integer.parseInt(((TextView) l_floor_num.findViewById(R.id.tv_val)).getText().toString());

		boolean has_interior_glass = ((CheckBox) Jalderex_Lib.curr_activity.findViewById(R.id.cb_has_interior_glass)).isChecked();
		boolean has_roof_top = ((CheckBox) Jalderex_Lib.curr_activity.findViewById(R.id.cb_has_roof_top)).isChecked();
		boolean has_yard = ((CheckBox) Jalderex_Lib.curr_activity.findViewById(R.id.cb_has_yard)).isChecked();
		boolean has_elevator = ((CheckBox) Jalderex_Lib.curr_activity.findViewById(R.id.cb_has_elevator)).isChecked();
		boolean has_lobby = ((CheckBox) Jalderex_Lib.curr_activity.findViewById(R.id.cb_has_lobby)).isChecked();

		switch (request_type_id) {
			case 1:
				// If the base were 100 and the added rate 20, then 6 hours and 2 workers would
				// give (100 + (6 - 4) * 20) * 2 = 280; at 4 hours or fewer, only the base is
				// charged per worker.
				price = (Jalderex_Service_Provider_Lib.request_type_0_base_price + ((val_hour_num > 4) ? ((val_hour_num - 4) * Jalderex_Service_Provider_Lib.request_type_0_added_price) : 0)) * val_worker_num;
				break;

			case 2:
				price = (Jalderex_Service_Provider_Lib.request_type_1_base_price + ((val_hour_num > 4) ? ((val_hour_num - 4) * Jalderex_Service_Provider_Lib.request_type_1_added_price) : 0)) * val_worker_num;
				break;

			case 3:
				// Workers and hours play no part here: with 6 floors the added rate counts twice,
				// and each ticked option adds its fixed amount once.
				price = Jalderex_Service_Provider_Lib.request_type_2_base_price + ((val_floor_num > 4) ? ((val_floor_num - 4) * Jalderex_Service_Provider_Lib.request_type_2_added_price) : 0);
				if (has_interior_glass) price += Jalderex_Service_Provider_Lib.interior_glass_price;
				if (has_roof_top) price += Jalderex_Service_Provider_Lib.roof_top_price;
				if (has_yard) price += Jalderex_Service_Provider_Lib.yard_price;
				if (has_elevator) price += Jalderex_Service_Provider_Lib.elevator_price;
				if (has_lobby) price += Jalderex_Service_Provider_Lib.lobby_price;
				break;

			case 4:
				price = (Jalderex_Service_Provider_Lib.request_type_3_base_price + ((val_hour_num > 4) ? ((val_hour_num - 4) * Jalderex_Service_Provider_Lib.request_type_3_added_price) : 0)) * val_worker_num;
				break;
		}

		((EditText) Jalderex_Lib.curr_activity.findViewById(R.id.et_request_price)).setText(price + "");
	}

	/**
	 * Resets the worker choice to man, shows the boxes common to all types, hides every
	 * type-specific box and then shows those of the current type. Hiding first means a type switch
	 * never leaves an earlier type's boxes on screen.
	 */
	private static void setup_display_field() {
		Jalderex_Lib.curr_activity.findViewById(R.id.iv_woman_ok).setVisibility(View.GONE);
		Jalderex_Lib.curr_activity.findViewById(R.id.iv_man_ok).setVisibility(View.VISIBLE);

		Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_date_time_box).setVisibility(View.VISIBLE);
		Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_customer_name).setVisibility(View.VISIBLE);
		Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_address).setVisibility(View.VISIBLE);
		Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_desc_box).setVisibility(View.VISIBLE);
		Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_price_box).setVisibility(View.VISIBLE);
		Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_discount_code_box).setVisibility(View.VISIBLE);

		Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_work_hour_box).setVisibility(View.GONE);
		Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_worker_num_box).setVisibility(View.GONE);
		Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_worker_type_box).setVisibility(View.GONE);
		Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_area_size_box).setVisibility(View.GONE);
		Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_floor_num_box).setVisibility(View.GONE);
		Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_floor_parking_num_box).setVisibility(View.GONE);
		Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_unit_of_floor_num_box).setVisibility(View.GONE);
		Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_stairs_option_box).setVisibility(View.GONE);

		// Type 1 shows hours, workers, worker type and area. Type 2 shows the same without area.
		// Type 3 shows floors, parking, units and the option boxes. Type 4 shows hours, workers
		// and area, with no worker type.
		switch (request_type_id) {
			case 1:
				Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_work_hour_box).setVisibility(View.VISIBLE);
				Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_worker_num_box).setVisibility(View.VISIBLE);
				Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_worker_type_box).setVisibility(View.VISIBLE);
				Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_area_size_box).setVisibility(View.VISIBLE);
				break;

			case 2:
				Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_work_hour_box).setVisibility(View.VISIBLE);
				Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_worker_num_box).setVisibility(View.VISIBLE);
				Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_worker_type_box).setVisibility(View.VISIBLE);
				break;

			case 3:
				Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_floor_num_box).setVisibility(View.VISIBLE);
				Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_floor_parking_num_box).setVisibility(View.VISIBLE);
				Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_unit_of_floor_num_box).setVisibility(View.VISIBLE);
				Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_stairs_option_box).setVisibility(View.VISIBLE);
				break;

			case 4:
				Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_work_hour_box).setVisibility(View.VISIBLE);
				Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_worker_num_box).setVisibility(View.VISIBLE);
				Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_area_size_box).setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Public so Request_Info can reuse it. It hides all four ticks, shows the one for
	 * request_type_id (tile index = id - 1), then updates the visible fields and the price; an id
	 * outside 1 to 4 leaves no tick.
	 */
	public static void set_request_type() {
		final View iv_request_type_0_ok = Jalderex_Lib.curr_activity.findViewById(R.id.iv_request_type_0_ok);
		final View iv_request_type_1_ok = Jalderex_Lib.curr_activity.findViewById(R.id.iv_request_type_1_ok);
		final View iv_request_type_2_ok = Jalderex_Lib.curr_activity.findViewById(R.id.iv_request_type_2_ok);
		final View iv_request_type_3_ok = Jalderex_Lib.curr_activity.findViewById(R.id.iv_request_type_3_ok);

		iv_request_type_0_ok.setVisibility(View.GONE);
		iv_request_type_1_ok.setVisibility(View.GONE);
		iv_request_type_2_ok.setVisibility(View.GONE);
		iv_request_type_3_ok.setVisibility(View.GONE);

		switch (request_type_id) {
			case 1:
				iv_request_type_0_ok.setVisibility(View.VISIBLE);
				break;

			case 2:
				iv_request_type_1_ok.setVisibility(View.VISIBLE);
				break;

			case 3:
				iv_request_type_2_ok.setVisibility(View.VISIBLE);
				break;

			case 4:
				iv_request_type_3_ok.setVisibility(View.VISIBLE);
				break;
		}

		setup_display_field();
		update_price();
	}


	/*
	 *
	 * Map Section
	 *
	 */

	// map variables

	private static double location_x = 0;
	/**
	 * Together with location_x, holds the request's position from the info reply. location_x is
	 * passed first to LatLng, so it is the latitude and this is the longitude.
	 */
	private static double location_y = 0;

	/**
	 * Runs its body only while is_init_map is false. It requests the map again each time, so a
	 * call from onMapReady clears the map and triggers one more onMapReady, and that second call
	 * finds the flag set and stops. The long-press listener is installed only in customer mode and
	 * only once a map exists.
	 */
	private void init_map() {
		if (!is_init_map) {
			try {
				// Try to obtain the map from the SupportMapFragment.
				setup_map_if_needed(true);
				// Before the first map callback, mMap is null, the flag stays false and no
				// listener is set; onMapReady's later call completes the setup.
				if (mMap != null)
					is_init_map = true;

				if (Jalderex_Service_Provider_Lib.PROJECT_TYPE == Jalderex_Service_Provider_Lib.Project_Type.Customer) {
					if (mMap != null) {
						mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
							@Override
							public void onMapLongClick(LatLng latLng) {
								// The geocoder lookup runs before anything changes: an I/O failure
								// or an empty result leaves the old marker where it was.
								Geocoder geocoder = new Geocoder(Jalderex_Lib.curr_activity);
								List<Address> addresses = null;
								try {
									addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
								} catch (IOException ex) {
									ex.printStackTrace();
									return;
								}
								// no address found for this point
								if (addresses == null || addresses.isEmpty())
									return;
								Address address = addresses.get(0);

								// remove old markers
								mMap.clear();
								// The whole map was cleared, including any route line, and the old
								// marker is dropped too, so a single marker shows the chosen
								// point.
								if (marker != null) {
									marker.remove();
									marker = null;
								}

								// Titled with the address's locality, which Address may report as
								// null.
								MarkerOptions options =
										new MarkerOptions().title(
												address.getLocality())
												.position(new LatLng(latLng.latitude, latLng.longitude));
								marker = mMap.addMarker(options);
							}
						});
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Asks for the map when forced or when none is held yet, and clears old overlays first. The
	 * fragment is found through curr_activity cast to this class, and getMapAsync calls this
	 * activity's onMapReady later rather than before returning.
	 */
	private void setup_map_if_needed(boolean is_force_new) {
		if (is_force_new || mMap == null) {
			if (mMap != null) {
				mMap.clear();
			}
			SupportMapFragment fragment = ((SupportMapFragment) ((Activity_Request) Jalderex_Lib.curr_activity).getSupportFragmentManager()
					.findFragmentById(R.id.map));
			fragment.getMapAsync(this);
		}
	}


	/**
	 * Stores the map, then checks fine location. Without it, only a permission prompt is shown,
	 * with no marker or camera move, so send_request falls back to get_user_location. With it, the
	 * map's own location layer is turned on. Customers get a marker at the phone's place and,
	 * unless is_emulator reports true, a 3-second move to zoom 14; other builds only get the
	 * camera move.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;
		if (!Jalderex_Lib.Android.Permission.has_permission(Manifest.permission.ACCESS_FINE_LOCATION))
			Jalderex_Lib.Android.Permission.request_permission(Manifest.permission.ACCESS_FINE_LOCATION);
		else {
			if (mMap != null) {
				LatLng user_location = get_user_location();
				mMap.setMyLocationEnabled(true);

				if (Jalderex_Service_Provider_Lib.PROJECT_TYPE == Jalderex_Service_Provider_Lib.Project_Type.Customer) {
					marker =
							mMap.addMarker(
									new MarkerOptions().position(
											user_location)
											.title("Marker"));

					if (!Jalderex_Lib.Android.is_emulator()) {
						CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(user_location, 14);
						mMap.animateCamera(cameraUpdate, 3000, null);
					}
				} else {
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(user_location, 14);
					mMap.animateCamera(cameraUpdate, 3000, null);
				}

				// With mMap now set, init_map can install the long-press listener.
				init_map();
			}
		}
	}

	/**
	 * Asks GMapV2DirectionAsyncTask for driving directions from the source to the destination. The
	 * task hands a DOM Document to the handler, which turns it into points and draws them as one
	 * 15-pixel line in the link color. The no-argument Handler binds to the calling thread's
	 * looper, so this runs from the main thread here. Any parse or drawing error is printed, and
	 * no line appears.
	 */
	protected static void route(LatLng sourcePosition, LatLng destPosition, String mode_selected) {

		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					Document doc = (Document) msg.obj;

					GMapV2Direction md = new GMapV2Direction();

					ArrayList<LatLng> directionPoint = md.getDirection(doc);
					PolylineOptions rectLine = new PolylineOptions().width(15)
							.color(Jalderex_Lib.curr_activity.getResources().getColor(R.color.link));

					for (int i = 0; i < directionPoint.size(); i++) {
						rectLine.add(directionPoint.get(i));
					}
					// Added without clearing, so repeated calls stack lines until the map is next
					// cleared.
					mMap.addPolyline(rectLine);

					md.getDurationText(doc);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		new GMapV2DirectionAsyncTask(handler, sourcePosition, destPosition, "driving").execute();
	}

	/**
	 * Never returns null: the best last-known fix is used. Any failure, including a missing
	 * permission or no fix at all (getLastKnownLocation then returns null and getLatitude throws),
	 * is reported and replaced by a fixed coordinate.
	 */
	public static LatLng get_user_location() {
		LatLng userLocation = null;
		try {
			LocationManager service = (LocationManager) Jalderex_Lib.curr_activity.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			service.getBestProvider(criteria, false);

			Location location = getLastKnownLocation(service);

			userLocation = new LatLng(location.getLatitude(), location.getLongitude());
		} catch (Exception ex) {
			ex.printStackTrace();
			Jalderex_Lib.Android.echo_stack_trace(ex);

			// fallback location
			userLocation = new LatLng(35.754228, 51.368205);
		}

		return userLocation;
	}

	/**
	 * Without coarse location permission, it returns null at once. Otherwise it walks the enabled
	 * providers and keeps the fix with the smallest accuracy radius, so a 20 m fix beats a 500 m
	 * one. Providers with no fix are skipped, and null comes back if none has one.
	 */
	private static Location getLastKnownLocation(LocationManager mLocationManager) {
		Location bestLocation = null;

		if (Jalderex_Lib.Android.Permission.has_permission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			LocationManager locationManager = (LocationManager) Jalderex_Lib.curr_activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = locationManager.getProviders(true);

			for (String provider : providers) {
				Location l = locationManager.getLastKnownLocation(provider);
				if (l == null) {
					continue;
				}
				if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
					bestLocation = l;
				}
			}
		}
		return bestLocation;
	}


	/*
	 *
	 * Internet Section
	 *
	 */

	// form variables
	public static int request_id = -1;
	/**
	 * request_id is the request shown in info mode; init_info sets it, and Proceed_Response reuses
	 * it to reopen the screen. request_type_id runs from 1 to 4 and selects tile id - 1, the
	 * matching visible fields and the request_type_(id - 1) prices.
	 */
	public static int request_type_id = 1;

	/**
	 * Handles the save reply, which is the new request's id as text. A numeric id opens a
	 * confirmation that cannot be cancelled, whose button leads on according to move_payment.
	 * Non-numeric text restores the form and shows the error with the reply. A reply of exactly -1
	 * parses but equals the no-id marker, so neither path runs and the loading image stays.
	 */
	public static class Request_Response implements Jalderex_Lib.OnTaskCompleted {
		@Override
		public void onTaskCompleted(String result) {
			// handling result
			int saved_request_id = -1;
			try {
				saved_request_id = Integer.parseInt(result.trim());
			} catch (Exception ex) {
				// a non-numeric result is no saved request: the form comes back with the reply
				Jalderex_Lib.curr_activity.findViewById(R.id.iv_request_loading).setVisibility(View.GONE);
				Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_form).setVisibility(View.VISIBLE);
				Jalderex_Lib.Android.echo(ex.getMessage() + " : " + result);
			} finally {
				// Built in finally so it is set on both paths; the click listener captures this
				// copy of the id.
				final String req_id = saved_request_id + "";

				// only a saved request, one with its id, is confirmed
				if (saved_request_id != -1) try {
					new Jalderex_Dialog.iOSDialogBuilder()
							.setTitle("\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0634\u0645\u0627 \u0628\u0627 \u0645\u0648\u0641\u0642\u064a\u062a \u062b\u0628\u062a \u06af\u0631\u062f\u064a\u062f")
							.setSubtitle("\u0634\u0645\u0627 \u0645\u064a \u062a\u0648\u0627\u0646\u064a\u062f \u0628\u0631\u0627\u064a \u0645\u0634\u0627\u0647\u062f\u0647 \u0631\u0648\u0646\u062f \u0643\u0627\u0631 \u062e\u0648\u062f \u0628\u0647 \u0642\u0633\u0645\u062a \u0633\u0641\u0627\u0631\u0634 \u0647\u0627 \u0645\u0631\u0627\u062c\u0639\u0647 \u0646\u0645\u0627\u064a\u064a\u062f")
							.setBoldPositiveLabel(true)
							.setCancelable(false)
							.setPositiveListener("\u062a\u0627\u06cc\u06cc\u062f", new Jalderex_Dialog.iOSDialogClickListener() {
								@Override
								public void onClick(Jalderex_Dialog.iOSDialog dialog) {
									dialog.dismiss();

									if (move_payment) {
										Jalderex_Lib.Android.open_activity(Activity_Dashboard.class);
										// The dashboard is opened first, then the payment page
										// with the saved id as its req_id query value.
										Jalderex_Lib.Internet.Opener.open_website("https://www.vendor.example/jalderex/lib/payment.php?&req_id=" + req_id);
									} else {
										Jalderex_Lib.Android.open_activity(Activity_History.class);
									}
								}
							})
							.build().show();
				} catch (Exception ex) {
					Jalderex_Lib.Android.echo(ex.getMessage() + " : " + result);
					Log.d("Jalderex Error", "" + ex.getMessage());
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Expects a JSON list of four address parts (street, alley, number, unit) followed by exactly
	 * NEXT_DAY_NUM_FOR_REQUEST date labels; with 7 days, for instance, 11 entries are needed. It
	 * fills date_values and np_date and prefills the address fields. The form is shown before
	 * parsing, which is why the catch hides it again.
	 */
	public static class Request_Load_Data implements Jalderex_Lib.OnTaskCompleted {
		@Override
		public void onTaskCompleted(String result) {
			// handling result
			try {
				Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_form).setVisibility(View.VISIBLE);
				Jalderex_Lib.curr_activity.findViewById(R.id.iv_request_loading).setVisibility(View.GONE);

				ArrayList<String> data = Jalderex_Lib.Json.decode(result);
				int i = 0;
				int num_date = Jalderex_Service_Provider_Lib.NEXT_DAY_NUM_FOR_REQUEST;

				date_values = new String[num_date];
				String street = data.get(i++).trim();
				String alley = data.get(i++).trim();
				String no = data.get(i++).trim();
				String unit = data.get(i++).trim();

				for (int j = 0; j < num_date; j++)
					date_values[j] = data.get(i++).trim();
				Jalderex_Wheel_Picker.init(np_date, date_values);

				EditText et_request_street = (EditText) Jalderex_Lib.curr_activity.findViewById(R.id.et_request_street);
				EditText et_request_alley = (EditText) Jalderex_Lib.curr_activity.findViewById(R.id.et_request_alley);
				EditText et_request_no = (EditText) Jalderex_Lib.curr_activity.findViewById(R.id.et_request_no);
				EditText et_request_unit = (EditText) Jalderex_Lib.curr_activity.findViewById(R.id.et_request_unit);

				et_request_street.setText(street);
				et_request_alley.setText(alley);
				et_request_no.setText(no);
				et_request_unit.setText(unit);

			} catch (Exception ex) {
				// a short or broken reply leaves no dates to choose: the form is not offered
				Jalderex_Lib.curr_activity.findViewById(R.id.ll_request_form).setVisibility(View.GONE);
				Jalderex_Lib.Android.echo(ex.getMessage() + " : " + result);
				Log.d("Jalderex Error", "" + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The reply is a discount percent or blank. The invalid text is set first and replaced only by
	 * a number, so blank and non-numeric replies both leave it showing; a reply of 15 shows the
	 * valid text followed by 15%.
	 */
	public static class Request_Check_Discount_Code_Response implements Jalderex_Lib.OnTaskCompleted {
		@Override
		public void onTaskCompleted(String result) {
			// handling result
			try {
				TextView tv_discount_code_result = (TextView) Jalderex_Lib.curr_activity.findViewById(R.id.tv_discount_code_result);
				tv_discount_code_result.setText(Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.invalid_discount_code));

				if (!result.isEmpty() && !result.trim().isEmpty())
				{
					int discount_percent = Integer.parseInt(result.trim());

					tv_discount_code_result.setText(Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.has_valid) + " " + discount_percent + "%");
				}
			} catch (Exception ex) {
				Log.d("Jalderex Error", "" + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Parses a positional list of 26 entries: cellphone, request id, status id, type id, customer
	 * uid, nickname, cellphone, date text, price, description, name, address, latitude, longitude,
	 * six counters with the worker type among them, then five 1/0 option flags. A worker type of 1
	 * shows as man and anything else as woman; a flag of 1 shows as has and anything else as has
	 * not. Any error stops at that point, keeps the fields filled so far, and is only logged.
	 */
	public static class Request_Info implements Jalderex_Lib.OnTaskCompleted {
		@Override
		public void onTaskCompleted(String result) {
			// handling result
			try {
				// Shown before parsing, so a reply that fails to parse leaves the empty info form
				// on screen.
				Jalderex_Lib.curr_activity.findViewById(R.id.ll_info_form).setVisibility(View.VISIBLE);
				Jalderex_Lib.curr_activity.findViewById(R.id.iv_request_loading).setVisibility(View.GONE);

				int i = 0;
				ArrayList<String> data = Jalderex_Lib.Json.decode(result);

				String cellphone = data.get(i++);
				int request_id = Integer.parseInt(data.get(i++));
				int request_stat_id = Integer.parseInt(data.get(i++));
				int request_type_id = Integer.parseInt(data.get(i++));
				String customer_uid = data.get(i++);
				String user_nickname = data.get(i++);
				String user_cellphone = data.get(i++);
				String date_time = data.get(i++);
				String price = data.get(i++);
				String desc = data.get(i++);
				String customer_name = data.get(i++);
				String address = data.get(i++);
				// A non-numeric coordinate throws here, and the rest of the screen stays unfilled.
				location_x = Double.parseDouble(data.get(i++));
				location_y = Double.parseDouble(data.get(i++));

				String hour_num = data.get(i++);
				String worker_num = data.get(i++);
				String worker_type = data.get(i++);
				String area_size = data.get(i++);
				String floor_num = data.get(i++);
				String floor_parking_num = data.get(i++);
				String unit_of_floor_num = data.get(i++);

				String interior_glass = data.get(i++);
				String roof_top = data.get(i++);
				String yard = data.get(i++);
				String elevator = data.get(i++);
				String lobby = data.get(i++);

				// Setup Datas
				Activity_Request.request_type_id = request_type_id;
				set_request_type();

				// The avatar file is named user- plus the customer uid and is sized to
				// USER_IMAGE_SIZE both ways.
				Jalderex_Lib.Internet.Image_Request.download_image(
						Jalderex_Lib.Config.INFO_USER_IMAGE_ADDRESS,
						"user-" + customer_uid,
						(Jalderex_Rounded_ImageView) Jalderex_Lib.curr_activity.findViewById(R.id.iv_info_user_image), false, Jalderex_Service_Provider_Lib.USER_IMAGE_SIZE, Jalderex_Service_Provider_Lib.USER_IMAGE_SIZE);

				TextView tv_proceed = (TextView) Jalderex_Lib.curr_activity.findViewById(R.id.tv_proceed);
				// The button reads as the status after the current one. Its click posts
				// REQUEST_PROCEED with the id from this reply, since the local request_id here
				// shadows the static field.
				tv_proceed.setText(Jalderex_Service_Provider_Lib.get_next_request_stat_name(request_stat_id));
				tv_proceed.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new Jalderex_Lib.Internet.Data_Request(new Proceed_Response(), Jalderex_Service_Provider_Lib.REQUEST_PROCEED, "" + Jalderex_Service_Provider_Lib.cellphone, "" + request_id).request();
					}
				});

				((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.et_request_stat)).setText(Activity_History.get_request_stat_name(request_stat_id));

				((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.et_info_nickname)).setText(user_nickname);
				((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.et_info_cellphone)).setText("0" + user_cellphone);
				((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.et_info_date_time)).setText(date_time);
				((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.et_info_price)).setText(price);
				((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.et_info_desc)).setText(desc);

				((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.et_customer_name)).setText(customer_name);
				((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.et_info_address)).setText(address);

				((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.et_info_hour_num)).setText(hour_num);
				((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.et_info_worker_num)).setText(worker_num);
				((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.et_info_worker_type)).setText(worker_type.equals("1") ?
						Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.man) :
						Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.woman));
				((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.et_info_area_size)).setText(area_size);
				((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.et_info_floor_num)).setText(floor_num);
				((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.et_info_floor_parking_num)).setText(floor_parking_num);
				((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.et_info_unit_of_floor_num)).setText(unit_of_floor_num);

				((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.et_info_has_interior_glass)).setText(interior_glass.equals("1") ?
						Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.has) :
						Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.hasnot));
				((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.et_info_has_roof_top)).setText(roof_top.equals("1") ?
						Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.has) :
						Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.hasnot));
				((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.et_info_has_yard)).setText(yard.equals("1") ?
						Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.has) :
						Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.hasnot));
				((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.et_info_has_elevator)).setText(elevator.equals("1") ?
						Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.has) :
						Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.hasnot));
				((TextView) Jalderex_Lib.curr_activity.findViewById(R.id.et_info_has_lobby)).setText(lobby.equals("1") ?
						Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.has) :
						Jalderex_Lib.curr_activity.getApplicationContext().getResources().getString(R.string.hasnot));


				// setup map
				((Activity_Request) Jalderex_Lib.curr_activity).init_map();


				// init_map above is reached through a cast because this class is static. The route
				// then runs from the phone's location, or its fallback, to the request's, and the
				// line arrives later. The marker needs mMap already set: before the first map
				// callback it is null, and the exception ends the method with only a log entry.
				LatLng user_location = get_user_location();
				route(user_location, new LatLng(location_x, location_y), "");
				marker =
						mMap.addMarker(
								new MarkerOptions().position(
										new LatLng(location_x, location_y))
										.title("Marker"));

			} catch (Exception ex) {
				Log.d("Jalderex Error", "" + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	/**
	 * A reply of exactly 1 after trimming means the status moved on. The screen is then reopened
	 * with the static request_id as its key, so init_info loads the new status. Any other reply
	 * changes nothing on screen.
	 */
	public static class Proceed_Response implements Jalderex_Lib.OnTaskCompleted {
		@Override
		public void onTaskCompleted(String result) {
			// handling result
			try {
				if (result.trim().equals("1"))
					Jalderex_Lib.Android.open_activity(Activity_Request.class, "" + request_id);
			} catch (Exception ex) {
				Jalderex_Lib.Android.echo(ex.getMessage() + " : " + result);
				Log.d("Jalderex Error", "" + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}
}
