/*
 * Queues tasks onto the main thread, always later, even when called there.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    /**
     * Runs the task on the main thread.
     */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
