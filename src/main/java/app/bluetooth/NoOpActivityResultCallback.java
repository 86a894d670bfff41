/*
 * Activity result callback that discards any result, shared through one stateless INSTANCE.
 */
package app.bluetooth;

public final class NoOpActivityResultCallback implements androidx.activity.result.ActivityResultCallback {

    public static final NoOpActivityResultCallback INSTANCE = new NoOpActivityResultCallback();

    @Override
    public final void onActivityResult(final java.lang.Object result) {
    }
}
