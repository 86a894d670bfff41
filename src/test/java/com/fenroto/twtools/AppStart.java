/*
 * Chooses an activity class from the screen property and launches it with a launcher intent, then
 * lets posted tasks run for 200 ms of looper time. It walks the window's view tree depth-first,
 * printing each visible non-empty text, and does the same for a dialog if one is showing. Finally
 * it draws the decor view into a bitmap and writes it as a PNG named after the screen.
 */
package com.fenroto.twtools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric as the launcher would, prints the texts on screen and saves a
 * screenshot under target/. -Dscreen=popup, settings or about opens that screen instead of the
 * main one. Its name keeps surefire's default patterns from running it with the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "main");
        // Any value other than popup, settings or about, including the default "main", opens
        // MainActivity.
        Class<? extends Activity> type = screen.equals("popup") ? PopupActivity.class
                : screen.equals("settings") ? SettingsActivity.class
                : screen.equals("about") ? AboutActivity.class : MainActivity.class;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets the tasks that the screens post for right after their start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root);
        // Only the most recent dialog is checked, and it is printed only while it is still
        // showing.
        android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }

        // createBitmap needs a positive width and height, so this relies on setup() having laid
        // out the decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so FileOutputStream fails if target/ does
        // not exist there.
        File file = new File("target/screen-" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    /**
     * Stops at any view that is not VISIBLE, so none of its children print. Buttons extend
     * TextView, so their labels print too.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
