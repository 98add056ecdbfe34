/*
 * Binder interface through which a client process reports started activities and registers one
 * ProcessMonitorCallback with a service. Stub is the receiving side: asInterface returns the local
 * object when the binder lives in the same process, and otherwise wraps it in Proxy. Proxy writes
 * the interface token and arguments into a Parcel and transacts synchronously. Stub.onTransact
 * checks the token, reads the arguments in the same order and calls the implementation, then
 * writes a no-exception header that Proxy checks with readException.
 */
package com.proxy.browser.base.monitor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service interface: clients report activities and register one callback. Codes 1 and 2 must stay
 * the same in Stub and Proxy.
 */
public interface ProcessMonitor extends IInterface {
    /**
     * Sent as two strings and then an int, in this order.
     */
    void reportActivity(String processName, String activityName, int activityCount) throws RemoteException;

    /**
     * The callback travels as its binder, or as null to clear it.
     */
    void registerCallback(ProcessMonitorCallback callback) throws RemoteException;
    public static abstract class Stub extends Binder implements ProcessMonitor {

        public Stub() {
            // Must equal the token Proxy writes, including case, which differs from the
            // callback's descriptor.
            this.attachInterface(this, "com.proxy.browser.base.monitor.IprocessMonitor");
        }

        /**
         * A null binder gives null; a binder from this process yields the Stub itself so calls
         * stay direct, and any other binder yields a new Proxy.
         */
        public static ProcessMonitor asInterface(IBinder ibinder) {
            if (ibinder == null) {
                return null;
            } else {
                IInterface iin = ibinder.queryLocalInterface("com.proxy.browser.base.monitor.IprocessMonitor");
                return iin != null && iin instanceof ProcessMonitor ? (ProcessMonitor) iin : new Proxy(ibinder);
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1: {
                    // Rejects the call when the token Proxy wrote does not match this descriptor.
                    data.enforceInterface("com.proxy.browser.base.monitor.IprocessMonitor");
                    // Read in exactly the order Proxy writes them: process name, activity name,
                    // count.
                    String processName = data.readString();
                    String activityName = data.readString();
                    int activityCount = data.readInt();
                    reportActivity(processName, activityName, activityCount);
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.proxy.browser.base.monitor.IprocessMonitor");
                    IBinder ibinder = data.readStrongBinder();
                    // A null binder becomes a null callback through asInterface, which is how
                    // unregisterCallback's null arrives.
                    registerCallback(ProcessMonitorCallback.Stub.asInterface(ibinder));
                    reply.writeNoException();
                    return true;
                }
                // Lets a remote getInterfaceDescriptor call receive this descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.proxy.browser.base.monitor.IprocessMonitor");
                    return true;
                }
                // Any other code falls to Binder's default handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Client-side wrapper holding the remote binder; each call fills a fresh pair of pooled
         * parcels.
         */
        private static class Proxy implements ProcessMonitor {
            private IBinder remote;

            Proxy(IBinder ibinder) {
                remote = ibinder;
            }

            public IBinder asBinder() {
                return remote;
            }

            /**
             * activityCount is the caller's number of tracked activity class names.
             */
            public void reportActivity(String processName, String activityName, int activityCount)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.proxy.browser.base.monitor.IprocessMonitor");
                    data.writeString(processName);
                    data.writeString(activityName);
                    data.writeInt(activityCount);
                    // Flags 0 make the call synchronous, so the caller waits for the reply.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows any exception the other side recorded in the reply.
                    reply.readException();
                } finally {
                    // Both parcels return to the pool in finally, even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerCallback(ProcessMonitorCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.proxy.browser.base.monitor.IprocessMonitor");
                    // A null callback is sent as a null binder, which the Stub turns back into
                    // null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
