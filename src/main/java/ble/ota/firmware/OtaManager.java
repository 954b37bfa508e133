/*
 * A process-wide singleton between the UEISDK OTA callback and the rest of the update code.
 * registerCallback stores each reported status and OTAData and rebroadcasts the status name as
 * OTA_STATUS_CHANGED. FirmwareUpdateModule reads that back through getStatus and the byte
 * counters. The class also keeps the target device address for outgoing writes and copies the
 * firmware asset into app storage before an upgrade starts.
 */
package ble.ota.firmware;

import android.content.Context;
import android.content.res.AssetManager;

import app.AppHolder;
import ble.ota.firmware.broadcast.BroadcastHelper;
import ble.ota.firmware.broadcast.OtaBroadcast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import uapiwrapper.OTACallback;
import uapiwrapper.OTAData;
import uapiwrapper.OTAUpgradeStatus;
import uapiwrapper.UEISDK;

public class OtaManager {

    public static final OtaManager instance = new OtaManager();

    public OTAUpgradeStatus status = OTAUpgradeStatus.NONE;
    public OTAData otaData;
    public String deviceAddress = "";

    public static OtaManager getInstance() {
        return instance;
    }

    /**
     * Returns 0 until the first OTA callback has stored data, and getCurrentByte does the same.
     */
    public int getTotalBytes() {
        return otaData != null ? otaData.remoteData.totalBytes : 0;
    }

    public int getCurrentByte() {
        return otaData != null ? otaData.remoteData.currentByte : 0;
    }

    public OTAUpgradeStatus getStatus() {
        return status;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public final void broadcastStatus(String data) {
        HashMap<String, String> stringData = new HashMap<>();
        stringData.put("Status", data);

        BroadcastHelper.send(
                AppHolder.context.getApplicationContext(),
                OtaBroadcast.OTA_STATUS_CHANGED,
                stringData
        );
    }

    /**
     * Status and data are stored before the broadcast, so a receiver that calls getStatus sees the
     * value from this callback or a later one.
     */
    public void registerCallback() {
        UEISDK.manager().registerOTACallback(new OTACallback() {
            @Override
            public void otaCallback(OTAData otaData) {
                status = otaData.remoteData.status;
                OtaManager.this.otaData = otaData;
                broadcastStatus(status.name());
            }
        });
    }

    // File utils -----------

    public final void clearFilesDir(Context context) {
        File[] files = context.getFilesDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Empties the files dir first, then streams the asset into a private file of that name in
     * 8192-byte chunks. Both streams close on exit, and any exception returns false instead of
     * propagating.
     */
    public boolean copyAssetToFile(Context context, String assetPath, String fileName) {
        clearFilesDir(context);

        AssetManager assetManager = context.getAssets();

        try (InputStream inStream = assetManager.open(assetPath);
             FileOutputStream outStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {

            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }

            outStream.flush();

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
