/*
 * Checks the app's behaviour around launch: the tutorial, the rating dialog at chosen start
 * counts, news shown once, interstitials for non-premium users, and the microphone permission
 * request. startPlayed writes the times-played count to the shared preferences and relaunches, so
 * each start sees the chosen count. openedUrl reads the view intent the activity started last.
 * Dialog buttons are pressed by their text, and press waits until they have gone.
 */
package com.melvodor.pentascore.screens;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import com.melvodor.pentascore.PentaScore;
import com.melvodor.pentascore.device.ShadowAudioRecordWithoutPermission;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

public class StartupTest extends ScreenTestBase {

    /** Starts the app (again) after setting how many times it has been played. */
    void startPlayed(int times) throws Exception {
        if (device != null) device.stop();
        // commit() writes synchronously, so the count is stored before start() launches again.
        RuntimeEnvironment.getApplication().getSharedPreferences(PentaScore.class.getName(), Context.MODE_PRIVATE)
                .edit().putInt("times-played", times).commit();
        start();
    }

    /** The store page or news page the app last opened. */
    String openedUrl() {
        // getNextStartedActivity takes the intent off the shadow's queue, so a later call returns
        // a later intent.
        Intent view = shadowOf(device.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    @Test
    public void tutorialPlaysToTheEndThenBackReturnsToTheComposer() throws Exception {
        start();
        tap(OPTIONS);
        tap(TUTORIAL);
        Help help = (Help) game().getScreen();
        String back = help.getString("back");
        assertNull(label(back));
        // The back label appears only after the tutorial has played through; up to 90 s of frames
        // are rendered for it.
        assertTrue(device.until(() -> label(back) != null, 90));
        assertEquals(help.getString("questions"), help.msgLabel.getText().toString());
        press(back);
        // Back must return to the same composer instance, not a new one.
        assertSame(composer(), game().getScreen());
    }

    @Test
    public void everyHundredthStartAsksToRate() throws Exception {
        startPlayed(100);
        assertNotNull(composer().rateDialog.getStage());
        press(composer().getString("later"));
        // Later sets neither flag, so the question stays open for the 200th start.
        assertFalse(prefs().getBoolean("rated", false) || prefs().getBoolean("saidNoRate", false));

        startPlayed(200);
        press(composer().getString("rateNow"));
        assertTrue(prefs().getBoolean("rated", false));
        assertEquals("https://play.google.com/store/apps/details?id=com.melvodor.pentascore", openedUrl());

        // rated is cleared and flushed before the relaunch, so the 300th start asks again.
        prefs().putBoolean("rated", false).flush();
        startPlayed(300);
        press(composer().getString("rateNoThanks"));
        assertTrue(prefs().getBoolean("saidNoRate", false));

        startPlayed(400);
        // Once No thanks has set saidNoRate, the 400th start leaves the dialog off any stage.
        assertNull(composer().rateDialog.getStage());
    }

    @Test
    public void newsShowsOnceAndOkOpensItsPage() throws Exception {
        startServer();
        start();
        String news = "New PentaScore version with more instruments!";
        assertNotNull(label(news));
        // The news key is already set while the news is showing, before OK is pressed, so the
        // relaunch below shows no news.
        assertTrue(prefs().getBoolean("news_2024-05-01 10:00:00", false));
        press("OK");
        assertEquals("https://www.appsvendor.example/store/pentascore", openedUrl());
        device.stop();
        start();
        assertNull(label(news));
    }

    @Test
    public void everyFifthStartShowsAnInterstitialToFreeUsers() throws Exception {
        startPlayed(9);
        assertEquals(1, ShadowLog.getLogsForTag("AdNetwork").size());
        prefs().putBoolean("premium", true).flush();
        startPlayed(14);
        // The log is not cleared between the two starts, so a count still at 1 means the premium
        // start showed no interstitial.
        assertEquals(1, ShadowLog.getLogsForTag("AdNetwork").size());
    }

    @Test
    @Config(shadows = ShadowAudioRecordWithoutPermission.class)
    public void microphonePermissionIsAskedThenRestartOrWarning() throws Exception {
        start();
        PermissionsRequest asked = shadowOf(device.activity()).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // Results go straight to the activity: a grant leads to the restart message, and a denial
        // leads to the permission warning.
        device.activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PERMISSION_GRANTED});
        assertTrue(device.until(() -> label(composer().getString("restart")) != null, 5));
        press("OK");
        device.activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PERMISSION_DENIED});
        assertTrue(device.until(() -> label(composer().getString("permission")) != null, 5));
        press("OK");
        // After the warning's OK, a new permission request exists, distinct from the first.
        assertNotSame(asked, shadowOf(device.activity()).getLastRequestedPermission());
    }
}
