package compat.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

/**
 * Stateless static entry points. Each call goes straight to its delegate, so behaviour for a
 * missing resource id is the delegate's.
 */
@SuppressLint("RestrictedAPI")
public final class AppCompatResources {

    /**
     * Loads a {@link ColorStateList} from a resource id.
     * @param context The context.
     * @param resId   The resource id of the color state list.
     * @return The color state list.
     */
    public static ColorStateList getColorStateList(Context context, int resId) {
        return ContextCompat.getColorStateList(context, resId);
    }

    /**
     * Returns the drawable for the provided resource id.
     * @param context The context.
     * @param resId   The resource id of the drawable.
     * @return The drawable.
     */
    public static Drawable getDrawable(Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }
}
