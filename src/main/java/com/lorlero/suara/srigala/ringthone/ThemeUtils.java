package com.lorlero.suara.srigala.ringthone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

public class ThemeUtils {

    /** The colour the context's theme gives the attribute, 0 when it has none. */
    public static int getAttributeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The resource id (e.g. a style) the context's theme gives the attribute, 0 when it has none. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /** The style's android:textColorPrimary, 0 when it has none. */
    public static int getStyleColor(Context context, int styleResId) {
        TypedArray values = context.obtainStyledAttributes(styleResId, new int[] {android.R.attr.textColorPrimary});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** Black on light colours, white on dark ones. */
    public static int getContrastColor(int color) {
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }

    /** An even mix of the two colours, channel by channel. */
    public static int blendColors(int color1, int color2) {
        return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2,
                (Color.red(color1) + Color.red(color2)) / 2,
                (Color.green(color1) + Color.green(color2)) / 2,
                (Color.blue(color1) + Color.blue(color2)) / 2);
    }
}
