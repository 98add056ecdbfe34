/*
 * Loads native jni-helper library on class load; exposes kill by pid.
 */
package com.meldabex.vpnsdk;

public class JniHelper {
    static {
        System.loadLibrary("jni-helper");
    }

    public static native void kill(int pid);
}
