package com.melvodor.pentascore;

/**
 * Services of the platform the game runs on: analytics, permissions, ads and sharing.
 */
public interface IPlatformHandler {

    /**
     * Records that a screen or action was seen
     * @param name name of the screen or action
     */
    void trackScreenView(String name);

    /**
     * Asks the user for the microphone permission
     */
    void askPermission();

    /**
     * Shows an interstitial ad, loading it first if needed
     */
    void showOrLoadInterstital();

    /**
     * Shows a rewarded video, loading it first if needed
     */
    void showOrLoadRewarded();

    /**
     * @return true if the platform can share files
     */
    boolean canShare();

    /**
     * Offers a file of the sound generator's folder to other apps
     * @param filename the name of the file
     * @param text text sent beside the file
     */
    void share(String filename, String text);
}
