/*
 * Gives one static entry point for Drawable operations such as theming, tinting, hotspots, alpha,
 * auto-mirroring and layout direction. Most public methods forward to one of three nested helper
 * classes, grouped by kind of operation, and each helper calls the matching Drawable method
 * directly with no version check, so callers rely on the device providing that method.
 * wrapDrawable returns its argument unchanged, and unwrap only unpacks a DrawableWrapper, so for
 * any other drawable both return the object passed in. No state is kept; every call acts on the
 * drawable given.
 */
package compat.drawable;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DrawableCompat {

    /**
     * Resolves the drawable's themed attributes against this theme; canApplyDrawableTheme reports
     * whether there are any to resolve.
     */
    public static void applyDrawableTheme(Drawable drawable, Resources.Theme theme) {
        DrawableV21Helper.applyTheme(drawable, theme);
    }

    public static boolean canApplyDrawableTheme(Drawable drawable) {
        return DrawableV21Helper.canApplyTheme(drawable);
    }

    public static void clearColorFilter(Drawable drawable) {
        drawable.clearColorFilter();
    }

    public static int getAlpha(Drawable drawable) {
        return DrawableSupportHelper.getAlpha(drawable);
    }

    public static ColorFilter getColorFilter(Drawable drawable) {
        return DrawableV21Helper.getColorFilter(drawable);
    }

    public static int getLayoutDirection(Drawable drawable) {
        return LayoutDirectionHelper.getLayoutDirection(drawable);
    }

    /**
     * Inflates with the theme passed in so themed attributes resolve during parsing; parse and
     * read failures surface as the declared IOException or XmlPullParserException.
     */
    public static void inflateDrawable(Drawable drawable, Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme) throws IOException, XmlPullParserException {
        DrawableV21Helper.inflate(drawable, resources, xmlPullParser, attributeSet, theme);
    }

    public static boolean isAutoMirrored(Drawable drawable) {
        return DrawableSupportHelper.isAutoMirrored(drawable);
    }

    /**
     * It only forwards to Drawable.jumpToCurrentState, which ends any running state-change
     * animation at once.
     */
    @Deprecated
    public static void jumpToCurrentState(Drawable drawable) {
        drawable.jumpToCurrentState();
    }

    public static void setAutoMirrored(Drawable drawable, boolean mirrored) {
        DrawableSupportHelper.setAutoMirrored(drawable, mirrored);
    }

    public static void setHotspot(Drawable drawable, float x, float y) {
        DrawableV21Helper.setHotspot(drawable, x, y);
    }

    public static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
        DrawableV21Helper.setHotspotBounds(drawable, left, top, right, bottom);
    }

    /**
     * Returns the Drawable's own result, true when the new direction changed its appearance and it
     * should be redrawn.
     */
    public static boolean setLayoutDirection(Drawable drawable, int layoutDirection) {
        return LayoutDirectionHelper.setLayoutDirection(drawable, layoutDirection);
    }

    public static void setTint(Drawable drawable, int tint) {
        DrawableV21Helper.setTint(drawable, tint);
    }

    public static void setTintList(Drawable drawable, ColorStateList tint) {
        DrawableV21Helper.setTintList(drawable, tint);
    }

    public static void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
        DrawableV21Helper.setTintMode(drawable, tintMode);
    }

    /**
     * T is inferred at the call site and both casts are unchecked, so asking for the wrong subtype
     * fails with a ClassCastException in the caller, not here.
     */
    public static <T extends Drawable> T unwrap(Drawable drawable) {
        return drawable instanceof DrawableWrapper ? (T) ((DrawableWrapper) drawable).getWrappedDrawable() : (T) drawable;
    }

    /**
     * Returns the same instance, so tint set through the tint methods here changes the drawable
     * passed in.
     */
    public static Drawable wrapDrawable(Drawable drawable) {
        return drawable;
    }

    public static class DrawableV21Helper {

        public static void applyTheme(Drawable drawable, Resources.Theme theme) {
            drawable.applyTheme(theme);
        }

        public static boolean canApplyTheme(Drawable drawable) {
            return drawable.canApplyTheme();
        }

        public static ColorFilter getColorFilter(Drawable drawable) {
            return drawable.getColorFilter();
        }

        public static void inflate(Drawable drawable, Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme) throws IOException, XmlPullParserException {
            drawable.inflate(resources, xmlPullParser, attributeSet, theme);
        }

        public static void setHotspot(Drawable drawable, float x, float y) {
            drawable.setHotspot(x, y);
        }

        public static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
            drawable.setHotspotBounds(left, top, right, bottom);
        }

        public static void setTint(Drawable drawable, int tintColor) {
            drawable.setTint(tintColor);
        }

        public static void setTintList(Drawable drawable, ColorStateList tint) {
            drawable.setTintList(tint);
        }

        public static void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
            drawable.setTintMode(tintMode);
        }
    }

    public static class LayoutDirectionHelper {

        public static int getLayoutDirection(Drawable drawable) {
            return drawable.getLayoutDirection();
        }

        public static boolean setLayoutDirection(Drawable drawable, int layoutDirection) {
            return drawable.setLayoutDirection(layoutDirection);
        }
    }

    public static class DrawableSupportHelper {

        public static int getAlpha(Drawable drawable) {
            return drawable.getAlpha();
        }

        /**
         * index must be within the container's child count.
         */
        public static Drawable getChild(DrawableContainer.DrawableContainerState drawableContainerState, int index) {
            return drawableContainerState.getChild(index);
        }

        /**
         * Returns the inner drawable that the InsetDrawable draws within its insets.
         */
        public static Drawable getInsetChild(InsetDrawable wrapper) {
            return wrapper.getDrawable();
        }

        public static boolean isAutoMirrored(Drawable drawable) {
            return drawable.isAutoMirrored();
        }

        public static void setAutoMirrored(Drawable drawable, boolean mirrored) {
            drawable.setAutoMirrored(mirrored);
        }
    }
}
