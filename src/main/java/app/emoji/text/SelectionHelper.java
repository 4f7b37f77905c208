package app.emoji.text;

import android.text.Selection;
import android.text.Spannable;

public final class SelectionHelper {

    /**
     * Sets the selection saved before the text was processed; a negative end keeps only the
     * cursor, a negative start sets nothing.
     */
    public static void restoreSelection(Spannable spannable, int start, int end) {
        if (start >= 0 && end >= 0) {
            Selection.setSelection(spannable, start, end);
        } else if (start >= 0) {
            Selection.setSelection(spannable, start);
        }
    }
}
