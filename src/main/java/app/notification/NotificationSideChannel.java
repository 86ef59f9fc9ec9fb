/*
 * Defines a Binder interface for sending a notification across processes. Stub.asInterface hands
 * back the local implementation when the binder lives in the same process, and otherwise wraps the
 * binder in Proxy. Proxy flattens the arguments into a Parcel and fires a one-way transaction. The
 * receiving side must read the fields in the same order that Proxy writes them.
 */
package app.notification;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface NotificationSideChannel extends IInterface {
    /**
     * The descriptor is computed once, at class load, by turning each '$' into '.'. It is written
     * as the interface token and used for the local lookup, so both ends must agree on it.
     */
    public static final String DESCRIPTOR = "android$support$v4$app$INotificationSideChannel".replace('$', '.');

    void sendNotification(String packageName, int id, String tag, Notification notification) throws RemoteException;

    abstract class Stub extends Binder implements NotificationSideChannel
    {
        /**
         * A null binder gives null rather than a Proxy wrapped around nothing.
         */
        public static NotificationSideChannel asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface queryLocalInterface = binder.queryLocalInterface(NotificationSideChannel.DESCRIPTOR);
            if (queryLocalInterface != null && queryLocalInterface instanceof NotificationSideChannel) {
                return (NotificationSideChannel) queryLocalInterface;
            }
            return new Proxy(binder);
        }

        private static class Proxy implements NotificationSideChannel
        {
            private IBinder binder;

            Proxy(final IBinder binder) {
                super();
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            @Override
            public void sendNotification(final String packageName, final int id, final String tag, final Notification notification) throws RemoteException {
                final Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(NotificationSideChannel.DESCRIPTOR);
                    obtain.writeString(packageName);
                    obtain.writeInt(id);
                    obtain.writeString(tag);
                    ParcelableWriter.writeNullableParcelable(obtain, notification, 0);
                    // One-way transaction: no reply parcel.
                    this.binder.transact(1, obtain, null, 1);
                }
                finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws RemoteException.
                    obtain.recycle();
                }
            }
        }
    }

    abstract class ParcelableWriter
    {
        // Writes a presence flag followed by the parcelable, if any.
        private static void writeNullableParcelable(final Parcel parcel, final Parcelable parcelable, final int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }
    }
}
