/*
 * Wraps one of five deferred jobs as a Callable. The constructor used picks the job and records it
 * in kind. call switches on kind and casts first and second back to the types that constructor
 * stored. Kind 0 sets up a WebSettings for caching, database and DOM storage and zoom, then
 * returns TRUE. Kind 1 looks up an app instance id string. Kind 2 assembles RequestParameters from
 * request info and two async values. Kind 3 runs a loader with a context. Kind 4 combines a JSON
 * result and response info into a ParsedResponse.
 */
package app.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.webkit.WebSettings;

import com.google.android.gms.internal.ads.InstanceIdSource;
import com.google.android.gms.internal.ads.RequestParameters;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

import adsupport.AdRequestInfo;
import adsupport.AsyncResult;
import adsupport.ContextLoadTask;
import adsupport.Flag;
import adsupport.FlagSettings;
import adsupport.Flags;
import adsupport.LazyProvider;
import adsupport.ParsedResponse;
import adsupport.RequestConfig;
import adsupport.ResponseInfo;

public final class DeferredTask implements Callable {
    /**
     * kind selects the branch in call, and the types of first and second depend on it. A new job
     * therefore needs an unused kind, a constructor storing the right types, and a matching case.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public DeferredTask(Context context, WebSettings webSettings) {
        this.kind = 0;
        this.first = context;
        this.second = webSettings;
    }

    /**
     * Context goes into first and the task into second, the reverse of the parameter order. This
     * matches the casts in case 3.
     */
    public DeferredTask(ContextLoadTask loadTask, Context context) {
        this.kind = 3;
        this.second = loadTask;
        this.first = context;
    }

    public DeferredTask(AdRequestInfo requestInfo, AsyncResult bundleResult) {
        this.kind = 2;
        this.first = requestInfo;
        this.second = bundleResult;
    }

    /**
     * Kind 4 has no case label of its own in call. It is handled by the default branch.
     */
    public DeferredTask(AsyncResult jsonResult, AsyncResult responseResult) {
        this.kind = 4;
        this.first = jsonResult;
        this.second = responseResult;
    }

    /**
     * As in the kind 3 constructor, context is stored in first and the source in second, matching
     * the casts in case 1.
     */
    public DeferredTask(InstanceIdSource instanceIdSource, Context context) {
        this.kind = 1;
        this.second = instanceIdSource;
        this.first = context;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws InterruptedException, ExecutionException {
        switch (this.kind) {
            case 0:
                Context context = (Context) this.first;
                WebSettings webSettings = (WebSettings) this.second;
                // App cache setup is skipped entirely when there is no cache directory. Database,
                // storage and zoom settings below are applied either way.
                if (context.getCacheDir() != null) {
                    webSettings.setAppCachePath(context.getCacheDir().getAbsolutePath());
                    webSettings.setAppCacheMaxSize(0L);
                    webSettings.setAppCacheEnabled(true);
                }
                webSettings.setDatabasePath(context.getDatabasePath("com.google.android.gms.ads.db").getAbsolutePath());
                webSettings.setDatabaseEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setDisplayZoomControls(false);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setSupportZoom(true);
                Flag<Boolean> textZoomFlag = Flags.fixedTextZoom;
                // Text zoom is pinned to 100 only when the fixedTextZoom flag reads true.
                // Otherwise the WebView's own text zoom is left unchanged.
                if (FlagSettings.instance.values.get(textZoomFlag).booleanValue()) {
                    webSettings.setTextZoom(100);
                }
                webSettings.setAllowContentAccess(false);
                return Boolean.TRUE;
            case 1:
                // The lookup result is cast to String, so a non-String value makes call throw
                // ClassCastException.
                return (String) ((InstanceIdSource) this.second).lookup("getAppInstanceId", (Context) this.first);
            case 2:
                AdRequestInfo requestInfo = (AdRequestInfo) this.first;
                AsyncResult bundleResult = (AsyncResult) this.second;
                Objects.requireNonNull(requestInfo);
                // The pending value is unwrapped twice: the LazyProvider yields an AsyncResult,
                // and that result's value is the String argument. The last two constructor
                // arguments are passed as null.
                return new RequestParameters((Bundle) bundleResult.get(), (RequestConfig) requestInfo.requestConfig, (ApplicationInfo) requestInfo.applicationInfo, (String) requestInfo.label, (List) requestInfo.entries, (PackageInfo) requestInfo.packageInfo, (String) ((AsyncResult) ((LazyProvider) requestInfo.pendingValue).get()).get(), (String) requestInfo.extra, null, null);
            case 3:
                ContextLoadTask loadTask = (ContextLoadTask) this.second;
                Context context2 = (Context) this.first;
                return loadTask.loader.load(context2);
            default:
                AsyncResult jsonResult = (AsyncResult) this.first;
                AsyncResult responseResult = (AsyncResult) this.second;
                // The JSON result is read before the response info. A failure in either get
                // propagates out of call.
                return new ParsedResponse((JSONObject) jsonResult.get(), (ResponseInfo) responseResult.get());
        }
    }
}
