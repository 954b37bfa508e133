// Stand-in for React Native's Promise (the host): the JavaScript caller's promise, handed in by the host.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
