/*
 * Plays the JavaScript side for tests. It builds the module through FirmwareUpdatePackage on a
 * context whose event emitter records payloads. It also acts as the Promise, so settlings appear
 * in results in call order. Since Robolectric holds main-thread work, tests call idle before
 * reading events or results.
 */
package ble.ota.firmware;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Plays React Native and the JavaScript caller: keeps the progress events and the promise's results. */
public class JsHost implements Promise {
    public final List<WritableMap> events = new ArrayList<>();
    /** Each settling: the value, or "code: message". */
    public final List<Object> results = new ArrayList<>();
    public final FirmwareUpdateNativeModule module;

    public JsHost() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Only BLE_UPDATE_PROGRESS payloads are kept; any other event name is dropped.
        context.jsModules.put(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (DeviceEventManagerModule.RCTDeviceEventEmitter) (name, data) -> {
                    if (name.equals("BLE_UPDATE_PROGRESS")) {
                        events.add((WritableMap) data);
                    }
                });
        // Going through the package also sets AppHolder.context, since the module's constructor
        // does that.
        module = (FirmwareUpdateNativeModule) new FirmwareUpdatePackage().createNativeModules(context).get(0);
    }

    /** Runs what waits on the main thread. */
    public static void idle() {
        // Runs every task now due on the main looper, including the service binding and posted
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void resolve(Object value) {
        results.add(value);
    }

    @Override
    public void reject(String code, String message) {
        results.add(code + ": " + message);
    }
}
