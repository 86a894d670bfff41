/*
 * Does nothing when run; INSTANCE is a shared stateless object.
 */
package app.bluetooth;

public final class NoOpRunnable implements Runnable {

    public static final NoOpRunnable INSTANCE = new NoOpRunnable();

    @Override
    public final void run() {
        // Intentionally empty
    }
}
