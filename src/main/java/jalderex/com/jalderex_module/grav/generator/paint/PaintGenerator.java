/*
 * Contract for supplying Paint objects, with settings taken from an AttributeSet and Context.
 */
package jalderex.com.jalderex_module.grav.generator.paint;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

public interface PaintGenerator {

    public void configure(AttributeSet attributeSet, Context context);

    public Paint generate();
}
