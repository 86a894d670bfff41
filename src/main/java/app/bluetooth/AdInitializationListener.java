/*
 * Reacts to the Mobile Ads SDK reporting that initialization is complete by loading a fresh banner
 * request into the adView of the activity it was built with. Each constructor fixes kind (0 for
 * MainActivity, 1 for PopupActivity) together with target, and onInitializationComplete casts
 * target back according to kind. Because only these constructors set both fields, the cast always
 * matches the stored activity.
 */
package app.bluetooth;

import com.fenroto.twtools.MainActivity;
import com.fenroto.twtools.PopupActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * kind picks which activity's adView receives a fresh request each time a status arrives.
 */
public final class AdInitializationListener implements OnInitializationCompleteListener {

    public final int kind;
    /**
     * Kept as a plain Object and cast back by kind, so kind and target must always be set
     * together.
     */
    public final java.lang.Object target;

    @Override
    public final void onInitializationComplete(InitializationStatus status) {
        // The status argument is never read; every call builds and loads a new request.
        switch (this.kind) {
            case 0: {

                // Get activity instance
                MainActivity mainActivity = (MainActivity) this.target;

                // Load a new request into the ad view
                AdRequest.Builder builder = new AdRequest.Builder();
                AdRequest request = new AdRequest(builder);
                mainActivity.adView.loadAd(request);
                return;
            }
            // Every kind other than 0 lands here, and only the PopupActivity constructor produces
            // such a kind.
            default: {

                // Get activity instance
                PopupActivity popupActivity = ((PopupActivity) this.target);

                // Load a new request into the ad view
                AdRequest.Builder builder = new AdRequest.Builder();
                AdRequest request = new AdRequest(builder);
                popupActivity.adView.loadAd(request);
                return;
            }
        }
    }
    
    public AdInitializationListener(final MainActivity activity) {
        this.kind = 0;
        this.target = activity;
    }
    
    public AdInitializationListener(final PopupActivity activity) {
        this.kind = 1;
        this.target = activity;
    }
}
