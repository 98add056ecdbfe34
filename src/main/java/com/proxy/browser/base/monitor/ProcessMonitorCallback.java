package com.proxy.browser.base.monitor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface a bound ProcessMonitor uses to call back into a client process. Codes 1 to 4 follow
 * the method order and must match in onTransact and Proxy2.
 */
public interface ProcessMonitorCallback extends IInterface {

    void onBackground() throws RemoteException;

    void onForeground() throws RemoteException;

    void onIdle() throws RemoteException;

    boolean isMonitored(String activityName) throws RemoteException;

    public static abstract class Stub extends Binder implements ProcessMonitorCallback {

        public Stub() {
            // The descriptor must match the token Proxy2 writes, or enforceInterface rejects the
            // call.
            this.attachInterface(this, "com.proxy.browser.base.monitor.IProcessMonitorCallback");
        }

        public static ProcessMonitorCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                // In the same process the Stub itself is returned and nothing is parceled;
                // otherwise a Proxy2 wraps the binder.
                IInterface iin = binder.queryLocalInterface("com.proxy.browser.base.monitor.IProcessMonitorCallback");
                return (ProcessMonitorCallback) (iin != null && iin instanceof ProcessMonitorCallback ? (ProcessMonitorCallback) iin : new Stub.Proxy2(binder));
            }
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            switch (i) {
                case 1:
                    // Each case checks the token first, so the parcel layout is token, then
                    // arguments, as Proxy2 writes it.
                    parcel.enforceInterface("com.proxy.browser.base.monitor.IProcessMonitorCallback");
                    onBackground();
                    parcel2.writeNoException();
                    return true;
                case 2:
                    parcel.enforceInterface("com.proxy.browser.base.monitor.IProcessMonitorCallback");
                    onForeground();
                    parcel2.writeNoException();
                    return true;
                case 3:
                    parcel.enforceInterface("com.proxy.browser.base.monitor.IProcessMonitorCallback");
                    onIdle();
                    parcel2.writeNoException();
                    return true;
                case 4:
                    parcel.enforceInterface("com.proxy.browser.base.monitor.IProcessMonitorCallback");
                    boolean result = isMonitored(parcel.readString());
                    parcel2.writeNoException();
                    // The boolean travels as int 1 or 0; Proxy2 reads any non-zero value as true.
                    parcel2.writeInt(result ? 1 : 0);
                    return true;
                // Descriptor query: answered with the descriptor alone, no exception header.
                case 1598968902:
                    parcel2.writeString("com.proxy.browser.base.monitor.IProcessMonitorCallback");
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        public IBinder asBinder() {
            return this;
        }


        private static class Proxy2 implements ProcessMonitorCallback {
            private IBinder remote;

            Proxy2(IBinder ibinder) {
                remote = ibinder;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void onBackground() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();

                try {
                    parcel.writeInterfaceToken("com.proxy.browser.base.monitor.IProcessMonitorCallback");
                    // Flags 0 make the call blocking until the remote side returns.
                    remote.transact(1, parcel, parcel1, 0);
                    // Rethrows an exception the remote side wrote in place of writeNoException.
                    parcel1.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void onForeground() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();

                try {
                    parcel.writeInterfaceToken("com.proxy.browser.base.monitor.IProcessMonitorCallback");
                    remote.transact(2, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void onIdle() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();

                try {
                    parcel.writeInterfaceToken("com.proxy.browser.base.monitor.IProcessMonitorCallback");
                    remote.transact(3, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public boolean isMonitored(String s) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();

                boolean result;
                try {
                    parcel.writeInterfaceToken("com.proxy.browser.base.monitor.IProcessMonitorCallback");
                    parcel.writeString(s);
                    remote.transact(4, parcel, parcel1, 0);
                    parcel1.readException();
                    // Read after readException, in the order the Stub wrote the reply.
                    result = 0 != parcel1.readInt();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }

                return result;
            }
        }
    }
}
