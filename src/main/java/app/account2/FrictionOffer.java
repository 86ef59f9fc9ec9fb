package app.account2;

import com.melvero.common.event.EventManager;

/**
 * Passes member events (such as "UserSignedUp") to the event tasks waiting for them.
 */
public class FrictionOffer {
    private static final FrictionOffer instance = new FrictionOffer();

    public static FrictionOffer getInstance() {
        return instance;
    }

    public void post(String event, Object data) {
        EventManager.executeEvent(event);
    }
}
