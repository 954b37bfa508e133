/*
 * Wraps the Context calls that send and receive broadcasts by action name. send limits each intent
 * to this app's package with setPackage, so other apps never get it.
 */
package ble.ota.firmware.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Map;

/**
 * Sends and receives broadcasts within this app.
 */
public class BroadcastHelper {

    /**
     * Sends an intent of the given action, with each entry of data as a string extra, to this app only.
     */
    public static void send(Context context, String action, Map<String, String> data) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        // Only string extras are added; an empty map sends the bare action.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        context.sendBroadcast(intent);
    }

    /**
     * Filters on the action alone; the caller owns the receiver and must unregister it.
     */
    public static void register(Context context, String action, BroadcastReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(action));
    }
}
