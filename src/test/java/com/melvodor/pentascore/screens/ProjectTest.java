/*
 * Tests saving, buying, clearing and browsing projects through the composer's options and the
 * files screen. Projects are stored as pentascore/<name>.json in local storage. A free user is
 * shown the pro dialog on the first save of an untitled page. A premium flag in the game's
 * preferences, or a named project, makes saving direct. The files screen renames, shares, deletes
 * and opens projects, and the tests check each effect on disk, on the composer and in the shared
 * intent.
 */
package com.melvodor.pentascore.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.pay.android.googlebilling.PurchaseManagerGoogleBilling;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.melvodor.pentascore.device.Device;

import java.io.File;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ProjectTest extends ScreenTestBase {
    // The files screen's bottom row
    static final float[] F_OPEN = {294, 572}, F_DELETE = {483, 572}, F_SHARE = {672, 572}, F_BACK = {861, 572};

    /** X writes the test scale; Record twice keeps it as the page to save. */
    void writePage() {
        device.key(KeyEvent.KEYCODE_X);
        tap(RECORD);
        tap(RECORD);
    }

    static FileHandle project(String name) {
        // Same path and extension that the composer's saves are checked against here.
        return Gdx.files.local("pentascore/" + name + ".json");
    }

    @Test
    public void freeUserSavesAfterTheVideoThenNamedProjectSavesDirectly() throws Exception {
        start();
        writePage();
        tap(SAVE);
        assertNotNull(composer().proDialog.getStage());
        press("Cancel");
        // Cancel in the pro dialog writes nothing.
        assertFalse(project("untitled0").exists());
        tap(SAVE);
        // Pressing the button with the "ver" string, which the test treats as the video, saves
        // under the first free name, untitled0, and shows a confirmation naming it.
        press(composer().getString("ver"));
        assertTrue(project("untitled0").exists());
        assertEquals("untitled0", composer().currentProjectName);
        assertNotNull(label("untitled0"));
        press("OK");
        project("untitled0").delete();
        // After the first save the project has a name, so saving again skips the dialog and writes
        // the file directly.
        tap(SAVE);
        assertTrue(project("untitled0").exists());
        assertNull(composer().proDialog.getStage());
    }

    @Test
    public void premiumBuysThroughThePurchaseSystem() throws Exception {
        start();
        writePage();
        tap(SAVE);
        press("Premium");
        // Without an owned product, Premium leaves the preference unset.
        assertFalse(prefs().getBoolean("premium", false));
        try {
            PurchaseManagerGoogleBilling.setOwnedForTest("pentascore_premium");
            tap(SAVE);
            press("Premium");
            assertTrue(prefs().getBoolean("premium", false));
        } finally {
            // The owned product is reset in finally, so a failing assertion cannot leave later
            // tests premium.
            PurchaseManagerGoogleBilling.setOwnedForTest(null);
        }
        // a premium user saves an unnamed project directly
        tap(SAVE);
        assertNull(composer().proDialog.getStage());
        assertTrue(project("untitled0").exists());
    }

    @Test
    public void restoreAtStartMarksPremiumWhenOwned() throws Exception {
        try {
            PurchaseManagerGoogleBilling.setOwnedForTest("pentascore_premium");
            // Ownership is set before start, so the restore performed at start-up already marks
            // premium.
            start();
            assertTrue(prefs().getBoolean("premium", false));
        } finally {
            PurchaseManagerGoogleBilling.setOwnedForTest(null);
        }
    }

    @Test
    public void optionsCancelClearAndNewProject() throws Exception {
        start();
        tap(OPTIONS);
        assertNotNull(composer().btnClear.getStage());
        tap(CANCEL);
        assertNull(composer().btnClear.getStage());
        // Premium is set first, so the following save goes straight to its confirmation.
        prefs().putBoolean("premium", true).flush();
        writePage();
        tap(SAVE);
        press("OK");
        tap(OPTIONS);
        tap(CLEAR);
        press("Cancel");
        // Cancel on the clear question keeps all 18 notes of the page.
        assertEquals(18, notes().size);
        tap(OPTIONS);
        tap(CLEAR);
        press("OK");
        assertEquals(0, notes().size);
        // Clear empties the sheet but keeps the project name.
        assertEquals("untitled0", composer().currentProjectName);
        device.key(KeyEvent.KEYCODE_X);
        tap(OPTIONS);
        tap(NEW);
        press("OK");
        assertEquals(0, notes().size);
        // New empties the sheet and also forgets the project name.
        assertEquals("", composer().currentProjectName);
    }

    @Test
    public void filesScreenRenamesSharesDeletesOpensAndGoesBack() throws Exception {
        start();
        prefs().putBoolean("premium", true).flush();
        writePage();
        tap(SAVE);
        press("OK");
        tap(OPTIONS);
        tap(NEW);
        press("OK");
        writePage();
        tap(SAVE);
        press("OK");
        // The listener thread is taken now, so the test can later check that returning to the
        // composer starts no second one.
        Thread listener = ReflectionHelpers.getField(composer(), "hilo");
        tap(OPTIONS);
        tap(OPEN);
        FilesManager files = (FilesManager) game().getScreen();
        // Two projects plus the blank first row give three items.
        assertEquals(3, files.grabaciones.getItems().size);
        tapRow(files, "untitled1");
        assertEquals("untitled1", files.txtProjectName.getText());
        // the blank first row selects nothing: no rename, no Open/Delete/Share
        tapRow(files, files.BLANKS);
        assertFalse(files.txtProjectName.isVisible());
        for (String name : new String[] {"btnOpen", "btnDelete", "btnShare"}) {
            assertTrue(name, ((Button) ReflectionHelpers.getField(files, name)).isDisabled());
        }
        // With nothing selected, Delete removes nothing.
        tap(F_DELETE);
        assertEquals(3, files.grabaciones.getItems().size);
        // renaming the open project renames it in the composer too
        tapRow(files, "untitled1");
        files.txtProjectName.setText("song");
        press("OK");
        assertTrue(project("song").exists());
        assertFalse(project("untitled1").exists());
        // untitled1 was the open project, so the composer follows the rename.
        assertEquals("song", composer().currentProjectName);
        tapRow(files, "song");
        tap(F_SHARE);
        File midi = new File(Environment.getExternalStorageDirectory(), "DCIM/pentascore/song.midi");
        // Sharing first writes song.midi to DCIM/pentascore, then starts the chooser that the
        // launcher builds.
        assertTrue(midi.exists());
        Intent chooser = shadowOf(device.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/midi", send.getType());
        assertEquals(Uri.fromFile(midi), send.getParcelableExtra(Intent.EXTRA_STREAM));
        tapRow(files, "untitled0");
        tap(F_DELETE);
        assertFalse(project("untitled0").exists());
        // The list drops the deleted row, leaving the blank row and "song".
        assertEquals(2, files.grabaciones.getItems().size);
        tap(F_BACK);
        assertSame(composer(), game().getScreen());
        // one thread listens, however often the composer shows
        assertSame(listener, ReflectionHelpers.getField(composer(), "hilo"));
        tap(OPTIONS);
        tap(NEW);
        press("OK");
        tap(OPTIONS);
        tap(OPEN);
        files = (FilesManager) game().getScreen();
        tapRow(files, "song");
        tap(F_OPEN);
        assertSame(composer(), game().getScreen());
        assertEquals(18, notes().size);
        assertEquals("song", composer().currentProjectName);
        // opened while a longer sheet shows its third page, it shows its only page
        for (int i = 0; i < 3; i++) device.key(KeyEvent.KEYCODE_X);
        tap(OPTIONS);
        tap(OPEN);
        tapRow((FilesManager) game().getScreen(), "song");
        tap(F_OPEN);
        // Opening resets the view to page 1 of the project's single page, even though the sheet
        // was showing page 3 before.
        assertEquals("1/1", composer().currentPage + "/" + composer().pagesCount);
        assertEquals(18, notes().size);
        tap(OPTIONS);
        tap(OPEN);
        // Escape on the files screen acts like Back.
        device.key(KeyEvent.KEYCODE_ESCAPE);
        assertSame(composer(), game().getScreen());
    }

    private void tapRow(FilesManager files, String item) {
        List<String> list = files.grabaciones;
        int index = list.getItems().indexOf(item, false);
        assertTrue(item, index >= 0);
        // Row centre in the list's own coordinates, whose y runs upward from the bottom. Row 0 is
        // at height - 0.5 × itemHeight. The point is turned into stage coordinates, then flipped
        // to a top-down screen y.
        Vector2 v = list.localToStageCoordinates(new Vector2(list.getWidth() / 2, list.getHeight() - (index + .5f) * list.getItemHeight()));
        device.tap(v.x, Device.HEIGHT - v.y);
        // The tap must have selected exactly the row aimed at.
        assertEquals(index, list.getSelectedIndex());
    }
}
