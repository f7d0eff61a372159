/*
 * Contract for producing points for an area of the given width and height, with settings taken
 * from an AttributeSet and Context.
 */
package jalderex.com.jalderex_module.grav.generator.point;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;

import java.util.Vector;

public interface PointGenerator {

    public void configure(AttributeSet attributeSet, Context context);

    public Vector<PointF> generatePoints(int width, int height);
}
