/*
 * Replacement for the publisher's SDK (not served by any registry): a posted notification.
 */
package com.telvator.bfglib;

public class NSNotification {
    private final String name;
    private final Object object;

    public NSNotification(String name, Object object) {
        this.name = name;
        this.object = object;
    }

    public String getName() {
        return name;
    }

    public Object getObject() {
        return object;
    }
}
