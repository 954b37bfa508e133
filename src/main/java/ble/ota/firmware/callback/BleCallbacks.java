/*
 * Groups the callback interface that GATT writes report their outcome through.
 */
package ble.ota.firmware.callback;

public class BleCallbacks {

    /**
     * Told the outcome of a write to the device.
     */
    public interface ResponseListener {
        void onResponse(Boolean expectedResponse, byte[] hexData);
    }
}
