package app.crypto;

import android.content.Context;

/**
 * Start-up hook of the crypto helpers, called once from the application. The helpers of this
 * package keep no state that needs the context, so there is nothing to prepare.
 */
public final class CryptoInit {
    public static final CryptoInit instance = new CryptoInit();

    private CryptoInit() {
    }

    public void init(Context context) {
    }
}
