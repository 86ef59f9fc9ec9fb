/*
 * Binder IPC interface whose Stub turns a raw IBinder into an EvraTorCallback. A binder from the
 * same process is returned as its local object, and any other binder is wrapped in a Proxy that
 * only exposes the underlying binder.
 */
package evrator;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface EvraTorCallback extends IInterface {
    public static abstract class Stub extends Binder implements EvraTorCallback {

        private static class Proxy implements EvraTorCallback {
            private IBinder remote;

            Proxy(IBinder remoteIn) { remote = remoteIn; }

            public IBinder asBinder() { return remote; }
        }

        private static final String DESCRIPTOR = "android.support.customtabs.trusted.IEvraTorCallback";

        public static EvraTorCallback asInterface(IBinder binder) {
            // A null binder gives null rather than a proxy.
            if (binder == null) return null;

            IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iinterface != null && iinterface instanceof EvraTorCallback) {
                return (EvraTorCallback) iinterface;
            }
            return new EvraTorCallback.Stub.Proxy(binder);
        }
    }
}
