/*
 * Draws a filled, anti-aliased circle centred in the view and sized to its shorter side, in the
 * colour whose resource id is stored in cirlce_color.
 */
package jalderex.com.jalderex_module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import jalderex.pakino.R;

/**
 * A filled circle (a bullet); cirlce_color holds the colour's resource id. Set it, then invalidate().
 */
public class Jalderex_Circle extends View {
    public int cirlce_color = R.color.bullet;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Jalderex_Circle(Context context) {
        super(context);
    }

    public Jalderex_Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The colour is looked up on every draw, so a new id shows on the next invalidate().
        paint.setColor(getResources().getColor(cirlce_color));
        // For a 40x30 view the circle is centred at (20, 15) with radius 15.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
