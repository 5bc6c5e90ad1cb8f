/*
 * Stand-in for the support library's MultiDex (no registry here serves it). On the JVM every class
 * is on one class path, so install has nothing to do.
 */
package android.support.multidex;

import android.content.Context;

public class MultiDex {
    public static void install(Context context) {
    }
}
