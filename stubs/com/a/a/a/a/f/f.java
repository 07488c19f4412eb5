// Stand-in for the IAS verification SDK (obfuscated names kept as called): the partner a session reports under.
package com.a.a.a.a.f;

public class f {

    final String partner;

    public f(String partner) {
        this.partner = partner;
    }
}
