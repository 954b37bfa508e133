// Stand-in for React Native's WritableMap (the host): the members the code writes and JavaScript reads.
package com.facebook.react.bridge;

public interface WritableMap {
    void putDouble(String key, double value);

    void putString(String key, String value);

    double getDouble(String key);

    String getString(String key);
}
