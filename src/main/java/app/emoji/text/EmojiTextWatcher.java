package app.emoji.text;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * A TextWatcher class to replaces CharSequence generated with EmojiSpans.
 * Used by EmojiEditTextHelper to keep emojis within EditText as the user types.
 *
 * @see EmojiEditTextHelper
 * @see EmojiTransformationMethod
 */
public final class EmojiTextWatcher implements TextWatcher {
    /**
     * The view to attach the {@link TextWatcher} instance.
     */
    public final EditText editText;

    /**
     * When set, text is processed even if EmojiCompat is not configured.
     */
    public final boolean requireEmojiInit;

    /**
     * A flag indicating whether the EmojiEditText displays Emoji.
     */
    public boolean enabled;

    /**
     * Lazily created init callback, registered while EmojiCompat is not loaded yet. It holds the
     * editText only through a weak reference.
     */
    public EmojiCompat.InitCallback initCallback;

    /**
     * The maximum number of replacements per editor.
     */
    public int maxEmojiCount = Integer.MAX_VALUE;

    /**
     * The replacement strategy for the editor.
     */
    public int emojiReplaceStrategy;

    /**
     * Starts enabled; useDefaultConfig is kept as requireEmojiInit.
     */
    public EmojiTextWatcher(final EditText editText, final boolean useDefaultConfig) {
        this.editText = editText;
        this.requireEmojiInit = useDefaultConfig;
        enabled = true;
    }

    @Override
    public void onTextChanged(final CharSequence charSequence, final int start,
                              final int before, final int after) {
        // Layout previews, a disabled watcher and an unconfigured EmojiCompat never trigger
        // processing.
        if (editText.isInEditMode() || shouldSkipProcessing()) {
            return;
        }

        // start, before & after are the cursor indices with respect to current input.
        // when the text is deleted, after is 0, therefore we know that that edit is a delete
        // operation.
        if (before > after) {
            return;
        }

        // if text is not spannable, ignore it
        if (!(charSequence instanceof Spannable)) {
            return;
        }


        final Spannable spannable = (Spannable) charSequence;
        // Loading and default states defer work to an init callback, a finished load processes
        // now, and a failed load is ignored.
        switch (EmojiCompat.get().getLoadState()) {
            case EmojiCompat.LOAD_STATE_LOADING:
            case EmojiCompat.LOAD_STATE_DEFAULT:
                // not loaded yet: process once initialization finishes
                EmojiCompat.get().registerInitCallback(getInitCallback());
                break;
            case EmojiCompat.LOAD_STATE_SUCCEEDED:
                // Only the inserted range is scanned: typing two characters at index 5 gives start
                // 5 and after 2, so offsets 5 to 7 are processed.
                EmojiCompat.get()
                        .process(
                                spannable,
                                start, /* cursor location */
                                start + after, /* start + new charsequence length */
                                maxEmojiCount, /* max emoji count */
                                emojiReplaceStrategy);
                break;
            default:
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                  final int after) {
        // does nothing
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // does nothing
    }

    /**
     * @return whether this class displays emojis
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Update {@link #enabled} flag.
     *
     * @param enabled whether emojis should be displayed
     */
    public void setEnabled(final boolean enabled) {
        // When the flag is unchanged, nothing is unregistered and nothing is reprocessed.
        final boolean needsToBeUpdated = this.enabled != enabled;
        if (needsToBeUpdated) {
            // A pending init callback is dropped on every toggle; the next insertion registers it
            // again if loading is still pending.
            if (initCallback != null) {
                EmojiCompat.get().unregisterInitCallback(initCallback);
            }
            this.enabled = enabled;
            if (this.enabled) {
                // Re-enabling reprocesses the whole text at once, but only when EmojiCompat is
                // loaded and the view is attached.
                updateEditText(editText, EmojiCompat.get().getLoadState());
            }
        }
    }

    /**
     * @return <code>true</code> if EditText is not enabled for emoji display
     */
    public final boolean shouldSkipProcessing() {
        // Skips when disabled, or when EmojiCompat is not configured and requireEmojiInit is
        // false.
        return !enabled || (!requireEmojiInit && !EmojiCompat.isConfigured());
    }

    /**
     * Reprocesses the text of the editText when EmojiCompat is loaded, keeping the selection.
     */
    public static void updateEditText(final EditText editText, final int emojiCompatState) {
        // A null editText also covers a weak reference that has been cleared.
        if (emojiCompatState != EmojiCompat.LOAD_STATE_SUCCEEDED || editText == null
                || !editText.isAttachedToWindow() /* don't touch editText if it is not shown yet */) {
            return;
        }
        final Editable editable = editText.getEditableText();
        // Selection is saved before processing the whole editable and restored afterwards, so the
        // cursor stays at the same offsets.
        final int selectionStart = Selection.getSelectionStart(editable);
        final int selectionEnd = Selection.getSelectionEnd(editable);
        EmojiCompat.get().process(editable);
        SelectionHelper.restoreSelection(editable, selectionStart, selectionEnd);
    }


    /**
     * Created once per watcher and reused, so repeated registrations pass the same instance.
     */
    public final EmojiCompat.InitCallback getInitCallback() {
        if (initCallback == null) {
            initCallback = new EditTextInitCallback(editText);
        }
        return initCallback;
    }

    /**
     * EmojiCompat init callback used when EmojiCompat is not loaded when text changes.
     */
    public static class EditTextInitCallback extends EmojiCompat.InitCallback {
        public final Reference<EditText> editTextRef;

        public EditTextInitCallback(final EditText editText) {
            // Weak reference so that a pending callback does not keep the view alive.
            editTextRef = new WeakReference<>(editText);
        }

        @Override
        public void onInitialized() {
            super.onInitialized();
            // SUCCEEDED is passed directly because this callback runs only after initialization.
            updateEditText(editTextRef.get(), EmojiCompat.LOAD_STATE_SUCCEEDED);
        }
    }
}
