// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics SDK, not served by Maven
// Central). A kit that App hands to Fabric.with; it reports no crashes.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
