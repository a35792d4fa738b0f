/*
 * Carries one ad's name, image links, description and store link as strings that are set once in
 * the constructor and only read afterward through getters; TuanisAdsManager.getAd fills it from
 * the ad API's JSON.
 */
package com.melvodor.pentascore.tuanisads;

public class TuanisAd {
	
	/**
	 * appNameUrl receives the "app_name_img" value, and the two store button fields receive the
	 * "store_button" and "store_button_pressed" values from that JSON.
	 */
	private String appName;
	private String appNameUrl;
	private String appIconUrl;
	private String screenshot1;
	private String screenshot2;
	private String description;
	private String storeButtonUrl;
	private String storeButtonPressedUrl;
	private String storeUrl;
	
	/**
	 * Holds the data of an ad fetched from the ads API
	 */
	public TuanisAd(String _appName, String _appNameUrl, String _appIconUrl,
			String _screenshot1, String _screenshot2, String _description,
			String _storeButtonUrl, String _storeButtonPressedUrl, String _storeUrl) {
		
		appName = _appName;
		appNameUrl = _appNameUrl;
		appIconUrl = _appIconUrl;
		screenshot1 = _screenshot1;
		screenshot2 = _screenshot2;
		description = _description;
		storeButtonUrl = _storeButtonUrl;
		storeButtonPressedUrl = _storeButtonPressedUrl;
		storeUrl = _storeUrl;
	}
	
	public String getAppName() {
		return appName;
	}

	public String getAppNameUrl() {
		return appNameUrl;
	}

	public String getScreenshot1() {
		return screenshot1;
	}

	public String getScreenshot2() {
		return screenshot2;
	}

	public String getDescription() {
		return description;
	}

	public String getStoreButtonUrl() {
		return storeButtonUrl;
	}

	public String getStoreButtonPressedUrl() {
		return storeButtonPressedUrl;
	}

	public String getStoreUrl() {
		return storeUrl;
	}

	public String getAppIconUrl() {
		return appIconUrl;
	}
	

}
