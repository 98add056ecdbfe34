// Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric SDK, not served by Maven Central):
// the plain base type that Fabric.with takes. It holds nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
