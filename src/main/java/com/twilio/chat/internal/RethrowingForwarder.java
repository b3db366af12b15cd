package com.twilio.chat.internal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Wraps a listener so that whatever it throws surfaces as the given exception type, with the
 * listener's own exception as the cause. Two wrappers of one listener are equal and hash alike,
 * so a wrapper made for removal finds the one stored on add.
 */
public final class RethrowingForwarder implements InvocationHandler {
    private final Object listener;
    private final Class<? extends RuntimeException> exceptionClass;

    private RethrowingForwarder(Object listener, Class<? extends RuntimeException> exceptionClass) {
        this.listener = listener;
        this.exceptionClass = exceptionClass;
    }

    /**
     * Returns a proxy of every interface that the listener implements.
     *
     * @param exceptionClass must have a public constructor taking the cause
     */
    @SuppressWarnings("unchecked")
    public static <T> T create(T listener, Class<? extends RuntimeException> exceptionClass) {
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        for (Class<?> c = listener.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                interfaces.add(i);
            }
        }
        return (T) Proxy.newProxyInstance(listener.getClass().getClassLoader(),
                interfaces.toArray(new Class<?>[0]),
                new RethrowingForwarder(listener, exceptionClass));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    Object other = args[0];
                    return other != null && Proxy.isProxyClass(other.getClass())
                            && Proxy.getInvocationHandler(other) instanceof RethrowingForwarder
                            && listener.equals(
                                    ((RethrowingForwarder) Proxy.getInvocationHandler(other)).listener);
                case "hashCode":
                    return listener.hashCode();
                default:
                    return "RethrowingForwarder(" + listener + ")";
            }
        }
        try {
            return method.invoke(listener, args);
        } catch (InvocationTargetException e) {
            throw exceptionClass.getConstructor(Throwable.class).newInstance(e.getCause());
        }
    }
}
