/*
 * Drives the native module under Robolectric against a simulated OtaDevice and checks what
 * JavaScript gets, what the device receives and what is broadcast. OtaManager's shared instance
 * keeps status and data between tests, so setUp clears them and builds a fresh JsHost and device.
 * The 40-byte asset goes out in 16-byte chunks, each behind a 4-byte offset, so progress reads 0,
 * 16/40 and 32/40. Main-thread work runs only when JsHost.idle is called, so each step waits on
 * it.
 */
package ble.ota.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ble.ota.firmware.broadcast.BroadcastHelper;
import ble.ota.firmware.broadcast.OtaBroadcast;

import com.daikineurope.control.assistant.ota.ble.BluetoothService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uapiwrapper.OTAUpgradeStatus;
import uapiwrapper.UEISDK;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String FIRMWARE = "src/test/assets/BLEFiles/firmware.bin";

    Application app;
    JsHost js;
    OtaDevice device;

    @Before
    public void setUp() {
        OtaManager.instance.status = OTAUpgradeStatus.NONE;
        OtaManager.instance.otaData = null;
        app = RuntimeEnvironment.getApplication();
        js = new JsHost();
        // Made before any connection, so its interceptor catches the GATT client BluetoothService
        // opens for ADDRESS.
        device = new OtaDevice(ADDRESS);
    }

    /** Lets the service bind, then runs the update. */
    void update(String address, String fileName) {
        // Without this first idle the service is not bound yet; failuresRejectTheJobOnce calls
        // without it to get that error.
        JsHost.idle();
        js.module.updateFirmware(address, fileName, js);
        JsHost.idle();
    }

    List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        // Registered before the update and never removed; each entry is the Status extra, an enum
        // name such as "INPROGRESS".
        BroadcastHelper.register(app, OtaBroadcast.OTA_STATUS_CHANGED, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("Status"));
            }
        });
        return statuses;
    }

    @Test
    public void updateMovesTheFileToTheDeviceWithProgressAndDisconnects() throws IOException {
        update(ADDRESS, "firmware.bin");

        // Settled exactly once, resolved with true.
        assertEquals(List.of(true), js.results);
        // The device keeps a packet only when its offset equals the bytes it already holds, so
        // equal arrays mean every chunk arrived once, in order.
        assertArrayEquals(Files.readAllBytes(Paths.get(FIRMWARE)), device.received.toByteArray());
        // The GATT client is closed after a successful update.
        assertTrue(shadowOf(device.gatt).isClosed());

        // Three events for three sends, at offsets 0, 16 and 32; the answer at 40 completes the
        // update and adds no PROGRESS event.
        double[] sent = {0, 16 / 40.0, 32 / 40.0};
        assertEquals(sent.length, js.events.size());
        for (int i = 0; i < sent.length; i++) {
            assertEquals("PROGRESS", js.events.get(i).getString("status"));
            assertEquals(sent[i], js.events.get(i).getDouble("progress"), 1e-6);
        }
    }

    @Test
    public void failuresRejectTheJobOnce() {
        // Called before idle, while the service is still unbound: rejected as not initialized.
        js.module.updateFirmware(ADDRESS, "firmware.bin", js);
        // "nope" fails connect, which rejects with the connect error.
        update("nope", "firmware.bin");
        // Refused writes reject with showSendDataError and still close the GATT client.
        device.writeStatus = BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        update(ADDRESS, "firmware.bin");
        assertTrue(shadowOf(device.gatt).isClosed());
        device.writeStatus = BluetoothGatt.GATT_SUCCESS;
        // A non-zero status byte in the device's answer rejects with "failed to update".
        device.answerStatus = 1;
        update(ADDRESS, "firmware.bin");
        js.module.updateFirmware(ADDRESS, "firmware.bin", js);
        // Dropping the GATT link rejects with the connect error.
        device.gatt.disconnect();
        JsHost.idle();
        js.module.updateFirmware(ADDRESS, "firmware.bin", js);
        // A failed discovery rejects with the same connect error.
        device.onServicesDiscovered(device.gatt, BluetoothGatt.GATT_FAILURE);
        JsHost.idle();

        // Six calls, six rejections in call order, and nothing resolves.
        assertEquals(List.of("BLE_OTA_ERROR: Bluetooth service is not initialized",
                "BLE_OTA_ERROR: Could not connect with bluetooth device",
                "BLE_OTA_ERROR: showSendDataError",
                "BLE_OTA_ERROR: failed to update",
                "BLE_OTA_ERROR: Could not connect with bluetooth device",
                "BLE_OTA_ERROR: Could not connect with bluetooth device"), js.results);

        FirmwareUpdateJob job = new FirmwareUpdateJob(ADDRESS, "firmware.bin", js);
        // A job settles once: "first" rejects, and neither complete nor "second" adds a result.
        job.fail("first");
        job.complete();
        job.fail("second");
        assertEquals("BLE_OTA_ERROR: first", js.results.get(6));
        assertEquals(7, js.results.size());
    }

    /**
     * Sends the broadcast BluetoothService would send for a notification, with no GATT involved.
     */
    void deviceData(String characteristic, String hex) {
        app.sendBroadcast(new Intent(BluetoothService.ACTION_DATA_AVAILABLE)
                .putExtra(BluetoothService.CHARACTERISTIC_UUID, characteristic)
                .putExtra(BluetoothService.HEX_DATA, hex)
                .putExtra(BluetoothService.EXTRA_DATA, "extra"));
    }

    @Test
    public void onlyNewHexDataOf2141e101ReachesUapiWithoutItsFirstByte() {
        JsHost.idle();
        List<String> statuses = statuses();
        // Starts the UEISDK upgrade directly on the test asset, so only these broadcasts can
        // answer it.
        UEISDK.manager().startOTAUpgrade(0, FIRMWARE, "UEI", null);

        // Notifications from other characteristics never reach the SDK: the byte count stays 0.
        deviceData("2141e111-213a-11e6-b67b-9e71128cae77", "01 00 00 00 00 10");
        deviceData("2141e103-213a-11e6-b67b-9e71128cae77", "01 00 00 00 00 10");
        JsHost.idle();
        assertEquals(0, OtaManager.getInstance().getCurrentByte());

        // The same data twice: only the first counts. Its first byte, 01, is dropped, so the SDK
        // reads status 00 and offset 0x10, which is 16.
        deviceData("2141e101-213a-11e6-b67b-9e71128cae77", "01 00 00 00 00 10");
        deviceData("2141e101-213a-11e6-b67b-9e71128cae77", "01 00 00 00 00 10");
        JsHost.idle();
        // STARTED comes from startOTAUpgrade and INPROGRESS from the single answer that counted.
        assertEquals(List.of("STARTED", "INPROGRESS"), statuses);
        assertEquals(16, OtaManager.getInstance().getCurrentByte());
    }

    @Test
    public void otaStatusIsBroadcastByNameAndKept() {
        List<String> statuses = statuses();
        update(ADDRESS, "firmware.bin");

        // Each status goes out by enum name; the last one and the byte counts stay readable
        // afterwards.
        assertEquals(List.of("STARTED", "INPROGRESS", "INPROGRESS", "COMPLETED"), statuses);
        assertEquals(OTAUpgradeStatus.COMPLETED, OtaManager.getInstance().getStatus());
        assertEquals(40, OtaManager.getInstance().getTotalBytes());
        assertEquals(40, OtaManager.getInstance().getCurrentByte());
    }

    @Test
    public void stagingReplacesTheFilesDirWithTheAssetAndAMissingOneFailsTheJob() throws Exception {
        List<String> statuses = statuses();
        Files.write(new File(app.getFilesDir(), "old.bin").toPath(), new byte[] {1});
        // A missing asset rejects before any OTA status is broadcast.
        update(ADDRESS, "missing.bin");
        assertEquals(List.of(), statuses);
        assertEquals(List.of("BLE_OTA_ERROR: Could not copy firmware file"), js.results);

        // Runs on another thread with a 9-second limit, so a copy that blocks fails the test
        // instead of hanging it; an empty asset still counts as copied.
        assertTrue(Executors.newSingleThreadExecutor().submit(
                () -> OtaManager.getInstance().copyAssetToFile(app, "BLEFiles/empty.bin", "empty.bin")).get(9, TimeUnit.SECONDS));

        assertTrue(OtaManager.getInstance().copyAssetToFile(app, "BLEFiles/firmware.bin", "firmware.bin"));
        // Copying clears the files directory, so old.bin and empty.bin are gone and only
        // firmware.bin remains.
        assertArrayEquals(new String[] {"firmware.bin"}, app.getFilesDir().list());
        assertArrayEquals(Files.readAllBytes(Paths.get(FIRMWARE)), Files.readAllBytes(new File(app.getFilesDir(), "firmware.bin").toPath()));
    }
}
