/*
 * Text view whose constructors all switch its typeface to an icon font loaded from the app assets,
 * so icon glyphs in its text draw as symbols.
 */
package com.brinelio.weather.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class IconicTextView extends AppCompatTextView {
    public static Typeface typeface;

    public IconicTextView(Context context) {
        super(context);
        applyTypeface(context);
    }

    public IconicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context);
    }

    public IconicTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface(context);
    }

    public final void applyTypeface(Context context) {
        setTypeface(loadTypeface(context));
    }

    /**
     * Loads the font once and keeps it in the static field for every later view; synchronized so
     * concurrent first calls create just one Typeface.
     */
    public static synchronized Typeface loadTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Material-Design-Iconic-Font.ttf");
        }
        return typeface;
    }
}
