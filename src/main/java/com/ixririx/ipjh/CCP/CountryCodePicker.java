package com.ixririx.ipjh.CCP;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The country calling-code picker of the phone fields: com.hbb20's CountryCodePicker under the
 * package the layouts and screens name.
 */
public class CountryCodePicker extends com.hbb20.CountryCodePicker {

    public CountryCodePicker(Context context) {
        super(context);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountryCodePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
