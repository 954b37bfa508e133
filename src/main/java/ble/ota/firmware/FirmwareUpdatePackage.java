/*
 * Builds one FirmwareUpdateNativeModule on each call, so every React context that asks gets its
 * own module and its own FirmwareUpdateModule.
 */
package ble.ota.firmware;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * The start: the package the app registers with React Native. It gives the native module JavaScript calls.
 */
public class FirmwareUpdatePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new FirmwareUpdateNativeModule(reactContext));
    }
}
