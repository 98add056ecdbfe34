/*
 * Binder interface a monitoring service uses to tell a client process that it went to background
 * or foreground or became idle, and to ask whether the client tracks an activity by name. The
 * client implements Stub, as MonitorManager's callback does. ProcessMonitor.Stub turns the
 * received binder into a Proxy through Stub.asInterface. Each Proxy method writes the interface
 * token plus any argument, transacts synchronously with its code and checks the exception header,
 * and isMonitored then reads an int result. Stub.onTransact undoes this in the same order and
 * calls the implementation.
 */
package com.proxy.browser.base.monitor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface a bound ProcessMonitor uses to call back into a client process. Codes 1 to 4 follow
 * the method order and must match in onTransact and Proxy.
 */
public interface ProcessMonitorCallback extends IInterface {

    /**
     * Code 1; no arguments and no result.
     */
    void onBackground() throws RemoteException;

    void onForeground() throws RemoteException;

    void onIdle() throws RemoteException;

    /**
     * Code 4; the name goes as a string and the answer comes back as an int.
     */
    boolean isMonitored(String activityName) throws RemoteException;

    public static abstract class Stub extends Binder implements ProcessMonitorCallback {

        public Stub() {
            // The descriptor must match the token Proxy writes, or enforceInterface rejects the
            // call.
            this.attachInterface(this, "com.proxy.browser.base.monitor.IProcessMonitorCallback");
        }

        /**
         * A null binder gives null, which is how a cleared callback arrives.
         */
        public static ProcessMonitorCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                // In the same process the Stub itself is returned and nothing is parceled;
                // otherwise a Proxy wraps the binder.
                IInterface iin = binder.queryLocalInterface("com.proxy.browser.base.monitor.IProcessMonitorCallback");
                return iin != null && iin instanceof ProcessMonitorCallback ? (ProcessMonitorCallback) iin : new Stub.Proxy(binder);
            }
        }

        /**
         * For a remote caller this runs on a binder thread of the receiving process, not its main
         * thread.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Each case checks the token first, so the parcel layout is token, then
                    // arguments, as Proxy writes it.
                    data.enforceInterface("com.proxy.browser.base.monitor.IProcessMonitorCallback");
                    // The void callbacks read nothing after the token and reply with only the
                    // no-exception header.
                    onBackground();
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.proxy.browser.base.monitor.IProcessMonitorCallback");
                    onForeground();
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.proxy.browser.base.monitor.IProcessMonitorCallback");
                    onIdle();
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.proxy.browser.base.monitor.IProcessMonitorCallback");
                    // The string read here is the one Proxy wrote right after the token.
                    boolean result = isMonitored(data.readString());
                    reply.writeNoException();
                    // The boolean travels as int 1 or 0; Proxy reads any non-zero value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                // Lets a remote getInterfaceDescriptor call receive this descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.proxy.browser.base.monitor.IProcessMonitorCallback");
                    return true;
                default:
                    // Codes other than 1 to 4 and the descriptor query fall to Binder's default
                    // handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }


        /**
         * Service-side wrapper that turns each call into one transaction on the client's binder,
         * using a fresh pair of pooled parcels per call.
         */
        private static class Proxy implements ProcessMonitorCallback {
            private IBinder remote;

            Proxy(IBinder ibinder) {
                remote = ibinder;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void onBackground() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.proxy.browser.base.monitor.IProcessMonitorCallback");
                    // Flags 0 make this synchronous, so the caller blocks until the client has run
                    // onBackground.
                    remote.transact(1, data, reply, 0);
                    // Rethrows any exception the client recorded in the reply.
                    reply.readException();
                } finally {
                    // Recycled in finally, so a failing transact still returns both parcels to the
                    // pool.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onForeground() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.proxy.browser.base.monitor.IProcessMonitorCallback");
                    // Code 2 matches case 2 in onTransact, which calls onForeground.
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onIdle() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.proxy.browser.base.monitor.IProcessMonitorCallback");
                    // Code 3 matches case 3 in onTransact, which calls onIdle.
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean isMonitored(String activityName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                // Assigned only after a clean transact; any exception leaves the method before the
                // return.
                boolean result;
                try {
                    data.writeInterfaceToken("com.proxy.browser.base.monitor.IProcessMonitorCallback");
                    data.writeString(activityName);
                    remote.transact(4, data, reply, 0);
                    reply.readException();
                    // Read after readException because the Stub writes the no-exception header
                    // before the value.
                    result = 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
