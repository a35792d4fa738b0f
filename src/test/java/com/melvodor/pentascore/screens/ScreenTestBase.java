package com.melvodor.pentascore.screens;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Array;
import com.melvodor.pentascore.PentaScore;
import com.melvodor.pentascore.device.Device;
import com.melvodor.pentascore.server.VendorApiServer;
import com.melvodor.pentascore.sound.MusicalNote;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the real launcher on the device stand-in; taps use the 1136x640 screen, y from the top.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land-mdpi")
public abstract class ScreenTestBase {
    // Composer's main row, its light and the note editing row
    static final float[] RECORD = {294, 580}, PLAY = {483, 580}, SAVE = {672, 580}, OPTIONS = {861, 580};
    static final float[] LIGHT = {50, 40};
    static final float[] UP = {217, 572}, DOWN = {392, 572}, MUTE = {568, 572}, TRASH = {743, 572}, BACK = {918, 572};
    // The options menu, one above the other
    static final float[] CLEAR = {568, 201}, NEW = {568, 261}, OPEN = {568, 321}, TUTORIAL = {568, 380}, CANCEL = {568, 439};

    Device device;
    VendorApiServer server;

    Device start() throws Exception {
        device = Device.start();
        device.frames(10);
        return device;
    }

    /** Starts the app and writes the test scale twice (X): 26 notes on page 1, 10 on page 2 (shown). */
    void startWithTwoPages() throws Exception {
        start();
        device.key(KeyEvent.KEYCODE_X);
        device.key(KeyEvent.KEYCODE_X);
    }

    /** Starts the vendor API stand-in, for the news and ads the app fetches. */
    void startServer() throws Exception {
        server = VendorApiServer.start();
    }

    @After
    public void stopAll() {
        if (device != null) device.stop();
        if (server != null) server.stop();
    }

    void tap(float[] point) {
        device.tap(point[0], point[1]);
    }

    PentaScore game() {
        return (PentaScore) Gdx.app.getApplicationListener();
    }

    Composer composer() {
        return game().getComposer();
    }

    /** The notes of the composer's current page. */
    Array<MusicalNote> notes() {
        return ReflectionHelpers.getField(composer(), "notas");
    }

    /** The topmost shown label with this text on the current screen (a message or a button's text), or null. */
    Label label(String text) {
        return find(((BaseScreen) game().getScreen()).stage.getRoot(), text);
    }

    private static Label find(Group group, String text) {
        for (int i = group.getChildren().size - 1; i >= 0; i--) {
            Actor a = group.getChildren().get(i);
            Label found = !a.isVisible() ? null : a instanceof Label ? (Label) a : a instanceof Group ? find((Group) a, text) : null;
            if (found != null && found.textEquals(text)) return found;
        }
        return null;
    }

    /** Taps the button with this text and waits until it has gone (its dialog closed). */
    void press(String text) {
        Label button = label(text);
        assertNotNull(text, button);
        Vector2 middle = button.localToStageCoordinates(new Vector2(button.getWidth() / 2, button.getHeight() / 2));
        device.tap(middle.x, Device.HEIGHT - middle.y);
        assertTrue(text, device.until(() -> label(text) != button, 5));
    }

    Preferences prefs() {
        return Gdx.app.getPreferences(PentaScore.class.getName());
    }

    /** A sine tone of the microphone (22050 samples a second). */
    static short[] tone(float hz, float seconds) {
        short[] samples = new short[(int) (seconds * Device.SAMPLE_RATE)];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (12000 * Math.sin(2 * Math.PI * hz * i / Device.SAMPLE_RATE));
        }
        return samples;
    }
}
