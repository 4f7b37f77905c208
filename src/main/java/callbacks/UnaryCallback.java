package callbacks;

/**
 * A callback that takes one argument and returns a result.
 */
public interface UnaryCallback<P, R> {
    R invoke(P p);
}
