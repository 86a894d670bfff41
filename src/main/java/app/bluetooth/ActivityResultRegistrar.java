package app.bluetooth;

import com.fenroto.twtools.MainActivity;
import com.fenroto.twtools.PopupActivity;

/**
 * kind picks which activity's adView receives a fresh request each time a status arrives.
 */
public final class ActivityResultRegistrar implements d2.c_2 {

    public final int kind;
    public final java.lang.Object target;

    @Override
    public final void a(d2.b_2 status) {
        // The status argument is never read; every call builds and loads a new request.
        switch (this.kind) {
            case 0: {

                // Get activity instance
                MainActivity mainActivity = (MainActivity) this.target;

                // Load a new request into the ad view
                z1.d_2.a_2 aRRequest = new z1.d_2.a_2();
                z1.d_2 aR = new z1.d_2(aRRequest);
                mainActivity.adView.a(aR);
                return;
            }
            default: {

                // Get activity instance
                PopupActivity popupActivity = ((PopupActivity) this.target);

                // Load a new request into the ad view
                z1.d_2.a_2 aRRequest = new z1.d_2.a_2();
                z1.d_2 aR = new z1.d_2(aRRequest);
                popupActivity.adView.a(aR);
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
