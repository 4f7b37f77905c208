package app.webview.compat;

/**
 * A port of a message channel that a WebMessagePayload can carry to the page.
 */
public abstract class WebMessagePort {
}
