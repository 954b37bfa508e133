/*
 * Names the action that carries OTA status changes within this app.
 */
package ble.ota.firmware.broadcast;

/**
 * Broadcast actions of the OTA update.
 */
public class OtaBroadcast {
    public static final String OTA_STATUS_CHANGED = "ble.ota.firmware.OTA_STATUS_CHANGED";
}
