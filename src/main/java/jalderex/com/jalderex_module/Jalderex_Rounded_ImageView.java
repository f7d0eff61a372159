/*
 * Clips the canvas to a circle centred in the view before the ImageView draws, so the image shows
 * only inside that circle.
 */
package jalderex.com.jalderex_module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn inside a circle; the drawable it is given stays as it is.
 */
public class Jalderex_Rounded_ImageView extends ImageView {
    /**
     * Reused across draws; reset clears the previous circle, which matters once the view's size
     * changes.
     */
    private final Path clip = new Path();

    public Jalderex_Rounded_ImageView(Context context) {
        super(context);
    }

    public Jalderex_Rounded_ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        // For a 100x60 view the clip circle is centred at (50, 30) with radius 30.
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // The clip must be set before super.onDraw, because the image is painted during that call.
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
