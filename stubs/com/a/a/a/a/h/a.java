// Stand-in for the IAS verification SDK (obfuscated names kept as called): a session's video events, logged under the tag "IasStub".
package com.a.a.a.a.h;

import android.util.Log;

public class a {

    private final String script;

    public a(String script) {
        this.script = script;
    }

    private void log(String event) {
        Log.d("IasStub", event + " " + script);
    }

    public void a_() { log("impression"); }

    public void b_() { log("start"); }

    public void c_() { log("loaded"); }

    public void d_() { log("stop"); }

    public void e() { log("complete"); }

    public void f() { log("click"); }

    public void g() { log("firstQuartile"); }

    public void h() { log("midpoint"); }

    public void i() { log("thirdQuartile"); }

    public void j() { log("pause"); }

    public void k() { log("resume"); }

    public void l() { log("skip"); }

    public void a(int volume) { log("volume " + volume); }
}
