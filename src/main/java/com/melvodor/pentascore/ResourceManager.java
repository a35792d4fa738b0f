/*
 * Loads the UI skin from the atlas and JSON, and one string bundle chosen from the device
 * language. Both load() steps must run before any getter is used, because until then the fields
 * are null.
 */
package com.melvodor.pentascore;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.melvodor.pentascore.localization.LanguageManager;

import java.util.Locale;

/**
 * Loads the GUI skin and the strings of the device's language ("es" or "pt", "en" otherwise).
 */
public class ResourceManager {
    private Skin guiSkin;
    private LanguageManager languageManager;

    public void load() {
        guiSkin = new Skin(new TextureAtlas(Gdx.files.internal("skin/uiskin.atlas")));
        // The styles use libGDX's own font under these names
        guiSkin.add("default-font", new BitmapFont());
        guiSkin.add("small", new BitmapFont());
        guiSkin.load(Gdx.files.internal("skin/uiskin.json"));

        // Only "es" and "pt" are kept. Any other language, such as "fr" or "de", falls back to
        // "en".
        String language = Locale.getDefault().getLanguage();
        if (!language.equals("es") && !language.equals("pt")) {
            language = "en";
        }
        languageManager = new LanguageManager();
        // The chosen code is used for the bundle's Locale as well, so an "en" device loads the
        // base strings with an English locale.
        languageManager.loadLanguage(language, Gdx.files.internal("i18n/strings"), new Locale(language));
        languageManager.setCurrentLanguage(language);
    }

    public Skin getGuiSkin() {
        return guiSkin;
    }

    /**
     * Reads from whichever bundle is current, which load() made the chosen language.
     */
    public String getString(String key) {
        return languageManager.getCurrentBundle().get(key);
    }

    public String getCurrentLanguage() {
        return languageManager.getCurrentLanguage();
    }
}
