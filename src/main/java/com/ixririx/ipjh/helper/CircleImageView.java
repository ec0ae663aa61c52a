package com.ixririx.ipjh.helper;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The round profile photo view of the layouts: de.hdodenhof's CircleImageView under the
 * package the layouts and screens name.
 */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
