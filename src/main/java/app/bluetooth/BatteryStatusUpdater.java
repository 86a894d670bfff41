package app.bluetooth;

import android.content.SharedPreferences;

import com.fenroto.twtools.MainActivity;
import com.fenroto.twtools.R;

import java.util.Objects;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

/**
 * Pushes one status snapshot into MainActivity's views. A level of 127 means unknown and shows
 * "---" with the image dimmed to 0.2 alpha. leftName and rightName are one-element arrays whose
 * slot 0 is filled in here when null, so the caller sees the replacement.
 */
public final class BatteryStatusUpdater implements Runnable {
    public final MainActivity activity;
    public final int altModelType;
    public final int caseLevel;
    public final int leftLevel;
    public final boolean leftInCase;
    public final int rightLevel;
    public final int singleLevel;
    public final String[] leftName;
    public final String[] rightName;
    public final int modelType;
    public final SharedPreferences prefs;

    public BatteryStatusUpdater(MainActivity mainActivity, int leftLevel, int rightLevel, int caseLevel, boolean leftInCase, int singleLevel, String[] leftName, String[] rightName, int modelType, int altModelType, SharedPreferences sharedPreferences) {
        this.activity = mainActivity;
        this.leftLevel = leftLevel;
        this.rightLevel = rightLevel;
        this.caseLevel = caseLevel;
        this.leftInCase = leftInCase;
        this.singleLevel = singleLevel;
        this.leftName = leftName;
        this.rightName = rightName;
        this.modelType = modelType;
        this.altModelType = altModelType;
        this.prefs = sharedPreferences;
    }

    @Override
    public final void run() {
        CharSequence charSequence;
        MainActivity mainActivity = this.activity;
        int leftLevel = this.leftLevel;
        int rightLevel = this.rightLevel;
        int caseLevel = this.caseLevel;
        boolean leftInCase = this.leftInCase;
        int singleLevel = this.singleLevel;
        String[] leftName = this.leftName;
        String[] rightName = this.rightName;
        int modelType = this.modelType;
        int altModelType = this.altModelType;
        SharedPreferences sharedPreferences = this.prefs;
        Objects.requireNonNull(mainActivity);
        if (leftLevel != 127) {
            charSequence = leftLevel + "%";
            mainActivity.leftPodImage.setAlpha(1.0f);
        } else {
            charSequence = "---";
            mainActivity.leftPodImage.setAlpha(0.2f);
        }
        mainActivity.leftPodText.setText(charSequence);
        // The middle text shows caseLevel when leftInCase is true, otherwise rightLevel. For
        // example, leftInCase true with caseLevel 60 shows "60%", and false with rightLevel 80
        // shows "80%"; 127 in the shown one gives "---".
        if ((leftInCase ? caseLevel : rightLevel) != 127) {
            StringBuilder sb = new StringBuilder();
            if (!leftInCase) {
                caseLevel = rightLevel;
            }
            sb.append(caseLevel);
            sb.append("%");
            charSequence = sb.toString();
            mainActivity.casePodsImage.setAlpha(1.0f);
        } else {
            charSequence = "---";
            mainActivity.casePodsImage.setAlpha(0.2f);
        }
        mainActivity.casePodsText.setText(charSequence);
        // The right-hand text and image use singleLevel, not rightLevel.
        if (singleLevel != 127) {
            charSequence = singleLevel + "%";
            mainActivity.rightPodImage.setAlpha(1.0f);
        } else {
            charSequence = "---";
            mainActivity.rightPodImage.setAlpha(0.2f);
        }
        mainActivity.rightPodText.setText(charSequence);
        // A null name is replaced by the disconnected string and both rename controls are
        // disabled. Once a name arrives, the text is rewritten only while the field is disabled,
        // so an enabled field keeps its text.
        if (leftName[0] == null) {
            leftName[0] = mainActivity.getString(R.string.ble_disconnected);
            mainActivity.nameEditText.setText(leftName[0]);
            mainActivity.renameButton.setImageDrawable(ContextCompat.getDrawable(mainActivity.context, android.R.drawable.ic_menu_edit));
            mainActivity.renameButton.setEnabled(false);
            mainActivity.nameEditText.setEnabled(false);
        } else if (!mainActivity.nameEditText.isEnabled()) {
            mainActivity.nameEditText.setText(leftName[0]);
            mainActivity.renameButton.setEnabled(true);
        }
        if (rightName[0] == null) {
            rightName[0] = mainActivity.getString(R.string.ble_disconnected);
        }
        mainActivity.addressEditText.setText(rightName[0]);
        // Side pods stay hidden when only a single pod is shown
        int sidePodVisibility = 0;
        // 0 and 8 are View.VISIBLE and View.GONE. modelType 3 is checked first, so it wins over
        // leftInCase.
        if (modelType == 3) {
            mainActivity.leftPodImage.setImageDrawable(AppCompatResources.getDrawable(mainActivity, R.drawable.ic_pods_pro_left));
            mainActivity.casePodsImage.setImageDrawable(AppCompatResources.getDrawable(mainActivity, R.drawable.ic_case_pro));
            mainActivity.rightPodImage.setImageDrawable(AppCompatResources.getDrawable(mainActivity, R.drawable.ic_pods_pro_right));
        } else if (leftInCase || altModelType == 3) {
            mainActivity.leftPodImage.setImageDrawable(AppCompatResources.getDrawable(mainActivity, R.drawable.ic_pods_left));
            mainActivity.casePodsImage.setImageDrawable(AppCompatResources.getDrawable(mainActivity, R.drawable.ic_pods_single));
            mainActivity.rightPodImage.setImageDrawable(AppCompatResources.getDrawable(mainActivity, R.drawable.ic_pods_right));
            sidePodVisibility = 8;
        } else {
            mainActivity.leftPodImage.setImageDrawable(AppCompatResources.getDrawable(mainActivity, R.drawable.ic_pods_left));
            mainActivity.casePodsImage.setImageDrawable(AppCompatResources.getDrawable(mainActivity, R.drawable.ic_case));
            mainActivity.rightPodImage.setImageDrawable(AppCompatResources.getDrawable(mainActivity, R.drawable.ic_pods_right));
        }
        mainActivity.leftPodImage.setVisibility(sidePodVisibility);
        mainActivity.rightPodImage.setVisibility(sidePodVisibility);
        mainActivity.leftPodText.setVisibility(sidePodVisibility);
        mainActivity.rightPodText.setVisibility(sidePodVisibility);
        // Preference views are refreshed before the type text so that the early returns below
        // cannot skip them.
        mainActivity.updatePodImages(sharedPreferences);
        // -1 is shown as disconnected and 0 as unknown. Values outside -1..11 leave the type text
        // as it was.
        switch (modelType) {
            case -1:
                mainActivity.typeEditText.setText(mainActivity.getString(R.string.ble_disconnected));
                return;
            case 0:
                mainActivity.typeEditText.setText(mainActivity.getString(R.string.ble_type_unknown));
                return;
            case 1:
                mainActivity.typeEditText.setText(mainActivity.getString(R.string.ble_type_tws));
                return;
            case 2:
                mainActivity.typeEditText.setText(mainActivity.getString(R.string.ble_type_airpods));
                return;
            case 3:
                mainActivity.typeEditText.setText(mainActivity.getString(R.string.ble_type_airpodspro));
                return;
            case 4:
                mainActivity.typeEditText.setText(mainActivity.getString(R.string.ble_type_airpods2));
                return;
            case 5:
                mainActivity.typeEditText.setText(mainActivity.getString(R.string.ble_type_powerbeats3));
                return;
            case 6:
                mainActivity.typeEditText.setText(mainActivity.getString(R.string.ble_type_beatssolo3));
                return;
            case 7:
                mainActivity.typeEditText.setText(mainActivity.getString(R.string.ble_type_powerbeatspro));
                return;
            case 8:
                mainActivity.typeEditText.setText(mainActivity.getString(R.string.ble_type_beatsx));
                return;
            case 9:
                mainActivity.typeEditText.setText(mainActivity.getString(R.string.ble_type_beatsstudio3));
                return;
            case 10:
                mainActivity.typeEditText.setText(mainActivity.getString(R.string.ble_type_beatsflex));
                return;
            case 11:
                mainActivity.typeEditText.setText(mainActivity.getString(R.string.ble_type_airpodsmax));
                return;
            default:
                return;
        }
    }
}
