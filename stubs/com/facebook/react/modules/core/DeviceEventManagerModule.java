// Stand-in for React Native's DeviceEventManagerModule (the host): the JavaScript event emitter's type.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
