/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: the video
 * controller's binder, which keeps the callbacks registered with it.
 */
package adsinternal;

import android.os.RemoteException;

public class VideoControllerBinder {
    public VideoLifecycleCallbacksWrapper callbacks;

    public void registerLifecycleCallbacks(VideoLifecycleCallbacksWrapper callbacks) throws RemoteException {
        this.callbacks = callbacks;
    }
}
