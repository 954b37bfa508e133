/*
 * Drives one BLE firmware upgrade at a time for the React Native side. startUpdate stores the job
 * and connects through the bound BluetoothService. The GATT broadcasts then move it from connected
 * to services discovered to subscribed, and at that point executeJob copies the firmware and
 * starts the UEISDK upgrade. The SDK hands outgoing packets to sendUapiData, which writes them to
 * the device. Device replies arrive as data-available broadcasts, which handleUapiHex feeds back
 * to the SDK. Status changes return through OtaManager's OTA_STATUS_CHANGED broadcast into
 * handleOtaStatus, which reports progress or settles the job and clears currentJob.
 */
package ble.ota.firmware;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.os.IBinder;

import app.AppHolder;
import app.util.ThreadUtils;
import ble.ota.firmware.broadcast.BroadcastHelper;
import ble.ota.firmware.broadcast.OtaBroadcast;
import ble.ota.firmware.callback.BleCallbacks;
import ble.ota.util.HexCodec;

import com.daikineurope.control.assistant.ota.ble.BluetoothService;
import com.facebook.react.bridge.ReactContext;

import java.util.Arrays;
import java.util.HashMap;

import timber.log.Timber;

import uapiwrapper.OTAUpgradeStatus;
import uapiwrapper.UAPICallback;
import uapiwrapper.UEISDK;

public class FirmwareUpdateModule implements BleCallbacks.ResponseListener {

    public ReactContext reactContext;
    public BluetoothService bluetoothService;

    /**
     * Time at which each device connected, keyed by the device data of the GATT events.
     */
    public HashMap<String, Long> connectTimestamps = new HashMap<>();

    /**
     * Last received hex string. Used to ignore a response that arrives twice in a row.
     */
    public String lastHexData = "";

    /**
     * The single active job, or null when idle. completeJob and failJob settle it, disconnect its
     * device and reset it to null.
     */
    public FirmwareUpdateJob currentJob;

    /**
     * Ignores the intent's contents and re-reads the status from OtaManager.
     */
    public BroadcastReceiver otaStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleOtaStatus();
        }
    };

    public FirmwareUpdateModule(ReactContext context) {
        this.reactContext = context;

        // initialize UAPI
        UEISDK.manager().initAPI();
        OtaManager.getInstance().registerCallback();

        // The id argument is ignored. Every packet the SDK produces goes to the device address
        // that executeJob stored.
        UEISDK.manager().registerUAPICallback(new UAPICallback() {
            @Override
            public void uapiCallback(int id, byte[] data) {
                sendUapiData(data);
            }
        });

        // Init bluetooth service
        Intent gattServiceIntent = new Intent(AppHolder.context, BluetoothService.class);
        // serviceConnection and bleEventReceiver are declared below the constructor, but field
        // initializers run before the constructor body, so both are already set here. Binding is
        // asynchronous, so bluetoothService stays null until onServiceConnected runs.
        AppHolder.context.bindService(gattServiceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        AppHolder.context.registerReceiver(this.bleEventReceiver, buildIntentFilter());

        // register a listener for ota events
        BroadcastHelper.register(
                AppHolder.context,
                OtaBroadcast.OTA_STATUS_CHANGED,
                this.otaStatusReceiver
        );
    }

    /**
     * Connect with bluetooth service
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothService = ((BluetoothService.LocalBinder) service).getService();

            Timber.d("BluetoothService connected");

            bluetoothService.initialize();

            // If a job was stored before the service came up, its connection starts now.
            if (currentJob != null) {
                bluetoothService.connect(currentJob.getDeviceAddress());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
        }
    };

    /**
     * Resolves the promise before disconnecting. With no current job, it only clears the field.
     */
    public final void completeJob() {
        if (currentJob != null) {
            currentJob.complete();

            if (bluetoothService != null) {
                bluetoothService.disconnect(currentJob.getDeviceAddress());
            }
        }

        currentJob = null;
    }

    /**
     * Logs first, so a call with no current job still leaves a log entry but settles nothing.
     */
    public final void failJob(String message) {
        Timber.e(message);

        if (currentJob != null) {
            currentJob.fail(message);

            if (bluetoothService != null) {
                bluetoothService.disconnect(currentJob.getDeviceAddress());
            }
        }

        currentJob = null;
    }

    public final void reportProgress() {
        if (currentJob != null) {
            // This is the ratio of bytes sent as a float. For example, currentByte 512 of
            // totalBytes 2048 gives 0.25. Math.max keeps the divisor at least 1, so before any OTA
            // data arrives both counters are 0 and progress is 0 rather than NaN.
            float progress = (float) OtaManager.getInstance().getCurrentByte() / Math.max(OtaManager.getInstance().getTotalBytes(), 1);

            currentJob.sendProgress(reactContext, progress);
        }
    }

    /**
     * Copies assets/BLEFiles/<fileName> into the files dir, which is emptied first. It then stores
     * the device address for sendUapiData and starts the upgrade on the copied file. If the copy
     * fails, the job fails.
     */
    public final void executeJob(FirmwareUpdateJob job) {
        Timber.d("execute job");

        UEISDK.manager().registerRemote(0);

        AssetManager assetManager = AppHolder.context.getAssets();

        // copyAssetToFile writes into this files dir under the same name, so outputPath plus the
        // file name is the path of the fresh copy handed to startOTAUpgrade.
        String outputPath = AppHolder.context.getApplicationContext().getFilesDir().toString();
        String assetPath = "BLEFiles/" + job.getFileName();

        if (OtaManager.getInstance().copyAssetToFile(AppHolder.context, assetPath, job.getFileName())) {
            // Set before the upgrade starts, because sendUapiData writes the SDK's outgoing
            // packets to this address.
            OtaManager.getInstance().setDeviceAddress(job.getDeviceAddress());

            Timber.d("start work");
            UEISDK.manager().startOTAUpgrade(0, outputPath + "/" + job.getFileName(), "UEI", assetManager);
        } else {
            failJob("Could not copy firmware file");
        }
    }

    /**
     * Spaces are stripped before decoding. For example, "0A 01 02" becomes bytes 0A 01 02, and the
     * SDK receives 01 02 with length 2. synchronized keeps the compare and update of lastHexData
     * together when calls come from more than one thread.
     */
    public synchronized void handleUapiHex(String uapiString) {
        byte[] hexData = HexCodec.hexToBytes(uapiString.replace(" ", ""));
        // the first byte is not passed on to UAPI
        byte[] rawHexData = Arrays.copyOfRange(hexData, 1, hexData.length);

        // Compares against the string as received, spaces included and case ignored, so only a
        // repeat of the immediately previous reply is dropped. The decoding above still runs for
        // that repeat.
        if (this.lastHexData.equalsIgnoreCase(uapiString)) {
            return;
        }

        this.lastHexData = uapiString;

        UEISDK.manager().handleUAPIData(0, rawHexData.length, rawHexData);
    }

    public final void clearTimestamp(final String key) {
        // connectTimestamps is changed only inside posted tasks, here and in recordTimestamp.
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                connectTimestamps.remove(key);
            }
        });
    }

    /**
     * Stores the current time for the given device.
     */
    public final void recordTimestamp(final String key) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                connectTimestamps.put(key, System.currentTimeMillis());
            }
        });
    }

    /**
     * bluetoothService is checked inside the posted task, so a service that disconnected before
     * the task runs is skipped.
     */
    public final void subscribeDevice(final String address) {
        ThreadUtils.post(new Runnable() {
            public void run() {
                if (bluetoothService != null) {
                    bluetoothService.subscribe(address);
                }
            }
        });
    }

    public final void sendUapiData(byte[] hexData) {
        if (bluetoothService != null) {
            // Turns the SDK bytes into hex text, passes that through formatHex, and decodes it
            // again for the write.
            byte[] rawData = HexCodec.hexToBytes(HexCodec.formatHex(HexCodec.bytesToHex(hexData)));

            // This module is passed as the response listener, but its onResponse does nothing, so
            // device replies are handled only through the ACTION_DATA_AVAILABLE broadcast.
            bluetoothService.writeData(OtaManager.getInstance().getDeviceAddress(), this, rawData, "2141e102-213a-11e6-b67b-9e71128cae77", "2141e100-213a-11e6-b67b-9e71128cae77");
        }
    }

    // Inner BLE handlers <-------------
    @Override
    public void onResponse(Boolean expectedResponse, byte[] hexData) {
        // intentionally empty
    }

    /**
     * Lists the actions bleEventReceiver listens for. ACL connected is included but falls through
     * to the default case.
     */
    public static IntentFilter buildIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.daikineurope.control.assistant.ota.ble.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.daikineurope.control.assistant.ota.ble.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction("com.daikineurope.control.assistant.ota.ble.ERROR_ON_SERVICE_DISCOVERY");
        intentFilter.addAction("com.daikineurope.control.assistant.ota.ble.ACTION_GATT_FINISHED_SUBSCRIBING");
        intentFilter.addAction("com.daikineurope.control.assistant.ota.ble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.daikineurope.control.assistant.ota.ble.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.daikineurope.control.assistant.ota.ble.ERROR_SENDING_DATA");
        return intentFilter;
    }

    public final BroadcastReceiver bleEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            if (intent.getAction() == null) {
                return;
            }

            String action = intent.getAction();
            String deviceData;

            // Each GATT stage triggers the next: connected records a timestamp, services
            // discovered subscribes, and finished subscribing clears the timestamp and starts the
            // upgrade.
            switch (action) {
                case "com.daikineurope.control.assistant.ota.ble.ACTION_GATT_CONNECTED":
                    Timber.d("action gatt connected");
                    deviceData = intent.getStringExtra("com.daikineurope.control.assistant.ota.ble.DEVICE_DATA");
                    if (deviceData != null) {
                        recordTimestamp(deviceData);
                    }
                    break;

                case "com.daikineurope.control.assistant.ota.ble.ACTION_GATT_SERVICES_DISCOVERED":
                    Timber.d("action gatt services discovered");
                    deviceData = intent.getStringExtra("com.daikineurope.control.assistant.ota.ble.DEVICE_DATA");
                    if (deviceData != null) {
                        subscribeDevice(deviceData);
                    }
                    break;

                case "com.daikineurope.control.assistant.ota.ble.ACTION_GATT_FINISHED_SUBSCRIBING":
                    Timber.d("action gatt finished subscribing WORK");
                    deviceData = intent.getStringExtra("com.daikineurope.control.assistant.ota.ble.DEVICE_DATA");
                    if (deviceData != null) {
                        clearTimestamp(deviceData);
                    }

                    // The upgrade starts only here, after subscription. Without a current job,
                    // subscription finishes with nothing to run.
                    if (currentJob != null) {
                        executeJob(currentJob);
                    }
                    break;

                case "com.daikineurope.control.assistant.ota.ble.ACTION_DATA_AVAILABLE":
                    Timber.d("action data available");

                    final String characteristic = intent.getStringExtra("com.daikineurope.control.assistant.ota.ble.CHARACTERISTIC_UUID");
                    final String extraData = intent.getStringExtra("com.daikineurope.control.assistant.ota.ble.EXTRA_DATA");
                    final String hexData = intent.getStringExtra("com.daikineurope.control.assistant.ota.ble.HEX_DATA");

                    // Of all data-available events, only non-empty HEX_DATA on the 2141e101
                    // characteristic reaches handleUapiHex. Every other characteristic, including
                    // 2141e111, and any empty payload returns before that.
                    if (characteristic.equals("2141e111-213a-11e6-b67b-9e71128cae77") && extraData != null && extraData.length() > 0) {
                        return;
                    }

                    if (!characteristic.equals("2141e101-213a-11e6-b67b-9e71128cae77") || hexData == null || hexData.length() <= 0) {
                        return;
                    }

                    handleUapiHex(hexData);
                    break;

                case "com.daikineurope.control.assistant.ota.ble.ERROR_SENDING_DATA":
                    reportSendDataError();
                    break;

                // A discovery error and a disconnect are treated alike. When no job is active,
                // failJob only logs.
                case "com.daikineurope.control.assistant.ota.ble.ERROR_ON_SERVICE_DISCOVERY":
                case "com.daikineurope.control.assistant.ota.ble.ACTION_GATT_DISCONNECTED":
                    failJob("Could not connect with bluetooth device");
                    break;

                default:
                    break;
            }
        }
    };

    public final void reportSendDataError() {
        failJob("showSendDataError");
    }

    // Inner BLE handlers ------------->

    public void startUpdate(FirmwareUpdateJob job) {
        Timber.d("firmware update with file %s ", job.getFileName());

        // An active job is rejected before being replaced, so its promise still settles.
        if (currentJob != null) {
            failJob("Another firmware update started");
        }

        // Stored before the checks below, so those failures reject this new job's promise.
        currentJob = job;

        if (bluetoothService == null) {
            failJob("Bluetooth service is not initialized");
            return;
        }

        // A false return from connect fails the job at once. Success is reported only later,
        // through the GATT broadcasts.
        if (!bluetoothService.connect(job.getDeviceAddress())) {
            failJob("Could not connect with bluetooth device");
        }
    }

    public final void handleOtaStatus() {
        OTAUpgradeStatus status = OtaManager.getInstance().getStatus();

        // STARTED and INPROGRESS report progress, COMPLETED resolves the job, and the three
        // failure states reject it. Any other status changes nothing.
        switch (status) {
            case STARTED:
            case INPROGRESS:
                reportProgress();
                break;

            case COMPLETED:
                completeJob();
                break;

            case FAILED:
            case FAILEDLOWBATTERY:
            case CANCELLED:
                failJob("failed to update");
                break;

            default:
                break;
        }
    }
}
