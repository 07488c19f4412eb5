// Stand-in for the IAS verification SDK (obfuscated names kept as called): creates web-view and script sessions.
package com.a.a.a.a.f;

import android.app.Activity;

public class c {

    public static e a(Activity activity, f context) {
        return new e(context.partner);
    }

    public static d b(Activity activity, f context) {
        return new d(context.partner);
    }
}
