/*
 * Stand-in for the SOAP client's object (org.a.a.h), which no registry serves: an element named in a
 * namespace that holds named properties in order, used for a call and for its reply.
 */
package org.a.a;

import java.util.ArrayList;
import java.util.List;

public class h {

    public final String namespace;
    public final String name;
    public final List<String> names = new ArrayList<String>();
    public final List<Object> values = new ArrayList<Object>();

    public h(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public h b(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public Object a_(int index) {
        return values.get(index);
    }
}
