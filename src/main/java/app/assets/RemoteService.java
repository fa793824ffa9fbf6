/*
 * Defines a Binder interface with one call that carries a service name, an action and a byte array
 * and returns bytes. The stub side decodes incoming transactions and hands them to the subclass's
 * sendInvoke. The proxy side writes the same arguments into a Parcel for another process.
 * asInterface chooses between the two. A static default implementation can stand in when the
 * remote side does not handle the call.
 */
package app.assets;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteService extends IInterface {
    byte[] sendInvoke(String service, String action, byte[] data) throws RemoteException;

    public static abstract class RemoteServiceStub extends Binder implements RemoteService {
        /**
         * Both sides must use the same descriptor, since the proxy writes it as the interface
         * token and the stub checks it.
         */
        private static final String DESCRIPTOR = "com.lorrarix.txz.service.IService";
        /**
         * The proxy sends this code and the stub dispatches on it, so the two must agree.
         */
        static final int TRANSACTION_sendInvoke = 1;

        public static RemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the stub lives in this process, so calls skip marshalling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof RemoteService)) {
                return new RemoteServiceProxy(obj);
            }
            return (RemoteService) iin;
        }

        public RemoteServiceStub() {
            // Registering here is what lets queryLocalInterface in asInterface find this object.
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION /*1598968902*/:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_sendInvoke /*1*/:
                    // Arguments are read in the order the proxy writes them: service, action, then
                    // the byte array.
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _result = sendInvoke(data.readString(), data.readString(), data.createByteArray());
                    // The no-exception marker must come before the result, because the proxy calls
                    // readException before reading the array.
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static boolean setDefaultImpl(RemoteService impl) {
            // The default can be set only once and never to null; later calls return false and
            // leave it unchanged.
            if (RemoteServiceProxy.defaultImpl != null || impl == null) {
                return false;
            }
            RemoteServiceProxy.defaultImpl = impl;
            return true;
        }

        public static RemoteService getDefaultImpl() {
            return RemoteServiceProxy.defaultImpl;
        }

        private static class RemoteServiceProxy implements RemoteService {
            // Fallback used when the remote transaction is not handled.
            public static RemoteService defaultImpl;
            private IBinder remote;

            RemoteServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public byte[] sendInvoke(String service, String action, byte[] data) throws RemoteException {
                byte[] _result;
                // Both parcels come from a shared pool and are recycled in the finally block on
                // every path, including the fallback return.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(RemoteServiceStub.DESCRIPTOR);
                    _data.writeString(service);
                    _data.writeString(action);
                    _data.writeByteArray(data);
                    // The reply is read when the transaction was handled or no default exists, and
                    // readException rethrows any error sent back. Only when transact returns false
                    // and a default is set do the original arguments go to the default.
                    if (this.remote.transact(TRANSACTION_sendInvoke, _data, _reply, 0) || RemoteServiceStub.getDefaultImpl() == null) {
                        _reply.readException();
                        _result = _reply.createByteArray();
                    } else {
                        _result = RemoteServiceStub.getDefaultImpl().sendInvoke(service, action, data);
                        return _result;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
