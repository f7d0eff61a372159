/*
 * A ScrollView that can report whether it has been scrolled to its end.
 */
package jalderex.com.jalderex_module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class Jalderex_ScrollView extends ScrollView {

    public Jalderex_ScrollView(Context context) {
        super(context);
    }

    public Jalderex_ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // true when the bottom of the last child is in view
    public boolean is_scroll_end() {
        View last = getChildAt(getChildCount() - 1);
        // With height 500 and scrollY 700, a last child whose bottom is 1200 gives true. With no
        // children, getChildAt(-1) returns null and the result is false.
        return last != null && last.getBottom() <= getHeight() + getScrollY();
    }
}
