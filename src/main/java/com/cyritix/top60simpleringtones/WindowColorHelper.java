package com.cyritix.top60simpleringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/*
* Resolves the window colour of a screen from its theme's background colour.
*/
public final class WindowColorHelper {

    public static int getWindowColor(Context context) {
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        try {
            return attributes.getColor(0, Color.WHITE);
        } finally {
            attributes.recycle();
        }
    }
}
