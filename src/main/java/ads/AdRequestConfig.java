package ads;

/**
 * The "no result" type of callbacks that only report an event; one shared instance.
 */
public final class AdRequestConfig {
    public static final AdRequestConfig INSTANCE = new AdRequestConfig();

    private AdRequestConfig() {
    }
}
