/*
 * Robolectric tests for PopupActivity, which reads the pods' state from the shared preferences and
 * shows it. connected() writes a full connected state before open() builds the activity, so each
 * test fixes its inputs first. Later preference edits are checked against the open popup without
 * reopening it. The tests cover the level texts and colour, live updates, the close after
 * appPopupTimeout, closing on a tap or a disconnect, and the single-level layout.
 */
package com.fenroto.twtools;

import static com.fenroto.twtools.Idle.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopupActivityTest {

    /**
     * setup() runs create, start and resume, and idling the main looper then runs the work the
     * activity posted, so the views hold their values before any assert.
     */
    private static PopupActivity open() {
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return popup;
    }

    private static void connected() {
        // commit() writes at once, so the values are in place before the activity reads them; the
        // tests expect a case level of 127 to show as --- with the case image dimmed to alpha 0.2.
        prefs().edit().putBoolean("podsConnected", true).putString("podsName", "Buds").putInt("podsLeft", 80)
                .putInt("podsCase", 127).putInt("podsRight", 60).putInt("podsType", 3)
                .putString("appPodsColor", "#ff0000").putString("appPopupTimeout", "1000").commit();
    }

    @Test
    public void popupShowsLevelsAndClosesAfterItsTimeout() {
        connected();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PopupActivity popup = open();

        assertTrue(main.get().isFinishing());
        assertEquals("Buds", popup.nameText.getText().toString());
        assertEquals("80%", popup.leftPodText.getText().toString());
        assertEquals("---", popup.casePodText.getText().toString());
        assertEquals(0.2f, popup.casePodImage.getAlpha(), 0.001);
        assertEquals("60%", popup.rightPodText.getText().toString());
        assertEquals(Color.RED, Idle.colour(popup.leftPodImage));

        prefs().edit().putInt("podsLeft", 40).commit();
        assertEquals("40%", popup.leftPodText.getText().toString());

        // With appPopupTimeout at 1000 ms, the popup has hidden its action bar after 500 ms but is
        // still open, and by 1100 ms it is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(popup.getSupportActionBar().isShowing());
        assertFalse(popup.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void popupClosesOnTapOrDisconnect() {
        connected();
        PopupActivity popup = open();
        popup.contentLayout.performClick();
        assertTrue(popup.isFinishing());

        popup = open();
        prefs().edit().putBoolean("podsConnected", false).commit();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void universalModeShowsTheSingleLevelOnly() {
        connected();
        prefs().edit().putInt("podsConnectionType", 3).putInt("podsType", 0).putBoolean("podsIsSingle", true)
                .putInt("podsSingle", 55).commit();
        PopupActivity popup = open();

        assertEquals("55%", popup.casePodText.getText().toString());
        assertEquals(View.GONE, popup.leftPodImage.getVisibility());
        assertEquals(View.GONE, popup.rightPodText.getVisibility());
    }
}
