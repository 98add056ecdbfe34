package com.proxy.browser.base.monitor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service interface: clients report activities and register one callback. Codes 1 and 2 must stay
 * the same in Stub and Proxy2.
 */
public interface ProcessMonitor extends IInterface {
    void reportActivity(String s, String s1, int i) throws RemoteException;

    void registerCallback(ProcessMonitorCallback processcallback) throws RemoteException;
    public static abstract class Stub extends Binder implements ProcessMonitor {

        public Stub() {
            // Must equal the token Proxy2 writes, including case, which differs from the
            // callback's descriptor.
            this.attachInterface(this, "com.proxy.browser.base.monitor.IprocessMonitor");
        }

        public static ProcessMonitor asInterface(IBinder ibinder) {
            if (ibinder == null) {
                return null;
            } else {
                IInterface iin = ibinder.queryLocalInterface("com.proxy.browser.base.monitor.IprocessMonitor");
                return (ProcessMonitor) (iin != null && iin instanceof ProcessMonitor ? (ProcessMonitor) iin : new Proxy2(ibinder));
            }
        }

        public boolean onTransact(int i, Parcel data, Parcel reply, int j) throws RemoteException {
            switch (i) {
                case 1: {
                    data.enforceInterface("com.proxy.browser.base.monitor.IprocessMonitor");
                    // Read order mirrors reportActivity: two strings, then the int.
                    String s = data.readString();
                    String s1 = data.readString();
                    int k = data.readInt();
                    reportActivity(s, s1, k);
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.proxy.browser.base.monitor.IprocessMonitor");
                    IBinder ibinder = data.readStrongBinder();
                    // A null binder becomes a null callback; MonitorManager sends null to detach.
                    registerCallback(ProcessMonitorCallback.Stub.asInterface(ibinder));
                    reply.writeNoException();
                    return true;
                }
                case 1598968902: {
                    reply.writeString("com.proxy.browser.base.monitor.IprocessMonitor");
                    return true;
                }
                default:
                    return super.onTransact(i, data, reply, j);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy2 implements ProcessMonitor {
            private IBinder remote;

            Proxy2(IBinder ibinder) {
                remote = ibinder;
            }

            public IBinder asBinder() {
                return remote;
            }

            /**
             * counts is the caller's number of tracked activity class names.
             */
            public void reportActivity(String packageName, String activityName, int counts)
                    throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.proxy.browser.base.monitor.IprocessMonitor");
                    parcel.writeString(packageName);
                    parcel.writeString(activityName);
                    parcel.writeInt(counts);
                    this.remote.transact(1, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void registerCallback(ProcessMonitorCallback callback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.proxy.browser.base.monitor.IprocessMonitor");
                    // Null is allowed and goes as a null binder.
                    parcel.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(2, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
