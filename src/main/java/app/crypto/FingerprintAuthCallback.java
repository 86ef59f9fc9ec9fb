/*
 * Adapts fingerprint authentication results to a two-method listener. Errors, rejected fingers, a
 * missing service and a missing permission all become onFailure, and only a recognised finger
 * becomes onSuccess. The single CancellationSignal created in the constructor is shared by
 * authenticate and cancel.
 */
package app.crypto;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
    private CancellationSignal cancellationSignal;
    private final AuthListener listener;

    public interface AuthListener {
        void onFailure();

        void onSuccess();
    }

    public FingerprintAuthCallback(AuthListener listener) {
        this.cancellationSignal = new CancellationSignal();
        this.listener = listener;
    }

    public void authenticate(FingerprintManager manager) {
        // No fingerprint service on this device: reported as a failed attempt.
        if (manager == null) {
            this.listener.onFailure();
            return;
        }
        // A missing permission is reported as a failed attempt.
        try {
            // No crypto object is passed, so success only confirms an enrolled finger and unlocks
            // no key.
            manager.authenticate(null, this.cancellationSignal, 0, this, null);
        } catch (SecurityException e) {
            this.listener.onFailure();
        }
    }

    public void cancel() {
        this.cancellationSignal.cancel();
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        this.listener.onFailure();
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        // Called for each unrecognised finger while the sensor keeps listening, so onFailure can
        // fire several times in one session.
        this.listener.onFailure();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        this.listener.onSuccess();
    }
}
