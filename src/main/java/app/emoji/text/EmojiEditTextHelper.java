package app.emoji.text;

import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.core.util.Preconditions;

/**
 * Helps configuring EditText for emoji processing.
 *
 * @see EmojiTextWatcher
 */
public final class EmojiEditTextHelper {
    public final EmojiEditTextHelperBase helper;

    /**
     * The maximum number of replacements per editor.
     */
    public int maxEmojiCount = Integer.MAX_VALUE;

    /**
     * The replacement strategy for the editor.
     */
    public int emojiReplaceStrategy = 0;


    /**
     * Default constructor.
     *
     * @param editText EditText instance, cannot be {@code null}
     */
    public EmojiEditTextHelper(final EditText editText, final boolean expectInitializedEmojiCompat) {
        // Fails before any watcher or editable factory is attached to the view.
        Preconditions.checkNotNull(editText, "editText cannot be null");
        // Constructing the helper registers a text watcher on editText, so two helpers for one
        // view attach two watchers.
        helper = new EnabledEmojiEditTextHelper(editText, expectInitializedEmojiCompat);
    }

    /**
     * Wraps the KeyListener that is set to the EditText.
     *
     * @param keyListener the keylistener that is set to EditText. {@code null} is allowed.
     * @return the keyListener wrapped in an EmojiKeyListener; {@code null}, NumberKeyListener
     * instances and already wrapped listeners are returned as they are.
     */
    public KeyListener wrapKeyListener(final KeyListener keyListener) {
        return helper.wrapKeyListener(keyListener);
    }

    /**
     * @return whether emoji processing is enabled for the EditText
     */

    public boolean isEnabled() {
        return helper.isEnabled();
    }

    /**
     * Call after the inputConnection of the TextView is created.
     *
     * @param inputConnection InputConnection instance created by TextView
     * @param outAttrs        The editor information that is being modified.
     * @return {@code null} when {@code inputConnection} is {@code null}, otherwise an
     * {@link EmojiInputConnection} wrapping the inputConnection that is passed as parameter.
     */

    public InputConnection onCreateInputConnection(final InputConnection inputConnection,
                                                   final EditorInfo outAttrs) {
        // A null connection is passed through unwrapped, so callers can return the result of this
        // method directly.
        if (inputConnection == null) {
            return null;
        }
        return helper.onCreateInputConnection(inputConnection, outAttrs);
    }

    /**
     * Changes whether this helper is enabled or not. When it gets enabled, the current text is
     * processed again.
     *
     * @param enabled {@code true} to enable, {@code false} to disable
     */
    public void setEnabled(final boolean enabled) {
        helper.setEnabled(enabled);
    }

    /**
     * Default Helper implementation, see {@link EmojiTextWatcher}.
     */
    public static class EnabledEmojiEditTextHelper extends EmojiEditTextHelperBase {
        public final EditText editText;
        public final EmojiTextWatcher textWatcher;

        /**
         * useDefaultConfig becomes the watcher's requireEmojiInit flag: when true, text is
         * processed even if EmojiCompat is not configured.
         */
        public EnabledEmojiEditTextHelper(final EditText editText, final boolean useDefaultConfig) {
            this.editText = editText;
            this.textWatcher = new EmojiTextWatcher(this.editText, useDefaultConfig);
            this.editText.addTextChangedListener(textWatcher);
            // Replaces the view's editable factory, so any factory set earlier is overwritten.
            this.editText.setEditableFactory(EmojiEditableFactory.getInstance());
        }

        @Override
        public KeyListener wrapKeyListener(final KeyListener keyListener) {
            // An already wrapped listener is returned as is, so repeated wrapping never nests
            // EmojiKeyListeners.
            if (keyListener instanceof EmojiKeyListener) {
                return keyListener;
            } else if (keyListener == null) {
                return null;
            } else if (keyListener instanceof NumberKeyListener) {
                return keyListener;
            } else {
                return new EmojiKeyListener(keyListener);
            }
        }

        @Override
        public boolean isEnabled() {
            return textWatcher.isEnabled();
        }

        @Override
        public InputConnection onCreateInputConnection(final InputConnection inputConnection,
                                                final EditorInfo outAttrs) {
            // An existing EmojiInputConnection is returned unchanged, so wrapping twice never
            // nests connections.
            if (inputConnection instanceof EmojiInputConnection) {
                return inputConnection;
            } else {
                return new EmojiInputConnection(editText, inputConnection, outAttrs);
            }
        }

        @Override
        public void setEnabled(final boolean enabled) {
            textWatcher.setEnabled(enabled);
        }
    }

    /**
     * Base helper; every method fails unless overridden.
     */
    public static class EmojiEditTextHelperBase {
        /**
         * Every method here throws NullPointerException, so subclasses must override all four.
         */
        public KeyListener wrapKeyListener(final KeyListener keyListener) {
            throw null;
        }

        public boolean isEnabled() {
            throw null;
        }

        public InputConnection onCreateInputConnection(final InputConnection inputConnection,
                                                final EditorInfo editorInfo) {
            throw null;
        }

        public void setEnabled(final boolean enabled) {
            throw null;
        }
    }
}
