/*
 * Fetches a single ad or news item for this app from a remote JSON API through
 * NetworkManager.getRequest and turns it into a TuanisAd or TuanisNews. Each method returns null
 * when the request or its first key lookup throws NullPointerException, or when that first key is
 * absent.
 */
package com.melvodor.pentascore.tuanisads;

import com.badlogic.gdx.utils.JsonValue;
import com.melvodor.pentascore.network.NetworkManager;

public class TuanisAdsManager {

	public static TuanisAd getAd(String lang) {
		String GET_AD_URL = "https://www.appsvendor.example/api/ad/?lang={lang}&app={app_ref}";
		TuanisAd ad = null;
		JsonValue jsonAd;
		String appName;
		try {
			// A null lang makes replace throw, and a null response makes getString throw; both
			// NullPointerExceptions end in a null return.
			jsonAd = NetworkManager.getRequest(GET_AD_URL.replace("{lang}", lang).replace("{app_ref}", "pentascore"));
			appName = jsonAd.getString("name_str", null);
		} catch (NullPointerException e) {
			return ad;
		}
		
		if (appName == null) {
			return ad;
		}

		// These lookups have no default, so in libGDX a missing key throws
		// IllegalArgumentException, which this method does not catch.
		String appNameUrl = jsonAd.getString("app_name_img");
		String appIconUrl = jsonAd.getString("app_icon");
		String screenshot1 = jsonAd.getString("screenshot1");
		String screenshot2 = jsonAd.getString("screenshot2");
		String description = jsonAd.getString("description");
		String storeButtonUrl = jsonAd.getString("store_button");
		String storeButtonPressedUrl = jsonAd.getString("store_button_pressed");
		String storeUrl = jsonAd.getString("store_url");
		
		ad = new TuanisAd(appName, appNameUrl, appIconUrl, screenshot1, screenshot2, description,
				storeButtonUrl, storeButtonPressedUrl, storeUrl);
		
		return ad;
	}

	public static TuanisNews getNews() {
		final String GET_NEWS_URL = "https://www.appsvendor.example/api/news/?app={app_ref}";
		TuanisNews news = null;
		JsonValue jsonNews;
		String created;
		try {
			jsonNews = NetworkManager.getRequest(GET_NEWS_URL.replace("{app_ref}", "pentascore"));
			created = jsonNews.getString("created", null);
		} catch (NullPointerException e) {
			return news;
		}

		// Only "created" decides whether news exists; the three contents may be null, but
		// "store_url" has no default.
		if (created != null) {
			String url = jsonNews.getString("store_url");
			String contentES = jsonNews.getString("content_es", null);
			String contentEN = jsonNews.getString("content_en", null);
			String contentPT = jsonNews.getString("content_pt", null);

			news = new TuanisNews(url, created, contentES, contentEN, contentPT);
		}

		return news;
	}
	
}
