/*
 * Exposes one firmware update call to JavaScript. Each call is wrapped, with the device address,
 * file name and promise, as a job and handed to the single FirmwareUpdateModule this instance
 * owns. The constructor puts the application context in AppHolder before it builds that module.
 */
package ble.ota.firmware;

import app.AppHolder;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * The native module JavaScript calls as NativeModules.BleFirmwareUpdate. It hands each call to one
 * FirmwareUpdateModule as a FirmwareUpdateJob.
 */
public class FirmwareUpdateNativeModule extends ReactContextBaseJavaModule {

    public final FirmwareUpdateModule firmwareUpdateModule;

    public FirmwareUpdateNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Set before the FirmwareUpdateModule below is built, so any use of AppHolder.context from
        // its constructor already finds a value.
        AppHolder.context = reactContext.getApplicationContext();
        firmwareUpdateModule = new FirmwareUpdateModule(reactContext);
    }

    @Override
    public String getName() {
        return "BleFirmwareUpdate";
    }

    /**
     * Updates the device's firmware with assets/BLEFiles/<fileName>; the promise resolves true or is rejected.
     */
    @ReactMethod
    public void updateFirmware(String deviceAddress, String fileName, Promise promise) {
        firmwareUpdateModule.startUpdate(new FirmwareUpdateJob(deviceAddress, fileName, promise));
    }
}
