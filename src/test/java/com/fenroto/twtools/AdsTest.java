/*
 * Robolectric tests of the ad support code. They cover banner loading in both activities, how
 * SignalReceiver reacts according to the object it wraps, the DeferredTask variants chosen by
 * their constructor arguments, VideoController callback registration in either order, and the
 * fields of SizedMediationAdConfiguration. The networkType helper fakes the active network and
 * returns the code that SignalReceiver records for it.
 */
package com.fenroto.twtools;

import static com.fenroto.twtools.Idle.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.webkit.WebSettings;
import android.webkit.WebView;

import adsinternal.AdSizeParcel;
import adsinternal.VideoControllerBinder;
import adsinternal.VideoLifecycleCallbacksWrapper;
import adsupport.AdRequestInfo;
import adsupport.AsyncResult;
import adsupport.BroadcastCallback;
import adsupport.ContextLoadTask;
import adsupport.LazyProvider;
import adsupport.ParsedResponse;
import adsupport.ResponseInfo;
import adsupport.ScreenStateMonitor;
import adsupport.StateTracker;
import app.ads.DeferredTask;
import app.ads.SignalReceiver;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.internal.util.ScreenStatus;
import com.google.android.gms.ads.mediation.SizedMediationAdConfiguration;
import com.google.android.gms.internal.ads.InstanceIdSource;
import com.google.android.gms.internal.ads.NetworkTypeReceiver;
import com.google.android.gms.internal.ads.RequestParameters;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void bannerRequestsLoadIntoBothAdViews() {
        // setup() runs create, start and resume, so any request loaded during startup is already
        // in place when the assertions run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class).setup().get();

        assertNotNull(main.adView.request);
        assertNotNull(popup.adView.request);
        // The popup's ad view also shows the text "Ad" once it is set up.
        assertEquals("Ad", popup.adView.getText().toString());
    }

    /**
     * Installs a fake active network with the given type, subtype and connection state on the
     * shadow ConnectivityManager. It then feeds a CONNECTIVITY_ACTION broadcast to a
     * SignalReceiver that wraps a fresh NetworkTypeReceiver and returns the code that receiver
     * stored.
     */
    private static int networkType(int type, int subtype, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, subtype, true, connected));
        NetworkTypeReceiver receiver = new NetworkTypeReceiver();
        // The receiver starts at -1, so a broadcast that records nothing comes back as -1 and
        // cannot be mistaken for a real code.
        receiver.networkType = -1;
        new SignalReceiver(receiver).onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return receiver.networkType;
    }

    @Test
    public void signalReceiverMapsNetworkTypes() {
        // A disconnected network gives 1 whatever its type. Connected Wi-Fi gives 2. Mobile
        // subtypes 1 and 3 give 3 and 4, subtype 18 also gives 2, subtype 20 gives 9, and an
        // unmatched subtype 0 falls back to 6. Ethernet gives 7 and Bluetooth gives 8.
        assertEquals(1, networkType(ConnectivityManager.TYPE_WIFI, 0, false));
        assertEquals(2, networkType(ConnectivityManager.TYPE_WIFI, 0, true));
        assertEquals(3, networkType(ConnectivityManager.TYPE_MOBILE, 1, true));
        assertEquals(4, networkType(ConnectivityManager.TYPE_MOBILE, 3, true));
        assertEquals(2, networkType(ConnectivityManager.TYPE_MOBILE, 18, true));
        assertEquals(9, networkType(ConnectivityManager.TYPE_MOBILE, 20, true));
        assertEquals(6, networkType(ConnectivityManager.TYPE_MOBILE, 0, true));
        assertEquals(7, networkType(ConnectivityManager.TYPE_ETHERNET, 0, true));
        assertEquals(8, networkType(ConnectivityManager.TYPE_BLUETOOTH, 0, true));
        // From API 29 a type 5 (LTE, WiMAX) goes to a telephony listener instead of a report.
        assertEquals(-1, networkType(ConnectivityManager.TYPE_MOBILE_DUN, 13, true));
        // WiMAX takes the same path as the LTE case above and leaves the preset -1 untouched.
        assertEquals(-1, networkType(ConnectivityManager.TYPE_WIMAX, 0, true));
    }

    @Test
    public void signalReceiverScreenStateTrackerAndCallback() {
        // The same ScreenStatus is shared across two receivers: user present sets the flag and
        // screen off clears it again.
        ScreenStatus presence = new ScreenStatus();
        new SignalReceiver(presence).onReceive(app(), new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(presence.userPresent);
        new SignalReceiver(presence).onReceive(app(), new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(presence.userPresent);

        ScreenStateMonitor monitor = new ScreenStateMonitor();
        SignalReceiver screen = new SignalReceiver(monitor);
        screen.onReceive(app(), new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(monitor.screenOff);
        // With the keyguard in restricted input mode, a screen-on broadcast must leave screenOff
        // set; only the later user-present broadcast clears it.
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        screen.onReceive(app(), new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(monitor.screenOff);
        // A null intent must not throw, and it leaves the state as it was.
        screen.onReceive(app(), null);
        screen.onReceive(app(), new Intent(Intent.ACTION_USER_PRESENT));
        assertFalse(monitor.screenOff);

        StateTracker tracker = new StateTracker();
        // For a StateTracker or a BroadcastCallback the action does not matter: any broadcast
        // moves the tracker to state 3 and counts one broadcast on the callback.
        new SignalReceiver(tracker).onReceive(app(), new Intent("any"));
        assertEquals(3, tracker.state);

        BroadcastCallback callback = new BroadcastCallback();
        new SignalReceiver(callback).onReceive(app(), new Intent("any"));
        assertEquals(1, callback.broadcasts);
    }

    @Test
    public void deferredTaskKinds() throws Exception {
        WebSettings settings = new WebView(app()).getSettings();
        // The Context plus WebSettings variant returns TRUE after turning on DOM storage, and text
        // zoom is left at 100.
        assertEquals(Boolean.TRUE, new DeferredTask(app(), settings).call());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(100, settings.getTextZoom());

        InstanceIdSource source = new InstanceIdSource();
        // The InstanceIdSource variant returns whatever value the source holds under the
        // "getAppInstanceId" key.
        source.values.put("getAppInstanceId", "instance-1");
        assertEquals("instance-1", new DeferredTask(source, app()).call());

        AdRequestInfo info = new AdRequestInfo();
        info.label = "label";
        info.pendingValue = new LazyProvider(() -> new AsyncResult("pending"));
        Bundle extras = new Bundle();
        // The AdRequestInfo plus AsyncResult variant builds RequestParameters that keep the same
        // extras bundle (checked by identity), copy the label and take the value the LazyProvider
        // resolves to.
        RequestParameters parameters = (RequestParameters) new DeferredTask(info, new AsyncResult(extras)).call();
        assertSame(extras, parameters.extras);
        assertEquals("label", parameters.label);
        assertEquals("pending", parameters.pendingValue);

        ContextLoadTask load = new ContextLoadTask(Context::getPackageName);
        // The ContextLoadTask variant applies its function to the context, here giving the app's
        // package name.
        assertEquals("com.fenroto.twtools", new DeferredTask(load, app()).call());

        JSONObject json = new JSONObject("{\"a\":1}");
        ResponseInfo response = new ResponseInfo();
        // Two AsyncResults holding a JSONObject and a ResponseInfo are paired into a
        // ParsedResponse, and both objects keep their identity.
        ParsedResponse parsed = (ParsedResponse) new DeferredTask(new AsyncResult(json), new AsyncResult(response)).call();
        assertSame(json, parsed.json);
        assertSame(response, parsed.responseInfo);
    }

    @Test
    public void videoControllerRegistersWhicheverComesSecond() {
        // The callbacks must reach the binder's wrapper whether the controller receives the binder
        // first or the callbacks first.
        VideoController.VideoLifecycleCallbacks callbacks = new VideoController.VideoLifecycleCallbacks() {};
        VideoControllerBinder binder = new VideoControllerBinder();
        VideoController controller = new VideoController();
        controller.setController(binder);
        controller.setVideoLifecycleCallbacks(callbacks);
        assertSame(callbacks, binder.callbacks.callbacks);

        binder = new VideoControllerBinder();
        controller = new VideoController();
        controller.setVideoLifecycleCallbacks(callbacks);
        controller.setController(binder);
        assertSame(callbacks, binder.callbacks.callbacks);

        // A binder whose registration throws RemoteException must not make setController throw,
        // and the controller keeps the callbacks it already holds.
        VideoControllerBinder failing = new VideoControllerBinder() {
            @Override
            public void registerLifecycleCallbacks(VideoLifecycleCallbacksWrapper wrapper) throws RemoteException {
                throw new RemoteException("gone");
            }
        };
        controller.setController(failing);
        assertSame(callbacks, controller.callbacks);
    }

    @Test
    public void sizedMediationConfigurationHandsOnItsArguments() {
        Bundle server = new Bundle();
        // Only four of the eleven arguments are checked. assertSame shows that the server bundle
        // object itself is kept.
        SizedMediationAdConfiguration configuration = new SizedMediationAdConfiguration(app(), "unit", server,
                new Bundle(), true, null, 1990, 1, "consent", "vendor", new AdSizeParcel());
        assertEquals("unit", configuration.adUnit);
        assertSame(server, configuration.serverParameters);
        assertEquals(1990, configuration.yearOfBirth);
        assertEquals("vendor", configuration.iabVendor);
    }
}
