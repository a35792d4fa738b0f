/*
 * Robolectric tests that run the whole app inside a landscape emulated Device. They cover network
 * access against a local vendor API server, the time, date and project-file helpers in Utils, the
 * language manager's fallback rules, and MIDI writing and playback by the sound generator. Each
 * test starts a fresh Device. The server, when a test started one, is stopped afterwards together
 * with the device.
 */
package com.melvodor.pentascore;

import static org.junit.Assert.*;

import android.os.Environment;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.melvodor.pentascore.device.Device;
import com.melvodor.pentascore.localization.LanguageManager;
import com.melvodor.pentascore.network.NetworkManager;
import com.melvodor.pentascore.server.VendorApiServer;
import com.melvodor.pentascore.sound.ISoundGenerator;
import com.melvodor.pentascore.sound.MusicalNote;
import com.melvodor.pentascore.sound.SoundException;
import com.melvodor.pentascore.tuanisads.TuanisAd;
import com.melvodor.pentascore.tuanisads.TuanisAdsManager;
import com.melvodor.pentascore.tuanisads.TuanisNews;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The qualifiers give a landscape screen of 1136 by 640 dp at mdpi, which is the coordinate space
 * the screen tests tap in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land-mdpi")
public class CallsTest {
    Device device;
    /**
     * Left null by tests that do not start it; the null check in stop() covers that case.
     */
    VendorApiServer server;

    @Before
    public void start() throws Exception {
        device = Device.start();
    }

    @After
    public void stop() {
        device.stop();
        if (server != null) server.stop();
    }

    static PentaScore game() {
        // The running listener is the PentaScore built by the launcher, so the tests use the live
        // game's resources and sound generator.
        return (PentaScore) Gdx.app.getApplicationListener();
    }

    static MusicalNote note(float hz, float seconds, String name, boolean muted) {
        // Every note reuses the quarter-note region, so the notes differ only in frequency,
        // duration, name and mute flag.
        TextureRegion r = game().getResourceManager().getGuiSkin().getRegion("note_negra");
        return new MusicalNote(r, hz, seconds, name, 0, muted);
    }

    @Test
    public void vendorApiAndNetwork() throws Exception {
        assertFalse(NetworkManager.isConnectedToInternet()); // nothing listens: refused
        // Once the local server listens, the same connectivity check succeeds.
        server = VendorApiServer.start();
        assertTrue(NetworkManager.isConnectedToInternet());

        TuanisNews news = TuanisAdsManager.getNews();
        assertEquals("2024-05-01 10:00:00", news.getCreated());
        assertEquals("https://www.appsvendor.example/store/pentascore", news.getUrl());
        assertEquals("Nova versão do PentaScore com mais instrumentos!", news.getContent("pt"));
        assertEquals("New PentaScore version with more instruments!", news.getContent("en"));

        // The ad is requested by language; "en" is served and "pt" is not.
        TuanisAd ad = TuanisAdsManager.getAd("en");
        assertEquals("Rhythm Trainer", ad.getAppName());
        assertEquals("https://www.appsvendor.example/store/rhythmtrainer", ad.getStoreUrl());
        assertNull(TuanisAdsManager.getAd("pt")); // 404 {}: no name_str
        // The banner's downloaded bytes must equal the server's image file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/img/banner.png")),
                NetworkManager.downloadData(ad.getAppNameUrl()));

        // An unknown host leaves no content to parse: no result
        assertNull(NetworkManager.getRequest("https://nowhere.invalid/"));
        // A slow server: no news either
        server.setDelayMillis(6000);
        // With a six-second delay the news request gives no result, so the test relies on it
        // giving up before the server answers.
        assertNull(TuanisAdsManager.getNews());
    }

    @Test
    public void utils() {
        // 3725 s is 1 h (3600), 2 min (120) and 5 s. 125 s has no hours, so the hour field is
        // dropped and the result is "02:05".
        assertEquals("01:02:05", Utils.getTimeString(3725));
        assertEquals("02:05", Utils.getTimeString(125));
        assertEquals("10:00:00", Utils.getTimeString(36000));
        // GregorianCalendar months start at 0, so 6 is July and 0 is January.
        assertEquals("2013-07-30 18:30:56", Utils.getDateTimeString(new GregorianCalendar(2013, 6, 30, 18, 30, 56)));
        assertEquals("2024-01-02 03:04:05", Utils.getDateTimeString(new GregorianCalendar(2024, 0, 2, 3, 4, 5)));

        Utils.saveProject("a", Array.with(note(440, 0.5f, "A4", false), note(554.4f, 0.25f, "C5#", true)));
        Utils.renameProject("a", "b");
        // new String gives a distinct object with equal text, so the check shows that the rename
        // compares names by content.
        Utils.renameProject("b", new String("b")); // same name: nothing moves
        assertEquals(Array.with("b"), Utils.getProjects());
        // Loading returns the plain note records, whose note name, duration and mute flag must
        // survive the save and rename.
        Array<MusicalNote.POJONote> loaded = Utils.loadProject("b");
        assertEquals(2, loaded.size);
        assertEquals("C5#", loaded.get(1).note);
        assertEquals(0.25f, loaded.get(1).duration, 0);
        assertTrue(loaded.get(1).muted);

        // A MIDI file with the same base name is written beside the project before deleting, and
        // afterwards no project is listed.
        Gdx.files.local("pentascore/b.midi").writeString("x", false);
        Utils.deleteProject("b");
        assertEquals(0, Utils.getProjects().size);
    }

    @Test
    public void languageManagerKeepsItsLanguage() {
        LanguageManager languages = new LanguageManager();
        assertNull(languages.getCurrentLanguage());
        languages.loadLanguage("en", Gdx.files.internal("i18n/strings"), Locale.ENGLISH);
        // The "fr" load has no file handle. Neither "fr" nor null then replaces the current "en",
        // whose bundle still answers.
        languages.loadLanguage("fr", null, Locale.FRENCH);
        languages.setCurrentLanguage("en");
        languages.setCurrentLanguage("fr");
        languages.setCurrentLanguage(null);
        assertEquals("en", languages.getCurrentLanguage());
        assertEquals("New project", languages.getCurrentBundle().get("start"));
    }

    @Test
    public void soundGenerator() throws Exception {
        ISoundGenerator sounds = game().getSoundGenerator();
        // G6 is outside the MIDI table: dropped, and its time is left silent before C5
        String name = sounds.createAudio(Array.with(note(440, 0.5f, "A4", false),
                note(1568, 0.5f, "G6", false), note(523.3f, 0.25f, "C5", false)), 120, "calls");
        assertEquals("calls.midi", name);
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/pentascore/calls.midi");
        Sequence midi = MidiSystem.getSequence(file);
        assertEquals(1000, midi.getResolution());
        // Track 1 holds the notes. Program changes are skipped, so only note starts (+) and ends
        // (-) are compared.
        Track track = midi.getTracks()[1];
        StringBuilder events = new StringBuilder();
        for (int i = 0; i < track.size(); i++) {
            MidiEvent e = track.get(i);
            if (e.getMessage() instanceof ShortMessage m && m.getCommand() != ShortMessage.PROGRAM_CHANGE) {
                events.append(m.getCommand() == ShortMessage.NOTE_ON ? "+" : "-").append(m.getData1()).append('@').append(e.getTick()).append(' ');
            }
        }
        assertEquals("+69@0 -69@1000 +72@2000 -72@2500 ", events.toString());

        sounds.startPlaying(name);
        assertTrue(sounds.isPlaying());
        // Starting while a play is running is refused with a SoundException.
        assertThrows(SoundException.class, () -> sounds.startPlaying(name));
        sounds.stopPlaying();
        assertFalse(sounds.isPlaying());
        sounds.deleteAudioFile(name);
        // Deleting by the returned name removes the file under DCIM/pentascore.
        assertFalse(file.exists());
    }
}
