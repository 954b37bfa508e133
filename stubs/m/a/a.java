// Stand-in for the logger the code calls: b logs debug with format arguments, c an error, on android.util.Log.
package m.a;

import android.util.Log;

public class a {
    private static final String TAG = "BleOta";

    public static void b(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void c(String message) {
        Log.e(TAG, message);
    }
}
