/*
 * Copies one fixed battery snapshot into MainActivity's views when run. Because it touches views,
 * it has to run on the thread that owns them. It writes the left, middle and right level texts and
 * image alphas, then fills the name and address fields. It then picks pod and case drawables from
 * modelType, isSingle and connectionType and shows or hides the side pods. Next it calls
 * updatePodImages with the preferences, and finally writes a model label into the type field.
 * Every input is set in the constructor, so running the same instance again shows the same
 * snapshot.
 */
package app.bluetooth;

import android.content.SharedPreferences;
import android.view.View;

import com.fenroto.twtools.MainActivity;
import com.fenroto.twtools.R;

import java.util.Objects;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

/**
 * Pushes one status snapshot into MainActivity's views. A level of 127 means unknown and shows
 * "---" with the image dimmed to 0.2 alpha. name and address are one-element arrays whose slot
 * 0 is filled in here when null, so the caller sees the replacement.
 */
public final class BatteryStatusUpdater implements Runnable {
    public final MainActivity activity;
    public final int connectionType;
    public final int singleLevel;
    public final int leftLevel;
    public final boolean isSingle;
    public final int caseLevel;
    public final int rightLevel;
    public final String[] name;
    public final String[] address;
    public final int modelType;
    public final SharedPreferences prefs;

    /**
     * The parameter order differs from the field order: leftLevel, caseLevel and singleLevel come
     * before isSingle. Callers must follow this constructor's order, because mixing up the int
     * arguments would not be caught by the compiler.
     */
    public BatteryStatusUpdater(MainActivity mainActivity, int leftLevel, int caseLevel, int singleLevel, boolean isSingle, int rightLevel, String[] name, String[] address, int modelType, int connectionType, SharedPreferences sharedPreferences) {
        this.activity = mainActivity;
        this.leftLevel = leftLevel;
        this.caseLevel = caseLevel;
        this.singleLevel = singleLevel;
        this.isSingle = isSingle;
        this.rightLevel = rightLevel;
        this.name = name;
        this.address = address;
        this.modelType = modelType;
        this.connectionType = connectionType;
        this.prefs = sharedPreferences;
    }

    @Override
    public final void run() {
        CharSequence charSequence;
        MainActivity mainActivity = this.activity;
        int leftLevel = this.leftLevel;
        int caseLevel = this.caseLevel;
        int singleLevel = this.singleLevel;
        boolean isSingle = this.isSingle;
        int rightLevel = this.rightLevel;
        String[] name = this.name;
        String[] address = this.address;
        int modelType = this.modelType;
        int connectionType = this.connectionType;
        SharedPreferences sharedPreferences = this.prefs;
        Objects.requireNonNull(mainActivity);
        // For example, leftLevel 45 shows "45%" at full alpha, while 127 shows "---" with the
        // image at 0.2.
        if (leftLevel != 127) {
            charSequence = leftLevel + "%";
            mainActivity.leftPodImage.setAlpha(1.0f);
        } else {
            charSequence = "---";
            mainActivity.leftPodImage.setAlpha(0.2f);
        }
        mainActivity.leftPodText.setText(charSequence);
        // The middle text shows singleLevel when isSingle is true, otherwise caseLevel. For
        // example, isSingle true with singleLevel 60 shows "60%", and false with caseLevel 80
        // shows "80%"; 127 in the shown one gives "---".
        int middleLevel = isSingle ? singleLevel : caseLevel;
        if (middleLevel != 127) {
            StringBuilder sb = new StringBuilder();
            sb.append(middleLevel);
            sb.append("%");
            charSequence = sb.toString();
            mainActivity.casePodsImage.setAlpha(1.0f);
        } else {
            charSequence = "---";
            mainActivity.casePodsImage.setAlpha(0.2f);
        }
        mainActivity.casePodsText.setText(charSequence);
        if (rightLevel != 127) {
            charSequence = rightLevel + "%";
            mainActivity.rightPodImage.setAlpha(1.0f);
        } else {
            charSequence = "---";
            mainActivity.rightPodImage.setAlpha(0.2f);
        }
        mainActivity.rightPodText.setText(charSequence);
        // With no name, the field shows the disconnected text, the rename icon is reset, and both
        // the rename button and the name field are disabled. With a name, the text is rewritten
        // only while the field is disabled, so text in an enabled field is left alone.
        if (name[0] == null) {
            name[0] = mainActivity.getString(R.string.ble_disconnected);
            mainActivity.nameEditText.setText(name[0]);
            mainActivity.renameButton.setImageDrawable(ContextCompat.getDrawable(mainActivity.context, android.R.drawable.ic_menu_edit));
            mainActivity.renameButton.setEnabled(false);
            mainActivity.nameEditText.setEnabled(false);
        } else if (!mainActivity.nameEditText.isEnabled()) {
            mainActivity.nameEditText.setText(name[0]);
            // Only the rename button is re-enabled here. The name field itself stays disabled.
            mainActivity.renameButton.setEnabled(true);
        }
        if (address[0] == null) {
            address[0] = mainActivity.getString(R.string.ble_disconnected);
        }
        // Unlike the name field, the address field is rewritten on every run.
        mainActivity.addressEditText.setText(address[0]);
        // Side pods stay hidden when only a single pod is shown
        int sidePodVisibility = View.VISIBLE;
        // modelType 3 is checked first, so it wins over isSingle.
        if (modelType == 3) {
            mainActivity.leftPodImage.setImageDrawable(AppCompatResources.getDrawable(mainActivity, R.drawable.ic_pods_pro_left));
            mainActivity.casePodsImage.setImageDrawable(AppCompatResources.getDrawable(mainActivity, R.drawable.ic_case_pro));
            mainActivity.rightPodImage.setImageDrawable(AppCompatResources.getDrawable(mainActivity, R.drawable.ic_pods_pro_right));
        } else if (isSingle || connectionType == 3) {
            mainActivity.leftPodImage.setImageDrawable(AppCompatResources.getDrawable(mainActivity, R.drawable.ic_pods_left));
            mainActivity.casePodsImage.setImageDrawable(AppCompatResources.getDrawable(mainActivity, R.drawable.ic_pods_single));
            mainActivity.rightPodImage.setImageDrawable(AppCompatResources.getDrawable(mainActivity, R.drawable.ic_pods_right));
            sidePodVisibility = View.GONE;
        } else {
            mainActivity.leftPodImage.setImageDrawable(AppCompatResources.getDrawable(mainActivity, R.drawable.ic_pods_left));
            mainActivity.casePodsImage.setImageDrawable(AppCompatResources.getDrawable(mainActivity, R.drawable.ic_case));
            mainActivity.rightPodImage.setImageDrawable(AppCompatResources.getDrawable(mainActivity, R.drawable.ic_pods_right));
        }
        // Visibility is set on every run, so a later snapshot with two pods makes side views
        // hidden by an earlier one visible again.
        mainActivity.leftPodImage.setVisibility(sidePodVisibility);
        mainActivity.rightPodImage.setVisibility(sidePodVisibility);
        mainActivity.leftPodText.setVisibility(sidePodVisibility);
        mainActivity.rightPodText.setVisibility(sidePodVisibility);
        // Called after the drawables and visibility above are set, so any images it applies come
        // last.
        mainActivity.updatePodImages(sharedPreferences);
        // -1 shows the disconnected text and 0 the unknown-type text. A value outside -1 to 11
        // leaves the type field as it was.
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
