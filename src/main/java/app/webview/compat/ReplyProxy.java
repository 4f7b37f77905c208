package app.webview.compat;

/**
 * The channel back to the frame that posted a message, as the provider hands it over.
 */
public class ReplyProxy {
    public final Object providerReply;

    public ReplyProxy(Object providerReply) {
        this.providerReply = providerReply;
    }
}
