package app.emoji.text;

import android.annotation.SuppressLint;
import android.text.Editable;

import androidx.emoji2.text.SpannableBuilder;

/**
 * Editable.Factory for the EditText: the Editable is an emoji2 SpannableBuilder, so the layout's
 * change watcher sees an emoji span that replaces text in place.
 */
@SuppressLint("RestrictedApi")
public final class EmojiEditableFactory extends Editable.Factory {
    public static Editable.Factory instance;

    /**
     * DynamicLayout's watcher class, or null where the framework has none.
     */
    public static Class<?> watcherClass;

    public static synchronized Editable.Factory getInstance() {
        if (instance == null) {
            try {
                watcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, EmojiEditableFactory.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                watcherClass = null;
            }
            instance = new EmojiEditableFactory();
        }
        return instance;
    }

    @Override
    public Editable newEditable(CharSequence source) {
        if (watcherClass != null) {
            return SpannableBuilder.create(watcherClass, source);
        }
        return super.newEditable(source);
    }
}
