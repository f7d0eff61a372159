/*
 * Runs a four-page swipe tutorial whose texts come from the server or from a cached reply.
 * onCreate builds the pager and the indicator circles, then sends the reply text through
 * Tutorial.onTaskCompleted by either path. That callback caches the reply, decodes eight strings
 * into static title and description fields, and notifies the adapter. Because getItemPosition
 * returns POSITION_NONE, the pages are rebuilt, and PlaceholderFragment reads the updated static
 * strings when it creates each view. onCreate assigns the static mViewPager before either path
 * starts, and the callback relies on it.
 */
package jalderex.pakino;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jalderex.com.Jalderex_Lib;
import jalderex.com.Jalderex_Service_Provider_Lib;
import jalderex.com.jalderex_module.Jalderex_Circle;

import java.util.ArrayList;

public class Activity_Tutorial extends ActionBarActivity {
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    static SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    static ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);
        Jalderex_Lib.UI.init_without_action_bar(this, getSupportActionBar());
        Jalderex_Service_Provider_Lib.init(getApplicationContext());

        ViewGroup root = (ViewGroup) Jalderex_Lib.curr_activity.findViewById(R.id.bg);
        Jalderex_Lib.UI.set_font(root);
        ((TextView)Jalderex_Lib.curr_activity.findViewById(R.id.btn_start)).setTypeface(Jalderex_Lib.UI.getFont());

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        Jalderex_Lib.Android.Permission.init_permission();
        // The adapter and pager are stored in static fields so the static Tutorial callback can
        // reach them.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.bg);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        final TextView tv_start = (TextView) Jalderex_Lib.curr_activity.findViewById(R.id.btn_start);
        tv_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start button opens the dashboard from any page; it does not wait for the
                // texts to load.
                Jalderex_Lib.Android.open_activity(Activity_Dashboard.class);
            }
        });

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Each page change recolors the four circles so only the selected index is
                // highlighted.
                set_tab_position(position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Highlights the first circle at startup, since onPageSelected is not called for the page
        // shown first.
        set_tab_position(0);

        // The saved reply is reused only when the file exists and is_file_older_than returns true
        // for CACHE_LOAD_TIME. In any other case a fresh request is sent with the project code.
        // Either way the text goes through Tutorial, so a cached read rewrites the file with the
        // same content.
        if (Jalderex_Lib.IO.is_file_exsits(Jalderex_Service_Provider_Lib.FILE_TUTORIAL) == true && Jalderex_Lib.IO.is_file_older_than(Jalderex_Service_Provider_Lib.FILE_TUTORIAL, Jalderex_Lib.Config.CACHE_LOAD_TIME) == true) {
            new Tutorial().onTaskCompleted(Jalderex_Lib.IO.read_from_file(Jalderex_Service_Provider_Lib.FILE_TUTORIAL));
        } else {
            new Jalderex_Lib.Internet.Data_Request(new Tutorial(), Jalderex_Service_Provider_Lib.REQUEST_TUTORIAL, "" + Jalderex_Service_Provider_Lib.PROJECT_CODE).request();
        }
    }

    //region Methods
    private void set_tab_position(int index) {
        // Index 0 to 3 maps to cv_tab_0 to cv_tab_3, and any other index leaves all four in the
        // inactive color. cirlce_color takes a color resource id, not a color value.
        Jalderex_Circle cv = (Jalderex_Circle) Jalderex_Lib.curr_activity.findViewById(R.id.cv_tab_0);
        cv.cirlce_color = (index == 0) ? R.color.bullet_active : R.color.bullet;

        cv = (Jalderex_Circle) Jalderex_Lib.curr_activity.findViewById(R.id.cv_tab_1);
        cv.cirlce_color = (index == 1) ? R.color.bullet_active : R.color.bullet;

        cv = (Jalderex_Circle) Jalderex_Lib.curr_activity.findViewById(R.id.cv_tab_2);
        cv.cirlce_color = (index == 2) ? R.color.bullet_active : R.color.bullet;

        cv = (Jalderex_Circle) Jalderex_Lib.curr_activity.findViewById(R.id.cv_tab_3);
        cv.cirlce_color = (index == 3) ? R.color.bullet_active : R.color.bullet;

        // Setting the field alone does not redraw the circles, so each one is invalidated to
        // repaint with its new color.
        Jalderex_Lib.curr_activity.findViewById(R.id.cv_tab_0).invalidate();
        Jalderex_Lib.curr_activity.findViewById(R.id.cv_tab_1).invalidate();
        Jalderex_Lib.curr_activity.findViewById(R.id.cv_tab_2).invalidate();
        Jalderex_Lib.curr_activity.findViewById(R.id.cv_tab_3).invalidate();
    }
    //endregion

    //region Fragment's Components
    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // attachToRoot is false because the pager adds the returned view to its container
            // itself.
            View rootView = inflater.inflate(R.layout.fragment_activity__tutorial, container, false);

            // getItem passes position + 1, so subtracting 1 gives back the zero-based page. For
            // example, the third page has position 2, section number 3 and currentView 2, and it
            // loads image TUTORIAL_IMG_NAME + "3".
            int currentView = getArguments().getInt(ARG_SECTION_NUMBER) - 1;

            TextView tv_title = (TextView) rootView.findViewById(R.id.tutorial_title);
            TextView tv_desc = (TextView) rootView.findViewById(R.id.tutorial_desc);
            ImageView img = (ImageView) rootView.findViewById(R.id.tutorial_img);

            // getCount limits pages to four, so currentView is always 0 to 3. Before any reply
            // arrives the static strings are empty, so the texts start blank.
            switch (currentView) {
                case 0:
                    tv_title.setText(title_0);
                    tv_desc.setText(desc_0);
                    Jalderex_Lib.Internet.Image_Request.download_image(Jalderex_Lib.Config.TUTORIAL_IMAGE_ADDRESS,Jalderex_Service_Provider_Lib.TUTORIAL_IMG_NAME+(currentView+1), img,false);
                    break;
                case 1:
                    tv_title.setText(title_1);
                    tv_desc.setText(desc_1);
                    Jalderex_Lib.Internet.Image_Request.download_image(Jalderex_Lib.Config.TUTORIAL_IMAGE_ADDRESS,Jalderex_Service_Provider_Lib.TUTORIAL_IMG_NAME+(currentView+1), img,false);
                    break;
                case 2:
                    tv_title.setText(title_2);
                    tv_desc.setText(desc_2);
                    Jalderex_Lib.Internet.Image_Request.download_image(Jalderex_Lib.Config.TUTORIAL_IMAGE_ADDRESS,Jalderex_Service_Provider_Lib.TUTORIAL_IMG_NAME+(currentView+1), img,false);
                    break;
                case 3:
                    tv_title.setText(title_3);
                    tv_desc.setText(desc_3);
                    Jalderex_Lib.Internet.Image_Request.download_image(Jalderex_Lib.Config.TUTORIAL_IMAGE_ADDRESS,Jalderex_Service_Provider_Lib.TUTORIAL_IMG_NAME+(currentView+1), img,false);
                    break;
            }
            return rootView;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class above).
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        @Override
        public int getItemPosition(Object object){
            // Returning POSITION_NONE for every item makes notifyDataSetChanged drop and rebuild
            // the existing pages, so text that arrives after a page was shown still appears.
            return POSITION_NONE;
        }
    }
    //endregion

    //region Callback
    private static String title_0 = "", title_1 = "", title_2 = "", title_3 = "";
    /**
     * These eight strings are shared between the callback that fills them and the fragments that
     * read them in onCreateView.
     */
    private static String desc_0 = "", desc_1 = "", desc_2 = "", desc_3 = "";
    public static class Tutorial implements Jalderex_Lib.OnTaskCompleted {
        @Override
        public void onTaskCompleted(String result) {
            try {

                // The raw reply is cached before parsing, and the catch below deletes it again if
                // decoding fails, so a broken reply is not reused on the next start.
                Jalderex_Lib.IO.write_to_file(Jalderex_Service_Provider_Lib.FILE_TUTORIAL, result);

                ArrayList<String> res = Jalderex_Lib.Json.decode(result);

                int index = 0;
                // Entries come as title/description pairs in page order and are not trimmed. With
                // only five entries, title_0, desc_0, title_1, desc_1 and title_2 are updated;
                // reading desc_2 throws, the pager is not notified, and the cache file is removed.
                title_0 = res.get(index++);
                desc_0 = res.get(index++);
                title_1 = res.get(index++);
                desc_1 = res.get(index++);
                title_2 = res.get(index++);
                desc_2 = res.get(index++);
                title_3 = res.get(index++);
                desc_3 = res.get(index++);

                // This runs only after all eight fields are set, and it triggers the page rebuild
                // described at getItemPosition.
                mViewPager.getAdapter().notifyDataSetChanged();

            } catch (Exception ex) {
                Jalderex_Lib.IO.delete_file(Jalderex_Service_Provider_Lib.FILE_TUTORIAL);
                // Shows the error message together with the raw reply text, in addition to logging
                // it.
                Jalderex_Lib.Android.echo(ex.getMessage() + " : " + result);
                Log.d("Jalderex Error", "" + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }
    //endregion
}
