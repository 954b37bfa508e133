/*
 * Manages GATT client connections keyed by device address and turns each GATT callback into an
 * app-only broadcast that carries the address in DEVICE_DATA. Calls must come in order: bind,
 * initialize, connect. On connection it starts service discovery and broadcasts whether the OTA
 * service was found. subscribe then turns on notifications one descriptor at a time, each write
 * chained from onDescriptorWrite, and broadcasts when done. writeData writes to a named
 * characteristic. Notifications come back as ACTION_DATA_AVAILABLE with the value as spaced hex
 * and as UTF-8 text.
 */
package com.daikineurope.control.assistant.ota.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import ble.ota.firmware.callback.BleCallbacks;
import ble.ota.util.HexCodec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.UUID;

/**
 * The bound GATT service: connects by address, subscribes to the OTA service, writes data and broadcasts events.
 */
public class BluetoothService extends Service {

    /**
     * Every action and extra name begins with this class's package name and a dot.
     */
    private static final String PREFIX = BluetoothService.class.getPackageName() + ".";
    public static final String ACTION_GATT_CONNECTED = PREFIX + "ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = PREFIX + "ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ERROR_ON_SERVICE_DISCOVERY = PREFIX + "ERROR_ON_SERVICE_DISCOVERY";
    public static final String ACTION_GATT_FINISHED_SUBSCRIBING = PREFIX + "ACTION_GATT_FINISHED_SUBSCRIBING";
    public static final String ACTION_DATA_AVAILABLE = PREFIX + "ACTION_DATA_AVAILABLE";
    public static final String ERROR_SENDING_DATA = PREFIX + "ERROR_SENDING_DATA";
    public static final String DEVICE_DATA = PREFIX + "DEVICE_DATA";
    public static final String CHARACTERISTIC_UUID = PREFIX + "CHARACTERISTIC_UUID";
    public static final String HEX_DATA = PREFIX + "HEX_DATA";
    public static final String EXTRA_DATA = PREFIX + "EXTRA_DATA";

    /**
     * A connection counts as usable only if discovery finds this service.
     */
    public static final UUID OTA_SERVICE = UUID.fromString("2141e100-213a-11e6-b67b-9e71128cae77");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it turns notifications on.
     */
    public static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Returned by onBind so a client in the same process can call this service directly; each bind
     * gets a new binder for the same instance.
     */
    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    /**
     * Stays null until initialize runs, and connect refuses every address until then.
     */
    private BluetoothAdapter adapter;
    /**
     * One GATT client per address. An entry marks a connection this service still wants, which
     * onConnectionStateChange checks before reporting a drop.
     */
    private final HashMap<String, BluetoothGatt> connections = new HashMap<>();
    /** Notification descriptors still to write while subscribing, one at a time. */
    private ArrayDeque<BluetoothGattDescriptor> subscription;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public void initialize() {
        adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
    }

    public boolean connect(String address) {
        // Refuses any call before initialize and any malformed address such as "nope", since
        // checkBluetoothAddress needs uppercase hex pairs separated by colons. True means only
        // that a connection attempt began.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        // autoConnect false asks for a direct attempt. The result arrives later on gattCallback,
        // which starts discovery.
        connections.put(address, adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback));
        return true;
    }

    public void disconnect(String address) {
        // The entry goes first; an address never connected or already disconnected does nothing.
        BluetoothGatt gatt = connections.remove(address);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /** Turns on the OTA service's notifications, then broadcasts ACTION_GATT_FINISHED_SUBSCRIBING. */
    public void subscribe(String address) {
        BluetoothGatt gatt = connections.get(address);
        // Returns with no broadcast when the address has no connection or discovery did not find
        // the OTA service, so the caller hears nothing.
        BluetoothGattService service = gatt == null ? null : gatt.getService(OTA_SERVICE);
        if (service == null) {
            return;
        }
        // A new queue replaces any earlier one, so only one subscription runs at a time across all
        // devices.
        subscription = new ArrayDeque<>();
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION);
            // Queued only if the characteristic can notify, has the configuration descriptor and
            // accepts notification setup. On OtaDevice that is 2141e101 alone.
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                    && descriptor != null && gatt.setCharacteristicNotification(characteristic, true)) {
                subscription.add(descriptor);
            }
        }
        // With nothing queued, this broadcasts ACTION_GATT_FINISHED_SUBSCRIBING at once.
        subscribeNext(gatt);
    }

    /**
     * Writes one descriptor and returns; onDescriptorWrite calls back here for the next one, since
     * a GATT client runs one operation at a time.
     */
    private void subscribeNext(BluetoothGatt gatt) {
        BluetoothGattDescriptor descriptor = subscription.poll();
        if (descriptor == null) {
            // Cleared before the broadcast, so onDescriptorWrite ignores any later descriptor
            // writes.
            subscription = null;
            broadcast(new Intent(ACTION_GATT_FINISHED_SUBSCRIBING), gatt.getDevice().getAddress());
        } else {
            // Uses the API 33 form that takes the value directly, as writeData does.
            gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
    }

    /**
     * Tells the listener whether the write was made. A write not made, or refused, broadcasts ERROR_SENDING_DATA.
     */
    public void writeData(String address, BleCallbacks.ResponseListener listener, byte[] data, String characteristicUuid, String serviceUuid) {
        BluetoothGatt gatt = connections.get(address);
        // A missing connection, service or characteristic counts as a failed write. Once a
        // connection exists, a malformed UUID string throws IllegalArgumentException from
        // UUID.fromString.
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUuid));
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        // Here written means only that the write was accepted for sending; the device's own result
        // comes later in onCharacteristicWrite.
        boolean written = characteristic != null
                && gatt.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
        // The listener always hears first, with the same bytes it passed in, and the error
        // broadcast follows.
        listener.onResponse(written, data);
        if (!written) {
            broadcast(new Intent(ERROR_SENDING_DATA), address);
        }
    }

    private void broadcast(Intent intent, String address) {
        // Every event carries the device address in DEVICE_DATA and goes to this app's package
        // only.
        sendBroadcast(intent.putExtra(DEVICE_DATA, address).setPackage(getPackageName()));
    }

    /**
     * One callback shared by all connections; each event names its device by the address of the
     * gatt it came from.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(new Intent(ACTION_GATT_CONNECTED), gatt.getDevice().getAddress());
                // Discovery starts on every connect, and its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && connections.containsValue(gatt)) {
                // Not when disconnect asked for it: that has already dropped the connection.
                broadcast(new Intent(ACTION_GATT_DISCONNECTED), gatt.getDevice().getAddress());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A discovery that succeeds but lacks OTA_SERVICE counts as an error, the same as a
            // failed status.
            boolean found = status == BluetoothGatt.GATT_SUCCESS && gatt.getService(OTA_SERVICE) != null;
            broadcast(new Intent(found ? ACTION_GATT_SERVICES_DISCOVERED : ERROR_ON_SERVICE_DISCOVERY), gatt.getDevice().getAddress());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Null outside a subscription, so descriptor writes made at other times are ignored.
            // The write's status is not read, so a failed write still moves on to the next
            // descriptor.
            if (subscription != null) {
                subscribeNext(gatt);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only failures broadcast. A successful write is silent, and the device's answer
            // arrives as a notification.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                broadcast(new Intent(ERROR_SENDING_DATA), gatt.getDevice().getAddress());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // For the bytes 01 00 00 00 00 10, HEX_DATA is "01 00 00 00 00 10"; EXTRA_DATA holds
            // the same bytes decoded as UTF-8.
            broadcast(new Intent(ACTION_DATA_AVAILABLE)
                    .putExtra(CHARACTERISTIC_UUID, characteristic.getUuid().toString())
                    .putExtra(HEX_DATA, HexCodec.formatHex(HexCodec.bytesToHex(value)))
                    .putExtra(EXTRA_DATA, new String(value, StandardCharsets.UTF_8)), gatt.getDevice().getAddress());
        }
    };
}
