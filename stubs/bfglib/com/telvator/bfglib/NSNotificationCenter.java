/*
 * Replacement for the publisher's SDK: the notification centre. Posting a name calls, on each
 * observer of that name, its public method of the registered name with the notification.
 */
package com.telvator.bfglib;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class NSNotificationCenter {
    private static final NSNotificationCenter DEFAULT = new NSNotificationCenter();

    private static class Observer {
        final Object target;
        final Method method;
        final String name;

        Observer(Object target, Method method, String name) {
            this.target = target;
            this.method = method;
            this.name = name;
        }
    }

    private final List<Observer> observers = new ArrayList<Observer>();

    public static NSNotificationCenter defaultCenter() {
        return DEFAULT;
    }

    public synchronized void addObserver(Object observer, String methodName, String name, Object object) {
        try {
            observers.add(new Observer(observer, observer.getClass().getMethod(methodName, NSNotification.class), name));
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(observer.getClass().getName() + " has no public " + methodName, e);
        }
    }

    public void postNotification(String name, Object object) {
        NSNotification notification = new NSNotification(name, object);
        List<Observer> receivers = new ArrayList<Observer>();
        synchronized (this) {
            for (Observer o : observers) {
                if (o.name.equals(name)) {
                    receivers.add(o);
                }
            }
        }
        for (Observer o : receivers) {
            try {
                o.method.invoke(o.target, notification);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Observer of " + name + " failed", e);
            }
        }
    }
}
