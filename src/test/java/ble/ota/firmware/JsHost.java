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

/**
 * Plays React Native's part for the example and the tests: builds the React context on the Robolectric
 * application, gets the native module from the package, keeps the BLE_UPDATE_PROGRESS events and settles as the
 * JavaScript caller's promise.
 */
public class JsHost implements Promise {
    public final List<WritableMap> events = new ArrayList<>();
    /** What the promise was settled with, each time: the value, or "code: message". */
    public final List<Object> results = new ArrayList<>();
    public final FirmwareUpdateNativeModule module;

    public JsHost() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.jsModules.put(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (DeviceEventManagerModule.RCTDeviceEventEmitter) (name, data) -> {
                    if (name.equals("BLE_UPDATE_PROGRESS")) {
                        events.add((WritableMap) data);
                    }
                });
        module = (FirmwareUpdateNativeModule) new FirmwareUpdatePackage().createNativeModules(context).get(0);
    }

    /** Runs what waits on the main thread: the service binding, broadcasts and posted tasks. */
    public static void idle() {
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
