// Stand-in for the Crashlytics SDK (com.crashlytics.android): a kit that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
