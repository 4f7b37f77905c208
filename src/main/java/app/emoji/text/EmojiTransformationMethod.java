package app.emoji.text;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

/**
 * A TransformationMethod which replaces CharSequence characters with emojis. To be effective,
 * EmojiCompat must have finished loading; otherwise the CharSequence is returned as is.
 *
 * @see EmojiEditTextHelper
 */
public class EmojiTransformationMethod implements TransformationMethod {

    /**
     * The transformation method to apply on CharSequence before emojify.
     */
    public final TransformationMethod delegate;

    /**
     * Creates an instance with the TransformationMethod to be used.
     *
     * @param transformationMethod The transformation method to apply on CharSequence before
     *                             emojify. Can be {@code null}.
     */
    public EmojiTransformationMethod(final TransformationMethod transformationMethod) {
        delegate = transformationMethod;
    }

    /**
     * @return the TransformationMethod instance that is supplied as an argument to constructor.
     */
    public TransformationMethod getDelegate() {
        return delegate;
    }

    /**
     * Applies the delegate, then replaces all the emoji matches when EmojiCompat is loaded.
     */
    @Override
    public CharSequence getTransformation(final CharSequence source, final View view) {
        // Layout previews get the source untouched, and the delegate is skipped as well.
        if (view.isInEditMode()) {
            return source;
        }

        CharSequence charSequence = source;
        // The delegate runs first, so emoji processing sees its output rather than the raw source.
        if (delegate != null) {
            charSequence = delegate.getTransformation(charSequence, view);
        }
        // A null result from the delegate is returned as null and not processed.
        if (charSequence == null) {
            return null;
        }

        // Until EmojiCompat is loaded, the delegate's output is returned unprocessed.
        if (EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
            charSequence = EmojiCompat.get().process(charSequence);
        }

        return charSequence;
    }

    @Override
    public void onFocusChanged(final View view, final CharSequence sourceText, final boolean focused,
                               final int direction, final Rect previouslyFocusedRect) {
        // Focus changes are only forwarded; this class adds no focus handling of its own.
        if (delegate != null) {
            delegate.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect);
        }
    }
}
