/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: wraps the
 * video lifecycle callbacks for the binder.
 */
package adsinternal;

import com.google.android.gms.ads.VideoController;

public final class VideoLifecycleCallbacksWrapper {
    public final VideoController.VideoLifecycleCallbacks callbacks;

    public VideoLifecycleCallbacksWrapper(VideoController.VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}
