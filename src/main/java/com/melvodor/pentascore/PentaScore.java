/*
 * Builds the resources and one long-lived composer in create(), then shows the composer. The files
 * and help screens are created anew on each visit. The screens reach the skin, strings, platform
 * services and sound generator through the getters. Project actions are forwarded to the composer.
 * Counters and read flags go to the preferences file named after this class, and the microphone is
 * paused or resumed through the static pitch detector.
 */
package com.melvodor.pentascore;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.melvodor.pentascore.screens.Composer;
import com.melvodor.pentascore.screens.FilesManager;
import com.melvodor.pentascore.screens.Help;
import com.melvodor.pentascore.sound.ISoundGenerator;
import com.melvodor.pentascore.sound.Yin;

/**
 * The game: holds the platform services and the resources, and moves between the screens.
 * The composer lives as long as the game, so its notes and project survive the other screens.
 */
public class PentaScore extends Game {
    /**
     * Supplied by the launcher; on Android it is the launcher activity itself.
     */
    private final IPlatformHandler platformHandler;
    private final ISoundGenerator soundGenerator;
    private ResourceManager resourceManager;
    /**
     * Created only in create(), so it is null until libGDX calls create(); callbacks that reach it
     * earlier would fail.
     */
    private Composer composer;

    public PentaScore(IPlatformHandler _platformHandler, ISoundGenerator _soundGenerator) {
        platformHandler = _platformHandler;
        soundGenerator = _soundGenerator;
    }

    @Override
    public void create() {
        // The resources must be loaded before the Composer is built, because screens read their
        // skin and strings through getResourceManager().
        resourceManager = new ResourceManager();
        resourceManager.load();
        composer = new Composer(this);
        // This shows the same Composer object every time, so a return from another screen finds
        // its notes and project unchanged.
        gotoComposer();
    }

    @Override
    public void dispose() {
        //Stop listening to the microphone
        composer.transitionToMain();
        // The composer is left before super.dispose(), which only hides the current screen.
        super.dispose();
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public IPlatformHandler getPlatformHandler() {
        return platformHandler;
    }

    public ISoundGenerator getSoundGenerator() {
        return soundGenerator;
    }

    public Composer getComposer() {
        return composer;
    }

    public void gotoComposer() {
        setScreen(composer);
    }

    public void gotoFilesManager() {
        // A new FilesManager is built on every visit, so it lists the project files as they are at
        // that moment.
        setScreen(new FilesManager(this));
    }

    public void gotoHelp() {
        setScreen(new Help(this));
    }

    public void restoreProject(String projectName) {
        composer.restoreProject(projectName);
    }

    public void shareProject(String projectName) {
        composer.shareProject(projectName);
    }

    public void notifyProjectRename(String oldName, String newName) {
        composer.notifyProjectRename(oldName, newName);
    }

    public void incrementTimesPlayed() {
        Preferences prefs = Gdx.app.getPreferences(PentaScore.class.getName());
        // A missing key reads as 0, so the first call stores 1. flush() writes the value at once.
        prefs.putInteger("times-played", prefs.getInteger("times-played", 0) + 1);
        prefs.flush();
    }

    public void setNewsRead(String created) {
        Preferences prefs = Gdx.app.getPreferences(PentaScore.class.getName());
        // Each news item gets its own key, built from its created string, so marking one as read
        // leaves the others unread.
        prefs.putBoolean("news_" + created, true);
        prefs.flush();
    }

    public void stopRecording() {
        Yin.stop();
    }

    public void resumeRecording() {
        Yin.resumeRecoding();
    }
}
