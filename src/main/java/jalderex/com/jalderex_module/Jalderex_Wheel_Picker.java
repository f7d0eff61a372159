package jalderex.com.jalderex_module;

import android.widget.NumberPicker;

public class Jalderex_Wheel_Picker {

    // shows the values in the picker; its value is the index of the chosen one
    public static void init(NumberPicker np, String[] values) {
        np.setDisplayedValues(null);
        np.setMinValue(0);
        np.setMaxValue(values.length - 1);
        np.setDisplayedValues(values);
    }
}
