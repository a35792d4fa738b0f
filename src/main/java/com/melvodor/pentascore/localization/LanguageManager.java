/*
 * Keeps translation bundles by name and tracks which one is current; a bundle must be loaded with
 * loadLanguage before setCurrentLanguage can select it.
 */
package com.melvodor.pentascore.localization;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.ObjectMap;

import java.util.Locale;

public class LanguageManager {
	private ObjectMap<String, I18NBundle> languages;
	private String currentLanguage;
	
	public LanguageManager()
	{
		languages = new ObjectMap<String, I18NBundle>();
		// Null is ignored, so currentLanguage starts as null until a loaded name is chosen.
		setCurrentLanguage(null);
	}
	
	public void loadLanguage(String name, FileHandle fileHandle, Locale locale)
	{
		if(name == null || name.isEmpty() || fileHandle == null || locale == null)
		{
			return;
		}
		// Bundles are read as UTF-8; loading under an existing name replaces the earlier bundle.
		I18NBundle language = I18NBundle.createBundle(fileHandle, locale, "UTF-8");
		languages.put(name, language);
	}
	
	public String getCurrentLanguage()
	{
		return currentLanguage;
	}
	
	public void setCurrentLanguage(String name)
	{
		if(name == null)
		{
			return;
		}
		// Unknown names are ignored, leaving the previous language in place.
		if(languages.containsKey(name))
		{
			currentLanguage = name;
		}
	}
	
	public I18NBundle getCurrentBundle()
	{
		return languages.get(currentLanguage);
	}
}
