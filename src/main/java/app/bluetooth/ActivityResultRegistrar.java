package app.bluetooth;

import com.fenroto.twtools.MainActivity;
import com.fenroto.twtools.PopupActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * kind picks which activity's adView receives a fresh request each time a status arrives.
 */
public final class ActivityResultRegistrar implements OnInitializationCompleteListener {

    public final int kind;
    public final java.lang.Object target;

    @Override
    public final void onInitializationComplete(InitializationStatus status) {
        // The status argument is never read; every call builds and loads a new request.
        switch (this.kind) {
            case 0: {

                // Get activity instance
                MainActivity mainActivity = (MainActivity) this.target;

                // Load a new request into the ad view
                AdRequest.Builder aRRequest = new AdRequest.Builder();
                AdRequest aR = new AdRequest(aRRequest);
                mainActivity.adView.loadAd(aR);
                return;
            }
            default: {

                // Get activity instance
                PopupActivity popupActivity = ((PopupActivity) this.target);

                // Load a new request into the ad view
                AdRequest.Builder aRRequest = new AdRequest.Builder();
                AdRequest aR = new AdRequest(aRRequest);
                popupActivity.adView.loadAd(aR);
                return;
            }
        }
    }
    
    public ActivityResultRegistrar(final MainActivity activity) {
        this.kind = 0;
        this.target = activity;
    }
    
    public ActivityResultRegistrar(final PopupActivity activity) {
        this.kind = 1;
        this.target = activity;
    }
}
