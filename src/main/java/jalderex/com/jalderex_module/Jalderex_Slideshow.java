/*
 * Runs an endlessly looping image slideshow on the current activity. init binds an adapter that
 * reports Integer.MAX_VALUE pages but maps each position onto three images, colours the title,
 * lights the first of three bullets, and starts a main-thread timer that advances the pager one
 * page per tick. Each page selection moves the bullet highlight and calls stopUpdates on the
 * timer. The pager and timer are static and shared, so a later init stops the earlier timer before
 * it replaces it.
 */
package jalderex.com.jalderex_module;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jalderex.com.Jalderex_Lib;
import jalderex.com.Jalderex_Service_Provider_Lib;
import jalderex.pakino.R;

public class Jalderex_Slideshow {

    /**
     * Equals the number of bullets; a page lights bullet position % 3, so page 7 lights bullet 1.
     */
    private static final int SLIDESHOW_MAX = 3;

    private static Jalderex_Slideshow_ViewPager viewPager;
    private static UIUpdater mUIUpdater;

    public static void init() {

        viewPager =
                (Jalderex_Slideshow_ViewPager) Jalderex_Lib.curr_activity.findViewById(R.id.vp_slideshow);

        // Viewpager Adapter
        ImageAdapter slideshow_adapter = new ImageAdapter(Jalderex_Lib.curr_activity.getApplicationContext());
        viewPager.setAdapter(slideshow_adapter);
        // The pager opens on page 0, so bullet 0 is lit before any page-change event arrives.
        set_slideshow_bullet(0);

        // change slideshow title and background details
        TextView dashboard_title = (TextView) Jalderex_Lib.curr_activity.findViewById(R.id.slideshow_title);
        // Color.parseColor throws IllegalArgumentException if the configured colour string cannot
        // be parsed.
        dashboard_title.setBackgroundColor(Color.parseColor(Jalderex_Service_Provider_Lib.menu_h_bg_color));
        dashboard_title.setText(Jalderex_Service_Provider_Lib.slideshow_title);

        // stop auto change and update bullets when the page changes
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // When the timer itself calls setCurrentItem, its tick is already running and not
                // yet re-posted, so this removal finds nothing and the timer keeps going; a swipe
                // between ticks removes the queued tick and stops auto-advance until init runs
                // again.
                if (mUIUpdater != null)
                    mUIUpdater.stopUpdates();
                set_slideshow_bullet(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // the updater of an earlier pager stops first
        if (mUIUpdater != null)
            mUIUpdater.stopUpdates();
        // On Activity Create, Run That...
        mUIUpdater = new UIUpdater(new Runnable() {
            @Override
            public void run() {
                // The exception is caught here, so the enclosing tick still re-posts itself and
                // the timer survives one failed advance.
                try {
                    if (viewPager != null)
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // The first tick runs synchronously, so the pager moves from page 0 to page 1 during init
        // rather than after the first interval.
        mUIUpdater.startUpdates();
    }

    /**
     * Does nothing when bullet 0 is absent from the layout; when it is present, bullets 1 and 2
     * are expected to exist as well, because they are cast and written without a check.
     */
    private static void set_slideshow_bullet(int position) {
        if (Jalderex_Lib.curr_activity.findViewById(R.id.cv_slideshow_tab_0) != null) {

            // These are colour resource ids, not ARGB values; only the bullet picked by the modulo
            // receives the active id.
            int tab_0_id = R.color.bullet;
            int tab_1_id = R.color.bullet;
            int tab_2_id = R.color.bullet;
            int active_tab_id = R.color.bullet_active;

            if (position % SLIDESHOW_MAX == 0)
                tab_0_id = active_tab_id;
            if (position % SLIDESHOW_MAX == 1)
                tab_1_id = active_tab_id;
            if (position % SLIDESHOW_MAX == 2)
                tab_2_id = active_tab_id;

            ((Jalderex_Circle) Jalderex_Lib.curr_activity.findViewById(R.id.cv_slideshow_tab_0)).cirlce_color = tab_0_id;
            ((Jalderex_Circle) Jalderex_Lib.curr_activity.findViewById(R.id.cv_slideshow_tab_1)).cirlce_color = tab_1_id;
            ((Jalderex_Circle) Jalderex_Lib.curr_activity.findViewById(R.id.cv_slideshow_tab_2)).cirlce_color = tab_2_id;

            // Assigning the field does not schedule a redraw by itself, so each circle is
            // invalidated to be drawn again.
            Jalderex_Lib.curr_activity.findViewById(R.id.cv_slideshow_tab_0).invalidate();
            Jalderex_Lib.curr_activity.findViewById(R.id.cv_slideshow_tab_1).invalidate();
            Jalderex_Lib.curr_activity.findViewById(R.id.cv_slideshow_tab_2).invalidate();
        }
    }

    public static class ImageAdapter extends PagerAdapter {

        private int[] GalImages = new int[]{
                R.drawable.loading,
                R.drawable.loading,
                R.drawable.loading
        };

        Context context;

        ImageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // An effectively unbounded count lets the user and the timer keep moving forward; the
            // real item count is used only for the modulo.
            return Integer.MAX_VALUE;
        }

        public int getRealCount() {
            return GalImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // For example, position 4 gives 4 % 3 = 1, so the page shows GalImages[1] and requests
            // the file named slideshow_1-1.
            int virtualPosition = position % getRealCount();
            return instantiateVirtualItem(container, virtualPosition);
        }

        public Object instantiateVirtualItem(ViewGroup container, final int position) {
            Jalderex_Lib.Android.dp_to_px(50, context);
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageResource(GalImages[position]);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(params);

            String filename_no_ext = "slideshow_" + position + "-1";

            // load slideshow image into the view
            Jalderex_Lib.Internet.Image_Request.download_image(Jalderex_Lib.Config.SLIDESHOW_IMAGE_ADDRESS, filename_no_ext, imageView, false);

            // Click Listener - adapter on image click
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(">>>>>>>>>>>>>>>>>>>>>>>>>", "POS:" + position);
                }
            });

            // The returned view is also the page's key object, which isViewFromObject matches by
            // identity.
            container.addView(imageView, 0);

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            int virtualPosition = position % getRealCount();

            destroyVirtualItem(container, virtualPosition, object);
        }

        public void destroyVirtualItem(ViewGroup container, int position, Object object) {
            // Removal is done by the object, so the position passed in has no effect on which view
            // goes.
            container.removeView((ImageView) object);
        }
    }

    /**
     * Repeats a runnable on the main looper every UPDATE_INTERVAL milliseconds, 5000 unless the
     * second constructor sets another value.
     */
    public static class UIUpdater {
        private Handler mHandler = new Handler(Looper.getMainLooper());
        private int UPDATE_INTERVAL = 5 * 1000;
        private Runnable mStatusChecker;

        public UIUpdater(final Runnable uiUpdater) {
            init(uiUpdater);
        }

        public UIUpdater(final Runnable uiUpdater, int update_interval) {
            UPDATE_INTERVAL = update_interval;
            init(uiUpdater);
        }

        private void init(final Runnable uiUpdater) {
            // This only makes the tick; startUpdates runs the first one and schedules the next.
            mStatusChecker = new Runnable() {
                @Override
                public void run() {
                    if (uiUpdater != null)
                        uiUpdater.run();
                    if (mHandler != null)
                        mHandler.postDelayed(this, UPDATE_INTERVAL);
                }
            };
        }

        /**
         * The first tick runs on the calling thread, and every later tick runs on the main looper;
         * calling this twice starts two chains of the same runnable.
         */
        public synchronized void startUpdates() {
            if (mStatusChecker != null)
                mStatusChecker.run();
        }

        /**
         * removeCallbacks drops every pending post of this runnable, so it also ends duplicate
         * chains; a tick that is currently running still re-posts once.
         */
        public synchronized void stopUpdates() {
            if (mHandler != null)
                mHandler.removeCallbacks(mStatusChecker);
        }
    }

    /**
     * A separate delay-based auto-advancer: start clears any pending run and posts one run after
     * time milliseconds, and each run re-arms itself through start while started is true. It finds
     * the pager again on every run, and its Handler binds to the looper of the thread that creates
     * it.
     */
    public static class Slideshow_Auto_Change {

        private boolean started = false;
        private int time = 5000;
        private Handler handler = new Handler();
        private Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // get viewpager
                    Jalderex_Slideshow_ViewPager viewPager =
                            (Jalderex_Slideshow_ViewPager) Jalderex_Lib.curr_activity.findViewById(R.id.vp_slideshow);
                    if (viewPager != null)
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // set again
                if (started) start();
            }
        };

        public void stop() {
            started = false;
            handler.removeCallbacks(runnable);
        }

        public void start() {
            stop();
            started = true;
            handler.postDelayed(runnable, time);
        }

    }

    /**
     * While disable is true, both touch hooks return false, so swipes pass through to other views,
     * but setCurrentItem still changes pages.
     */
    public static class Jalderex_Slideshow_ViewPager extends ViewPager {

        private Boolean disable = false;
        private float initialX;
        private float initialY;

        public Jalderex_Slideshow_ViewPager(Context context) {
            super(context);
        }

        public Jalderex_Slideshow_ViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (disable)
                return false;
            return super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (disable)
                return false;
            return super.onTouchEvent(event);
        }

        /**
         * A null argument would make the next touch event fail when the boxed flag is unboxed in
         * the if.
         */
        public void disableScroll(Boolean disable) {
            this.disable = disable;
        }
    }

}
