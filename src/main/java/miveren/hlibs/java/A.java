/*
 * Callback with a single method, a, that receives one value of type T.
 */
package miveren.hlibs.java;

/**
 * A one-argument callback, as used by HActivity.openActivity for activity results.
 */
public interface A<T> {
    void a(T t);
}
