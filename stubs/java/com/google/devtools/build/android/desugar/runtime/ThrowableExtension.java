// Stand-in for Google's desugar runtime (com.google.devtools.build.android.desugar.runtime,
// added by the Android build's desugaring step; not served by Maven Central). Only the member
// the app calls.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    /**
     * Prints the throwable and its stack trace to standard error, as Throwable.printStackTrace().
     */
    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
