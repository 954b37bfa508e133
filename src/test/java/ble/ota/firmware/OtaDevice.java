/*
 * Simulates the BLE device under Robolectric. Its interceptor catches the GATT client the app
 * opens for the address and gives it an OTA service with a notifying 2141e101 and a writable
 * 2141e102. It then sits between that client and the app's callback, passing each event on. After
 * a write it passes on the write result, and if the result is success it answers with a six-byte
 * notification. answerStatus and writeStatus let tests force a failed answer or refused writes.
 */
package ble.ota.firmware;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.daikineurope.control.assistant.ota.ble.BluetoothService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

/** The BLE device: offers the OTA service, answers each packet on 2141e101 and keeps the firmware it received. */
public class OtaDevice extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    /**
     * Firmware bytes accepted so far; its size is the offset the device expects next.
     */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** The status byte of the answers (0 is good) and the GATT status of each write. */
    public byte answerStatus = 0;
    public int writeStatus = BluetoothGatt.GATT_SUCCESS;
    public BluetoothGatt gatt;
    BluetoothGattCallback app;
    BluetoothGattCharacteristic notify;

    public OtaDevice(String address) {
        // Hooks only this address; connections to any other address are not intercepted.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(this);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(BluetoothService.OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(
                UUID.fromString("2141e101-213a-11e6-b67b-9e71128cae77"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // This descriptor lets BluetoothService subscribe to 2141e101; 2141e102 has none and does
        // not notify, so it is never subscribed.
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothService.CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString("2141e102-213a-11e6-b67b-9e71128cae77"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(gatt).addDiscoverableService(service);
        // Lets setCharacteristicNotification succeed for this characteristic on the shadow GATT
        // client.
        shadowOf(gatt).allowCharacteristicNotification(notify);
        app = shadowOf(gatt).getGattCallback();
        // The app's callback is kept first and this object installed in its place, so every event
        // passes through here.
        shadowOf(gatt).setGattCallback(this);
        // Reports the connection, which leads BluetoothService to start service discovery.
        shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The app gets writeStatus rather than the real status, so a test can make every write
        // look refused.
        app.onCharacteristicWrite(gatt, characteristic, writeStatus);
        if (writeStatus == BluetoothGatt.GATT_SUCCESS) {
            byte[] packet = characteristic.getValue();
            // The first four bytes hold the offset. A packet whose offset differs from the current
            // size, such as a repeat, is not stored but still answered.
            if (ByteBuffer.wrap(packet).getInt() == received.size()) {
                received.write(packet, 4, packet.length - 4);
            }
            // The answer is 01, the status byte, then the held count as four big-endian bytes, for
            // example 01 00 00 00 00 10 after 16 bytes. It arrives as a 2141e101 notification.
            app.onCharacteristicChanged(gatt, notify, ByteBuffer.allocate(6).put((byte) 1).put(answerStatus).putInt(received.size()).array());
        }
    }
}
