/*
 * Contract for building Grav figures: configure takes settings from an AttributeSet and Context,
 * and generate makes one Grav at a point with a Paint.
 */
package jalderex.com.jalderex_module.grav.generator.grav;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;

import jalderex.com.jalderex_module.grav.figures.Grav;

public interface GravGenerator {

    public void configure(AttributeSet attributeSet, Context context);

    public Grav generate(PointF coordinates, Paint paint);
}
