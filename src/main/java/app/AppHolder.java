/*
 * Static slot for the application Context, filled by the native module's constructor.
 */
package app;

import android.content.Context;

/**
 * Holds the application context for code that has none of its own. The start sets it.
 */
public class AppHolder {
    public static Context context;
}
