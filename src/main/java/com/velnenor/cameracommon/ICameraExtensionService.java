/*
 * Binder interface with one call, updateCameraStatus, and a Stub base class that unpacks incoming
 * transactions and dispatches them to the subclass's implementation.
 */
package com.velnenor.cameracommon;

public interface ICameraExtensionService extends android.os.IInterface {

    public abstract void updateCameraStatus(android.content.ContentValues values)
            throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements
            ICameraExtensionService {

        private static final java.lang.String DESCRIPTOR = "com.velnenor.cameracommon.ICameraExtensionService";
        static final int TRANSACTION_updateCameraStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data,
                android.os.Parcel reply,
                int flags) throws android.os.RemoteException {
            // Only application transaction codes carry the interface token; system codes such as
            // INTERFACE_TRANSACTION skip this check.
            if ((code >= android.os.IBinder.FIRST_CALL_TRANSACTION) && (code <= android.os.IBinder.LAST_CALL_TRANSACTION)) {
                data.enforceInterface(DESCRIPTOR);
            }

            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            // Any code other than the single update transaction goes to Binder's default handling.
            if (TRANSACTION_updateCameraStatus != code) {
                return super.onTransact(code, data, reply, flags);
            }

            // Reads either a null marker or a parcelled ContentValues, so arg0 may be null;
            // enforceNoDataAvail then rejects parcels with extra trailing data.
            android.content.ContentValues arg0 = data.readTypedObject(android.content.ContentValues.CREATOR);
            data.enforceNoDataAvail();

            this.updateCameraStatus(arg0);
            // Writes a no-exception header so the calling proxy sees success.
            reply.writeNoException();
            return true;
        }
    }
}
