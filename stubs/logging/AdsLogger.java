/*
 * Stand-in for the Google Mobile Ads SDK's logger, which the registries here do not serve.
 */
package logging;

import android.util.Log;

public final class AdsLogger {

    public static void logError(String message, Throwable error) {
        Log.e("Ads", message, error);
    }
}
