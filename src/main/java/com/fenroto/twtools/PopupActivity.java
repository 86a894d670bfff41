/*
 * Shows a popup with the connected pods' name and their left, case and right charge levels, all
 * read from the default SharedPreferences. onCreate binds the views and tells receivers to finish
 * the main screen. It then starts ad initialization, fills the fields through updatePods when
 * podsConnected is true, tints the three images' vector paths with appPodsColor, and schedules
 * dismissRunnable after the appPopupTimeout delay. onPostCreate then queues refreshRunnable after
 * 100 ms. updatePods either redraws the values or, once podsConnected is false, cancels the
 * timeout and closes the popup; both closing paths go through the activity field set at the start
 * of onCreate.
 */
package com.fenroto.twtools;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import app.bluetooth.AdInitializationListener;
import app.bluetooth.NoOpRunnable;
import app.bluetooth.PopupCloseClickListener;
import app.bluetooth.PreferenceChangeListener;
import app.bluetooth.ScanStartRunnable;

import ui.BaseActivity;

import vector.VectorPathFinder;

/**
 * Activity che mostra un popup con le informazioni delle cuffie.
 */
public class PopupActivity extends BaseActivity {

    /**
     * Holds this same activity. It is assigned at the start of onCreate, and dismissRunnable and
     * updatePods call onBackPressed through it, so it must be set before either of them runs.
     */
    public PopupActivity activity;

    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * activity, the main thread. onPostCreate queues refreshRunnable here.
     */
    public final Handler handler = new Handler(Looper.myLooper());
    public final Runnable noOpRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Do nothing
        }
    };

    public final Runnable idleRunnable = NoOpRunnable.INSTANCE;
    /**
     * Constructed with this activity and queued on handler by onPostCreate with a 100 ms delay.
     */
    public final Runnable refreshRunnable = new ScanStartRunnable(this);
    /**
     * Bound by findViewById in onCreate. updatePods writes to these views without null checks, so
     * they must be bound before it runs.
     */
    public TextView nameText, leftPodText, casePodText, rightPodText;
    public ImageView leftPodImage, casePodImage, rightPodImage;
    public SharedPreferences preferences;
    public View contentLayout;
    public AdView adView;

    /**
     * Registered on the default preferences in onCreate and unregistered in onDestroy, so it only
     * receives changes made while this activity exists.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new PreferenceChangeListener(this);

    /**
     * Base for the type checks: NONE + 3 gives 3. That value selects the ic_*_pro drawables when
     * it is the podsType, and hides the left and right views when it is the podsConnectionType.
     */
    public static final int NONE = 0;
    /**
     * Kept apart from handler so that removeCallbacks(dismissRunnable) in updatePods cancels only
     * the timeout.
     */
    public final Handler timeoutHandler = new Handler(Looper.myLooper());
    /**
     * Closes the popup through onBackPressed when the timeout posted at the end of onCreate fires.
     */
    public final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            activity.onBackPressed();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything that may call updatePods, because updatePods' disconnected branch
        // goes through this field.
        activity = PopupActivity.this;

        setContentView(R.layout.activity_popup);

        // LocalBroadcastManager delivers this only to receivers registered in the same process for
        // the finishMainActivity action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("finishMainActivity"));

        adView = findViewById(R.id.adViewPopup);

        MobileAds.initialize(PopupActivity.this, new AdInitializationListener(PopupActivity.this));

        contentLayout = findViewById(R.id.contentLayout);
        contentLayout.setOnClickListener(new PopupCloseClickListener(this));
        nameText = findViewById(R.id.textViewNamePopup);
        leftPodText = findViewById(R.id.textViewLeftPodPopup);
        casePodText = findViewById(R.id.textViewCasePodsPopup);
        rightPodText = findViewById(R.id.textViewRightPodPopup);
        leftPodImage = findViewById(R.id.imageViewLeftPodPopup);
        casePodImage = findViewById(R.id.imageViewCasePodsPopup);
        rightPodImage = findViewById(R.id.imageViewRightPodPopup);


        preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

        // With podsConnectionType 3 only the middle slot stays. The left and right images and
        // texts are set to GONE, so they take no layout space.
        if (preferences.getInt("podsConnectionType", NONE) == (NONE + 3)) {
            leftPodImage.setVisibility(View.GONE);
            rightPodImage.setVisibility(View.GONE);
            leftPodText.setVisibility(View.GONE);
            rightPodText.setVisibility(View.GONE);
        }

        // Skipped when disconnected, so the texts keep their layout values; the paths below are
        // tinted either way.
        if (preferences.getBoolean("podsConnected", false))
            updatePods(preferences);

        // The -1 defaults match no tested type. Missing keys therefore fall through to ic_case,
        // ic_pods_left and ic_pods_right, unless podsIsSingle is true, which picks ic_pods_single
        // for the case image.
        final SharedPreferences prefs = preferences;
        final int podsType = prefs.getInt("podsType", -1);
        final int podsConnectionType = prefs.getInt("podsConnectionType", -1);
        final boolean podsIsSingle = prefs.getBoolean("podsIsSingle", false);

        // Every named path of the chosen drawable gets the same colour. Color.parseColor throws on
        // text it cannot parse; the default #6200ee parses.
        if (casePodImage != null) {
            // podsType 3 recolours paths 1 to 3 of ic_case_pro. Single pods or connection type 3
            // recolour paths 1 to 6 of ic_pods_single. Anything else recolours paths 1 to 3 of
            // ic_case.
            if (podsType == (NONE + 3)) {
                VectorPathFinder finder = new VectorPathFinder(this, R.drawable.ic_case_pro, casePodImage);
                finder.findPathByName("path1").fillColor =
                        Color.parseColor(prefs.getString("appPodsColor", "#6200ee"));
                finder.findPathByName("path2").fillColor =
                        Color.parseColor(prefs.getString("appPodsColor", "#6200ee"));
                finder.findPathByName("path3").fillColor =
                        Color.parseColor(prefs.getString("appPodsColor", "#6200ee"));
            } else if (podsIsSingle || podsConnectionType == (NONE + 3)) {
                VectorPathFinder finder = new VectorPathFinder(this, R.drawable.ic_pods_single, casePodImage);
                finder.findPathByName("path1").fillColor =
                        Color.parseColor(prefs.getString("appPodsColor", "#6200ee"));
                finder.findPathByName("path2").fillColor =
                        Color.parseColor(prefs.getString("appPodsColor", "#6200ee"));
                finder.findPathByName("path3").fillColor =
                        Color.parseColor(prefs.getString("appPodsColor", "#6200ee"));
                finder.findPathByName("path4").fillColor =
                        Color.parseColor(prefs.getString("appPodsColor", "#6200ee"));
                finder.findPathByName("path5").fillColor =
                        Color.parseColor(prefs.getString("appPodsColor", "#6200ee"));
                finder.findPathByName("path6").fillColor =
                        Color.parseColor(prefs.getString("appPodsColor", "#6200ee"));
            } else {
                VectorPathFinder finder = new VectorPathFinder(this, R.drawable.ic_case, casePodImage);
                finder.findPathByName("path1").fillColor =
                        Color.parseColor(prefs.getString("appPodsColor", "#6200ee"));
                finder.findPathByName("path2").fillColor =
                        Color.parseColor(prefs.getString("appPodsColor", "#6200ee"));
                finder.findPathByName("path3").fillColor =
                        Color.parseColor(prefs.getString("appPodsColor", "#6200ee"));
            }
            // Requests a redraw so the changed fill colours appear.
            casePodImage.invalidate();
        }

        if (leftPodImage != null) {
            // The pro drawable gets paths 1 to 3 recoloured and the standard one only path1. The
            // right image below follows the same rule.
            if (podsType == (NONE + 3)) {
                VectorPathFinder finder = new VectorPathFinder(this, R.drawable.ic_pods_pro_left, leftPodImage);
                finder.findPathByName("path1").fillColor =
                        Color.parseColor(prefs.getString("appPodsColor", "#6200ee"));
                finder.findPathByName("path2").fillColor =
                        Color.parseColor(prefs.getString("appPodsColor", "#6200ee"));
                finder.findPathByName("path3").fillColor =
                        Color.parseColor(prefs.getString("appPodsColor", "#6200ee"));
            } else
                new VectorPathFinder(this, R.drawable.ic_pods_left, leftPodImage).findPathByName("path1").fillColor =
                        Color.parseColor(prefs.getString("appPodsColor", "#6200ee"));
            leftPodImage.invalidate();
        }

        if (rightPodImage != null) {
            if (podsType == (NONE + 3)) {
                VectorPathFinder finder = new VectorPathFinder(this, R.drawable.ic_pods_pro_right, rightPodImage);
                finder.findPathByName("path1").fillColor =
                        Color.parseColor(prefs.getString("appPodsColor", "#6200ee"));
                finder.findPathByName("path2").fillColor =
                        Color.parseColor(prefs.getString("appPodsColor", "#6200ee"));
                finder.findPathByName("path3").fillColor =
                        Color.parseColor(prefs.getString("appPodsColor", "#6200ee"));
            } else
                new VectorPathFinder(this, R.drawable.ic_pods_right, rightPodImage).findPathByName("path1").fillColor =
                        Color.parseColor(prefs.getString("appPodsColor", "#6200ee"));
            rightPodImage.invalidate();
        }

        // appPopupTimeout is stored as a string of milliseconds, and parseInt throws on
        // non-numeric text. With the default, dismissal is scheduled 5000 ms from now on the
        // uptime clock, the same as postDelayed(dismissRunnable, 5000).
        int delay = Integer.parseInt(preferences.getString("appPopupTimeout", "5000"));
        timeoutHandler.postAtTime(dismissRunnable, SystemClock.uptimeMillis() + delay);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so preference changes stop reaching this activity
        // once it is destroyed.
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Removing first leaves at most one pending copy of refreshRunnable if onPostCreate runs
        // again.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 100);
    }

    /**
     * Fills the name and charge texts from preferences and picks drawables by podsType and
     * podsIsSingle. A charge of 127, which is also the default for a missing key, means no
     * reading: the text shows --- and the image fades to 0.2 alpha. For example, podsLeft 85 gives
     * 85% at full alpha.
     */
    public final void updatePods(SharedPreferences preferences) {
        final boolean podsIsSingle = preferences.getBoolean("podsIsSingle", false);

        if (preferences.getBoolean("podsConnected", false)) {
            String nameString = preferences.getString("podsName", "---");
            nameText.setText(nameString);

            int leftPodRaw = preferences.getInt("podsLeft", 127);
            if (leftPodRaw != 127) {
                String leftPodString = leftPodRaw + "%";
                leftPodText.setText(leftPodString);
                leftPodImage.setAlpha(1.0f);
            } else {
                leftPodText.setText("---");
                leftPodImage.setAlpha(0.2F);
            }

            int casePodsRaw = preferences.getInt("podsCase", 127);
            int singlePodRaw = preferences.getInt("podsSingle", 127);
            // podsIsSingle decides whether podsSingle or podsCase is printed; 127 there shows the
            // no-reading placeholder.
            int casePodsCharge = podsIsSingle ? singlePodRaw : casePodsRaw;
            if (casePodsCharge != 127) {
                String casePodsString = casePodsCharge + "%";
                casePodText.setText(casePodsString);
                casePodImage.setAlpha(1.0f);
            } else {
                casePodText.setText("---");
                casePodImage.setAlpha(0.2F);
            }

            int rightPodRaw = preferences.getInt("podsRight", 127);
            if (rightPodRaw != 127) {
                String rightPodString = rightPodRaw + "%";
                rightPodText.setText(rightPodString);
                rightPodImage.setAlpha(1.0f);
            } else {
                rightPodText.setText("---");
                rightPodImage.setAlpha(0.2F);
            }

            // Unlike onCreate, a connection type of 3 alone does not pick ic_pods_single here;
            // only podsIsSingle does.
            if (preferences.getInt("podsType", -1) == 3) {
                leftPodImage.setImageDrawable(AppCompatResources.getDrawable(PopupActivity.this, R.drawable.ic_pods_pro_left));
                casePodImage.setImageDrawable(AppCompatResources.getDrawable(PopupActivity.this, R.drawable.ic_case_pro));
                rightPodImage.setImageDrawable(AppCompatResources.getDrawable(PopupActivity.this, R.drawable.ic_pods_pro_right));
            } else {
                if (podsIsSingle) {
                    leftPodImage.setImageDrawable(AppCompatResources.getDrawable(PopupActivity.this, R.drawable.ic_pods_left));
                    casePodImage.setImageDrawable(AppCompatResources.getDrawable(PopupActivity.this, R.drawable.ic_pods_single));
                } else {
                    leftPodImage.setImageDrawable(AppCompatResources.getDrawable(PopupActivity.this, R.drawable.ic_pods_left));
                    casePodImage.setImageDrawable(AppCompatResources.getDrawable(PopupActivity.this, R.drawable.ic_case));
                }
                rightPodImage.setImageDrawable(AppCompatResources.getDrawable(PopupActivity.this, R.drawable.ic_pods_right));
            }
        } else {
            try {
                // Cancelling the pending timeout first stops dismissRunnable from calling
                // onBackPressed a second time. Any exception raised while closing is swallowed.
                timeoutHandler.removeCallbacks(dismissRunnable);
                activity.onBackPressed();
            } catch (Exception e) {
                // Nothing to do
            }
        }
    }
}
