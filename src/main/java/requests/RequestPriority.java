package requests;

/**
 * Order in which queued requests are run, highest first.
 */
public enum RequestPriority {
    LOW, MEDIUM, HIGH
}
