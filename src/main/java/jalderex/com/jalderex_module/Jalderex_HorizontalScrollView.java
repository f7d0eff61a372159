/*
 * A HorizontalScrollView subclass whose two constructors pass the context, and for layout
 * inflation the attributes, straight to the platform view.
 */
package jalderex.com.jalderex_module;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class Jalderex_HorizontalScrollView extends HorizontalScrollView {
    private float mInitialX;
    private float mInitialY;

    public Jalderex_HorizontalScrollView(Context context) {
        super(context);
    }

    public Jalderex_HorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
