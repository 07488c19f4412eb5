// Stand-in for the IAS verification SDK (obfuscated names kept as called): a web-view session that logs, under the tag "IasStub", its view and end.
package com.a.a.a.a.f;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

public class e {

    private final String partner;

    e(String partner) {
        this.partner = partner;
    }

    public void a(WebView view, Activity activity) {
        Log.d("IasStub", "web session " + partner + " on " + view);
    }

    public void a(View view) {
        Log.d("IasStub", "web session view " + view);
    }

    public void b() {
        Log.d("IasStub", "web session end");
    }
}
