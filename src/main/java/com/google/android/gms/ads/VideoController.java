/*
 * Pairs video lifecycle callbacks with a video controller binder that may arrive before or after
 * them. Whichever setter runs second registers the callbacks, wrapped in
 * VideoLifecycleCallbacksWrapper, so the order of the two calls does not matter. Both fields are
 * read and written only while holding lock.
 */
package com.google.android.gms.ads;

import android.os.RemoteException;

import androidx.annotation.RecentlyNonNull;

import javax.annotation.concurrent.GuardedBy;

import adsinternal.VideoControllerBinder;
import adsinternal.VideoLifecycleCallbacksWrapper;

public final class VideoController {
    public final Object lock = new Object();
    @GuardedBy("lock")
    public VideoControllerBinder controller;
    @GuardedBy("lock")
    public VideoLifecycleCallbacks callbacks;

    public VideoController() {
    }

    public void setVideoLifecycleCallbacks(@RecentlyNonNull VideoLifecycleCallbacks callbacks) {
        synchronized(this.lock) {
            this.callbacks = callbacks;
            if (this.controller != null) {
                try {
                    // A RemoteException is logged and not rethrown. The callbacks stay stored and
                    // are registered again by a later setController.
                    this.controller.registerLifecycleCallbacks(new VideoLifecycleCallbacksWrapper(callbacks));
                } catch (RemoteException e) {
                    logging.AdsLogger.logError("Unable to call setVideoLifecycleCallbacks on video controller.", e);
                }
            }

        }
    }

    public final void setController(VideoControllerBinder controller) {
        synchronized(this.lock) {
            this.controller = controller;
            if (this.callbacks != null) {
                // Java monitors are reentrant, so entering lock again from the same thread does
                // not block.
                this.setVideoLifecycleCallbacks(this.callbacks);
            }

        }
    }

    /**
     * Every method has an empty default, so subclasses override only the events they need.
     */
    public abstract static class VideoLifecycleCallbacks {
        public VideoLifecycleCallbacks() {
        }

        public void onVideoStart() {
        }

        public void onVideoEnd() {
        }

        public void onVideoPause() {
        }
    }
}
