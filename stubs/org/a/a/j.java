/*
 * Stand-in for the SOAP client's envelope (org.a.a.j), which no registry serves. b is the body sent,
 * a the body received; p writes the properties in the method's namespace. Every version is written
 * as a SOAP 1.1 envelope.
 */
package org.a.a;

public class j {

    public Object b;
    public Object a;
    public boolean p;

    public j(int version) {
    }

    public void a(Object body) {
        b = body;
    }
}
