// Stand-in for the vendor SDK (uapiwrapper), which no registry serves: a small OTA engine (protocol in README.md).
package uapiwrapper;

import android.content.res.AssetManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class UEISDK {
    private static final int PACKET_SIZE = 20;
    private static final int OFFSET_SIZE = 4;

    private static final UEISDK instance = new UEISDK();

    private OTACallback otaCallback;
    private UAPICallback uapiCallback;
    private int remote;
    private byte[] firmware;

    public static UEISDK manager() {
        return instance;
    }

    public void initAPI() {
        firmware = null;
    }

    public void registerOTACallback(OTACallback callback) {
        otaCallback = callback;
    }

    public void registerUAPICallback(UAPICallback callback) {
        uapiCallback = callback;
    }

    public void registerRemote(int remote) {
        this.remote = remote;
    }

    public void startOTAUpgrade(int remote, String path, String vendor, AssetManager assetManager) {
        this.remote = remote;
        try {
            firmware = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            firmware = null;
            otaCallback.otaCallback(new OTAData(OTAUpgradeStatus.FAILED, 0, 0));
            return;
        }
        otaCallback.otaCallback(new OTAData(OTAUpgradeStatus.STARTED, firmware.length, 0));
        sendPacket(0);
    }

    public void handleUAPIData(int remote, int length, byte[] data) {
        if (firmware == null || length < 1 + OFFSET_SIZE) {
            return;
        }
        int offset = ByteBuffer.wrap(data, 1, OFFSET_SIZE).getInt();
        int total = firmware.length;
        if (data[0] != 0) {
            firmware = null;
            otaCallback.otaCallback(new OTAData(OTAUpgradeStatus.FAILED, total, offset));
        } else if (offset < total) {
            otaCallback.otaCallback(new OTAData(OTAUpgradeStatus.INPROGRESS, total, offset));
            sendPacket(offset);
        } else {
            firmware = null;
            otaCallback.otaCallback(new OTAData(OTAUpgradeStatus.COMPLETED, total, total));
        }
    }

    private void sendPacket(int offset) {
        byte[] chunk = Arrays.copyOfRange(firmware, offset, Math.min(firmware.length, offset + PACKET_SIZE - OFFSET_SIZE));
        uapiCallback.uapiCallback(remote, ByteBuffer.allocate(OFFSET_SIZE + chunk.length).putInt(offset).put(chunk).array());
    }
}
