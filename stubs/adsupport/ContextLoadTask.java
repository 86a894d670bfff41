/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: a loader
 * that runs with a context.
 */
package adsupport;

import android.content.Context;

public final class ContextLoadTask {
    public final Loader loader;

    public ContextLoadTask(Loader loader) {
        this.loader = loader;
    }

    public interface Loader {
        Object load(Context context);
    }
}
