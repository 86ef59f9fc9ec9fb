package crypto;

import app.crypto.CipherUtils;

/**
 * An expiry given as a duration ("30s", "5mi", "2hr", "1d" ...): the moment it ends, in epoch
 * milliseconds, counted from its creation.
 */
public class ExpiryTime {
    private final long value;

    public ExpiryTime(String duration) {
        value = System.currentTimeMillis() + CipherUtils.parseDuration(duration);
    }

    public long value() {
        return value;
    }
}
