// Stand-in for the IAS verification SDK (obfuscated names kept as called): a script session that logs, under the tag "IasStub", its script, view and end.
package com.a.a.a.a.f;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public class d {

    private final String partner;
    private String script;

    d(String partner) {
        this.partner = partner;
    }

    public void a(String script) {
        this.script = script;
    }

    public com.a.a.a.a.h.a c() {
        return new com.a.a.a.a.h.a(script);
    }

    public void a(View view, Activity activity) {
        Log.d("IasStub", "session " + partner + " " + script + " on " + view);
    }

    public void a(View view) {
        Log.d("IasStub", "session view " + view);
    }

    public void b() {
        Log.d("IasStub", "session end " + script);
    }
}
