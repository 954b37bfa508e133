/*
 * Runs one firmware update end to end under Robolectric, taking the asset name and the device
 * address from the firmware and device system properties. A valid address gets a simulated
 * OtaDevice first. It then prints each progress event and the promise results. With a simulated
 * device it also prints how many bytes arrived against the staged file's size.
 */
package ble.ota.firmware;

import android.bluetooth.BluetoothAdapter;

import com.facebook.react.bridge.WritableMap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The example: JavaScript updates a device's firmware. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateExample {

    @Test
    public void updateFirmware() {
        String firmware = System.getProperty("firmware", "firmware.bin");
        String address = System.getProperty("device", "00:11:22:33:44:55");

        JsHost js = new JsHost();
        // Lets the service binding finish before the call.
        JsHost.idle();
        OtaDevice device = BluetoothAdapter.checkBluetoothAddress(address) ? new OtaDevice(address) : null;

        js.module.updateFirmware(address, firmware, js);
        JsHost.idle();

        for (WritableMap event : js.events) {
            System.out.println("BLE_UPDATE_PROGRESS " + event.getString("status") + " " + event.getDouble("progress"));
        }
        System.out.println("promise: " + js.results);
        if (device != null) {
            long size = new File(RuntimeEnvironment.getApplication().getFilesDir(), firmware).length();
            System.out.println("device received " + device.received.size() + " of " + size + " bytes");
        }
    }
}
