// Stand-in for React Native's Arguments (the host): createMap gives a plain Java map.
package com.facebook.react.bridge;

import java.util.HashMap;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap() {
            private final HashMap<String, Object> values = new HashMap<>();

            public void putDouble(String key, double value) {
                values.put(key, value);
            }

            public void putString(String key, String value) {
                values.put(key, value);
            }

            public double getDouble(String key) {
                // A key that was never put fails here by unboxing null, whereas React Native
                // throws NoSuchKeyException.
                return (Double) values.get(key);
            }

            public String getString(String key) {
                return (String) values.get(key);
            }
        };
    }
}
