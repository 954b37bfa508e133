// Stand-in for React Native's NativeModule (the host): called members only.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
