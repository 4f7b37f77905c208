package compat.drawable;

import android.graphics.drawable.Drawable;

/**
 * Implemented by a drawable that wraps another one; DrawableCompat.unwrap returns the wrapped one.
 */
public interface DrawableWrapper {
    Drawable getWrappedDrawable();
}
