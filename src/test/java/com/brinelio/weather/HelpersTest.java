/*
 * Checks helper classes that sit outside the screens: the emoji helpers for EditText, the WebView
 * compatibility wrapper, DrawableCompat with AppCompatResources, and the shared icon font of
 * IconicTextView. The emoji tests first install an EmojiCompat instance built in memory by
 * loadEmojiCompat. They then type or transform text in an EditText attached to a real activity and
 * count EmojiSpans. The WebView tests work through the provider object that WebViewCompat creates.
 * One of them swaps the static feature list and puts it back afterwards, because other tests read
 * it.
 */
package com.brinelio.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiSpan;
import androidx.emoji2.text.MetadataRepo;
import androidx.emoji2.text.flatbuffer.FlatBufferBuilder;
import androidx.emoji2.text.flatbuffer.MetadataItem;
import androidx.emoji2.text.flatbuffer.MetadataList;

import com.brinelio.weather.helpers.IconicTextView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.emoji.text.EmojiEditTextHelper;
import app.emoji.text.EmojiTransformationMethod;
import app.webview.compat.WebMessagePayload;
import app.webview.compat.WebViewCompat;
import app.webview.compat.WebViewFeatureUtil;
import compat.drawable.DrawableCompat;
import compat.drawable.DrawableWrapper;
import compat.resources.AppCompatResources;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class HelpersTest extends AppTestBase {
    /**
     * The text the emoji tests type and expect to turn into one EmojiSpan.
     */
    static final String EMOJI = "\uD83D\uDE00";

    /**
     * No emoji font with EmojiCompat metadata is served here: this builds an OpenType file whose
     * only table is 'meta', holding EmojiCompat's metadata for U+1F600.
     */
    static void loadEmojiCompat() throws Exception {
        // The FlatBuffer holds a MetadataList with a single MetadataItem for that code point. Its
        // bytes become the payload of the font's one table.
        FlatBufferBuilder b = new FlatBufferBuilder();
        int cps = MetadataItem.createCodepointsVector(b, new int[] {0x1F600});
        int item = MetadataItem.createMetadataItem(b, 1, true, (short) 0, (short) 0, (short) 136, (short) 128, cps);
        MetadataList.finishMetadataListBuffer(b, MetadataList.createMetadataList(b, 1, MetadataList.createListVector(b, new int[] {item}), 0));
        byte[] metadata = b.sizedByteArray();
        // The 56 bytes ahead of the payload are a 12-byte table directory header, one 16-byte
        // table record and a 28-byte meta header with one data map. So the table starts at byte 28
        // and the metadata at byte 56.
        ByteBuffer font = ByteBuffer.allocate(56 + metadata.length);
        // Directory header: the version, a table count of one, and zeroed search fields.
        font.putInt(0x00010000).putShort((short) 1).putShort((short) 0).putInt(0);
        // The single table record: a checksum of 0, the table at offset 28, and a length covering
        // its 28-byte header plus the payload.
        font.putInt(0x6D657461).putInt(0).putInt(28).putInt(28 + metadata.length);
        // meta header: version 1, flags and reserved fields of 0, and one data map.
        font.putInt(1).putInt(0).putInt(0).putInt(1);
        // The data map points 28 bytes into the table, just past its header, for metadata.length
        // bytes.
        font.putInt(0x456D6A69).putInt(28).putInt(metadata.length);
        // flip() sets the limit to the bytes written and the position back to 0, so MetadataRepo
        // reads from the start.
        font.put(metadata).flip();
        MetadataRepo repo = MetadataRepo.create(Typeface.DEFAULT, font);
        // The loader hands over the prepared repo directly, and the assert right after shows that
        // loading finished within init. setReplaceAll makes EmojiCompat add spans even for emoji
        // the system font could draw.
        EmojiCompat.init(new EmojiCompat.Config(callback -> callback.onLoaded(repo)) {}.setReplaceAll(true));
        assertEquals(EmojiCompat.LOAD_STATE_SUCCEEDED, EmojiCompat.get().getLoadState());
    }

    /**
     * The text must be Spanned; a plain String would fail the cast.
     */
    static int emojiSpans(CharSequence text) {
        return ((Spanned) text).getSpans(0, text.length(), EmojiSpan.class).length;
    }

    /**
     * The activity is fully set up and holds the EditText as its content, so the view is attached
     * as it would be on screen.
     */
    static EditText shownEditText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText editText = new EditText(activity);
        activity.setContentView(editText);
        return editText;
    }

    @Test
    public void typedEmojiBecomesSpanAndIsDeletedWhole() throws Exception {
        loadEmojiCompat();
        EditText editText = shownEditText();
        EmojiEditTextHelper helper = new EmojiEditTextHelper(editText, false);
        // The wrapped listener is what lets DEL remove the whole emoji below, so it is installed
        // before typing.
        editText.setKeyListener(helper.wrapKeyListener(editText.getKeyListener()));

        // The helper processes the appended text, so the emoji already carries its span.
        editText.getText().append("a ").append(EMOJI);
        assertEquals(1, emojiSpans(editText.getText()));

        editText.setSelection(editText.length());
        // DEL with the cursor after the emoji removes all of its chars at once, leaving "a ".
        editText.getKeyListener().onKeyDown(editText, editText.getText(), KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("a ", editText.getText().toString());

        editText.getText().append(EMOJI);
        editText.setSelection(editText.length());
        InputConnection connection = helper.onCreateInputConnection(new BaseInputConnection(editText, true), new EditorInfo());
        // Asking to delete one char before the cursor still removes the whole emoji through the
        // wrapped connection.
        assertTrue(connection.deleteSurroundingText(1, 0));
        assertEquals("a ", editText.getText().toString());
    }

    @Test
    public void helperWrapsOnceAndLeavesNumbersAndNullAlone() {
        EditText editText = shownEditText();
        EmojiEditTextHelper helper = new EmojiEditTextHelper(editText, false);
        KeyListener wrapped = helper.wrapKeyListener(editText.getKeyListener());
        // Wrapping is idempotent: an already wrapped listener comes back unchanged.
        assertSame(wrapped, helper.wrapKeyListener(wrapped));
        DigitsKeyListener digits = DigitsKeyListener.getInstance("0123");
        // A digits-only listener is returned as it is.
        assertSame(digits, helper.wrapKeyListener(digits));
        assertNull(helper.wrapKeyListener(null));

        InputConnection connection = helper.onCreateInputConnection(new BaseInputConnection(editText, true), new EditorInfo());
        // Input connections follow the same rules: a wrapped one is not wrapped again, and null
        // passes through.
        assertSame(connection, helper.onCreateInputConnection(connection, new EditorInfo()));
        assertNull(helper.onCreateInputConnection(null, new EditorInfo()));
        assertThrows(NullPointerException.class, () -> new EmojiEditTextHelper(null, false));
    }

    @Test
    public void disabledHelperSkipsEmojiAndReenablingProcessesTheText() throws Exception {
        loadEmojiCompat();
        EditText editText = shownEditText();
        EmojiEditTextHelper helper = new EmojiEditTextHelper(editText, false);
        // While the helper is disabled, appended emoji get no span.
        helper.setEnabled(false);
        assertFalse(helper.isEnabled());
        editText.getText().append(EMOJI);
        assertEquals(0, emojiSpans(editText.getText()));

        // Re-enabling reprocesses the text already in the field, so the earlier emoji gains its
        // span without new typing.
        helper.setEnabled(true);
        assertEquals(1, emojiSpans(editText.getText()));
    }

    @Test
    public void transformationAppliesDelegateThenEmoji() throws Exception {
        loadEmojiCompat();
        EditText editText = shownEditText();
        // The single-line method runs first and turns the newline into a space. Emoji processing
        // then adds the span to its output.
        CharSequence shown = new EmojiTransformationMethod(SingleLineTransformationMethod.getInstance()).getTransformation("a\n" + EMOJI, editText);
        assertEquals("a " + EMOJI, shown.toString());
        assertEquals(1, emojiSpans(shown));
    }

    @Test
    public void webViewCallsGoToTheProvider() throws Exception {
        WebView webView = new WebView(Robolectric.buildActivity(Activity.class).setup().get());
        // Feature names are checked against the provider's list; an unknown name reports false
        // rather than an error.
        assertTrue(WebViewFeatureUtil.isFeatureSupported("WEB_MESSAGE_LISTENER"));
        assertFalse(WebViewFeatureUtil.isFeatureSupported("NO_SUCH_FEATURE"));

        List<String> heard = new ArrayList<>();
        WebViewCompat.addWebMessageListener(webView, "app", Set.of("https://example.com"),
                (view, payload, origin, isMainFrame, reply) -> heard.add(payload.getStringValue() + " from " + origin));
        SupportLibReflectionUtil.Provider provider = (SupportLibReflectionUtil.Provider) WebViewCompat.createProvider(webView);
        // The page URI carries a path, yet the listener receives only the scheme and host as the
        // origin.
        provider.postMessage("app", "hi", Uri.parse("https://example.com/page"), true);
        // This origin is outside the allowed set, so the message never reaches heard.
        provider.postMessage("app", "evil", Uri.parse("https://other.example/page"), true);
        assertEquals(List.of("hi from https://example.com"), heard);

        WebViewCompat.removeWebMessageListener(webView, "app");
        // After removal no listener named "app" exists, and postMessage reports false.
        assertFalse(provider.postMessage("app", "late", Uri.parse("https://example.com/"), true));

        WebViewCompat.setWebViewFlag(webView, true);
        assertTrue(provider.webViewFlag);
        assertFalse(WebViewCompat.isMultiProcessEnabled());

        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        // getWebViewPackageInfo returns the package that ShadowWebView reports as current.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        assertEquals("com.android.webview", WebViewCompat.getWebViewPackageInfo().packageName);
    }

    @Test
    public void unsupportedFeaturesThrowAndPayloadsCheckTheirType() {
        WebView webView = new WebView(Robolectric.buildActivity(Activity.class).setup().get());
        // features is static and shared by every test, so the finally block restores the full list
        // even if an assert fails.
        String[] all = SupportLibReflectionUtil.features;
        // With only MULTI_PROCESS listed, both calls below lack their feature and throw
        // UnsupportedOperationException.
        SupportLibReflectionUtil.features = new String[] {"MULTI_PROCESS"};
        try {
            assertThrows(UnsupportedOperationException.class, () -> WebViewCompat.setWebViewFlag(webView, true));
            assertThrows(UnsupportedOperationException.class, () -> WebViewCompat.removeWebMessageListener(webView, "app"));
        } finally {
            SupportLibReflectionUtil.features = all;
        }

        assertEquals("text", new WebMessagePayload("text", null).getStringValue());
        WebMessagePayload bytes = new WebMessagePayload(new byte[] {1, 2}, null);
        assertEquals(2, bytes.bytesValue.length);
        // Reading a byte payload as a string throws IllegalStateException with exactly this
        // message.
        IllegalStateException wrong = assertThrows(IllegalStateException.class, bytes::getStringValue);
        assertEquals("Wrong data accessor type detected. ArrayBuffer expected, but got String", wrong.getMessage());
        // A null byte array is refused at construction.
        assertThrows(NullPointerException.class, () -> new WebMessagePayload((byte[]) null, null));
    }

    @Test
    public void drawableCompatWorksOnDrawablesLoadedById() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Drawable icon = AppCompatResources.getDrawable(activity, R.drawable.ic_wind);
        ColorStateList textColors = AppCompatResources.getColorStateList(activity, android.R.color.primary_text_dark);
        assertNotNull(icon);
        assertTrue(textColors.isStateful());

        // The loaded icon starts stateless; a stateful tint list makes it stateful.
        assertFalse(icon.isStateful());
        DrawableCompat.setTintList(icon, textColors);
        assertTrue(icon.isStateful());
        DrawableCompat.setAutoMirrored(icon, true);
        assertTrue(DrawableCompat.isAutoMirrored(icon));
        DrawableCompat.setLayoutDirection(icon, View.LAYOUT_DIRECTION_RTL);
        assertEquals(View.LAYOUT_DIRECTION_RTL, DrawableCompat.getLayoutDirection(icon));
        icon.setAlpha(100);
        assertEquals(100, DrawableCompat.getAlpha(icon));

        RippleDrawable ripple = new RippleDrawable(textColors, null, null);
        // The ripple keeps the given left, top, right and bottom exactly, as getHotspotBounds
        // reads them back.
        DrawableCompat.setHotspotBounds(ripple, 1, 2, 30, 40);
        Rect hotspot = new Rect();
        ripple.getHotspotBounds(hotspot);
        assertEquals(new Rect(1, 2, 30, 40), hotspot);

        // A minimal DrawableWrapper: an InsetDrawable with no inset whose getWrappedDrawable
        // returns the inner drawable.
        class Wrapping extends InsetDrawable implements DrawableWrapper {
            Wrapping(Drawable drawable) {
                super(drawable, 0);
            }

            @Override
            public Drawable getWrappedDrawable() {
                return getDrawable();
            }
        }
        // unwrap follows the wrapper to the inner icon, and a drawable that is not a wrapper comes
        // back as itself.
        assertSame(icon, DrawableCompat.unwrap(new Wrapping(icon)));
        assertSame(icon, DrawableCompat.unwrap(icon));
    }

    @Test
    public void iconicTextViewsShareTheAssetFont() {
        // startApp shows the real screen, so the settings and back views are inflated from the
        // layout.
        MainActivity activity = startApp();
        IconicTextView settings = activity.findViewById(R.id.settings);
        IconicTextView back = activity.findViewById(R.id.back);
        // typeface is static, so every IconicTextView shown shares one instance.
        assertNotNull(IconicTextView.typeface);
        assertSame(IconicTextView.typeface, settings.getTypeface());
        assertSame(settings.getTypeface(), back.getTypeface());
        assertEquals("Settings", settings.getText().toString());
    }
}
