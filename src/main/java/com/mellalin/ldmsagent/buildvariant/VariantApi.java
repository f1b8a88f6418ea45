/*
 * Wraps ActivityCompat.checkSelfPermission in an instance that the dependency graph injects into
 * activities.
 */
package com.mellalin.ldmsagent.buildvariant;

import android.content.Context;
import android.support.v4.app.ActivityCompat;

public class VariantApi {
    public int checkSelfPermission(Context context, String what) {
        return ActivityCompat.checkSelfPermission(context, what);
    }
}
