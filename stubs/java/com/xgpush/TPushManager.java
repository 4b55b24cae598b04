package com.xgpush;

import android.content.Context;
import android.util.Log;

/** Stand-in for the push service, which no registry serves: it registers nowhere. */
public class TPushManager {

    public static void init(Context context, boolean debug) {
        if (debug) {
            Log.d("TPushManager", "push stand-in for " + context.getPackageName());
        }
    }
}
