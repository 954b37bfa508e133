/*
 * Carries one firmware update request from JavaScript: the target device address, the asset file
 * name and the promise that settles it. FirmwareUpdateModule calls sendProgress while the upgrade
 * runs, and then complete or fail.
 */
package ble.ota.firmware;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import timber.log.Timber;

public class FirmwareUpdateJob {
    public String deviceAddress;
    public String fileName;

    public Promise promise;

    public FirmwareUpdateJob(String deviceAddress, String fileName, Promise promise) {
        this.deviceAddress = deviceAddress;
        this.fileName = fileName;
        this.promise = promise;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Resolves with true and then drops the promise, so any later complete or fail call does
     * nothing. A job without a promise is passed over.
     */
    public void complete() {
        if (promise != null) {
            Timber.d("Updating bluetooth firmware completed");
            promise.resolve(true);
        }

        promise = null;
    }

    public void fail(String message) {
        if (promise != null) {
            promise.reject("BLE_OTA_ERROR", message);
        }

        promise = null;
    }

    /**
     * Emits a BLE_UPDATE_PROGRESS device event to JavaScript with status PROGRESS and the value
     * passed in, which reportProgress computes as a fraction such as 0.25.
     */
    public void sendProgress(ReactContext context, float progress) {
        Timber.d("progress: %f", progress);

        WritableMap baseEvent = Arguments.createMap();
        baseEvent.putDouble("progress", progress);
        baseEvent.putString("status", "PROGRESS");

        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("BLE_UPDATE_PROGRESS", baseEvent);
    }
}
