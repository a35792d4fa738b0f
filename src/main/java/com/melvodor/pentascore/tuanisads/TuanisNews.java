/*
 * Holds one news item: its link, its creation value and its text per language, kept in a map under
 * "es", "en" and "pt" as getNews supplies them.
 */
package com.melvodor.pentascore.tuanisads;

import com.badlogic.gdx.utils.ArrayMap;

public class TuanisNews {
	
	private String url;
	private String created;
	private ArrayMap<String, String> contents;
	
	/**
	 * Holds a news item with its content in several languages
	 */
	public TuanisNews(String _url, String _created, String contentES, String contentEN,
			String contentPT) {
		
		url = _url;
		created = _created;
		contents = new ArrayMap<String, String>();
		contents.put("es", contentES);
		contents.put("en", contentEN);
		contents.put("pt", contentPT);
	}
	
	public String getUrl() {
		return url;
	}

	public String getCreated() {
		return created;
	}

	/**
	 * Returns null for any other code, and for a language whose content was null.
	 */
	public String getContent(String lang) {
		return contents.get(lang);
	}
}
