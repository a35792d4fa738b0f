/*
 * Starts the pitch detector on 22050 Hz microphone input, installs the billing purchase manager,
 * and creates the game with the Android sound generator before handing it to libGDX. It then
 * serves the game's platform requests. Android callbacks, namely the permission result and the ad
 * outcomes, are posted back with postRunnable so the composer is only touched on the game's render
 * thread. The permission dialog is opened on the UI thread. Sharing sends a MIDI file from the
 * DCIM/pentascore folder through a chooser.
 */
package com.melvodor.pentascore;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.pay.PurchaseSystem;
import com.badlogic.gdx.pay.android.googlebilling.PurchaseManagerGoogleBilling;
import com.melvodor.pentascore.sound.AndroidAudioFloatInputStream;
import com.melvodor.pentascore.sound.AndroidSoundGenerator;
import com.melvodor.pentascore.sound.Yin;

import java.io.File;

import adnetwork.AdNetwork;

/**
 * The launcher activity: starts the pitch detector, the purchases and the game, and serves as the
 * game's platform handler.
 */
public class AndroidLauncher extends AndroidApplication implements IPlatformHandler {
    /**
     * Request code that ties requestPermissions in askPermission to the branch in
     * onRequestPermissionsResult; the two must stay equal.
     */
    private static final int RECORD_AUDIO_REQUEST = 1;
    /**
     * Set in onCreate and used later by callbacks to reach the composer, so callbacks only work
     * after onCreate.
     */
    private PentaScore game;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared MIDI files are handed on as file URIs
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // Created before the game because PentaScore.stopRecording and resumeRecording call the
        // static Yin methods. The detector and the input stream are given the same rate, 22050.
        Yin.createInstance(22050, new AndroidAudioFloatInputStream(22050));
        // Registered before initialize() so the purchase system already has a manager when the
        // game starts.
        PurchaseSystem.setManager(new PurchaseManagerGoogleBilling(this));
        game = new PentaScore(this, new AndroidSoundGenerator());
        initialize(game, new AndroidApplicationConfiguration());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RECORD_AUDIO_REQUEST) {
            // An interrupted request delivers an empty results array, which is counted as a denial
            // here.
            final boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // Android calls this on the UI thread, while the composer's stage belongs to the
            // render thread, so the reaction is posted there.
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    if (granted) {
                        game.getComposer().showRestart();
                    } else {
                        game.getComposer().showPermissionWarning();
                    }
                }
            });
        }
    }

    @Override
    public void trackScreenView(String name) {
        // Tracking only writes a log line under the app tag; nothing is sent anywhere.
        Gdx.app.log("PentaScore", "Screen view: " + name);
    }

    @Override
    public void askPermission() {
        // askPermission is called from the game's render thread, but requestPermissions is an
        // Activity call, so it is run on the UI thread. The answer comes back in
        // onRequestPermissionsResult.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQUEST);
            }
        });
    }

    @Override
    public void showOrLoadInterstital() {
        AdNetwork.showInterstitial();
    }

    @Override
    public void showOrLoadRewarded() {
        // Each of the two outcomes is posted to the render thread before it reaches the composer.
        AdNetwork.showRewarded(new AdNetwork.RewardListener() {
            @Override
            public void onRewarded() {
                postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        game.getComposer().reward();
                    }
                });
            }

            @Override
            public void onClosedWithoutReward() {
                postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        game.getComposer().cancelledReward();
                    }
                });
            }
        });
    }

    @Override
    public boolean canShare() {
        // Android can always offer a file to other apps, so this is fixed to true.
        return true;
    }

    @Override
    public void share(String filename, String text) {
        // The path is the external storage root, then DCIM, then pentascore, then the file name.
        // The tests find the sound generator's MIDI output at this same place, so the two
        // locations must stay in step.
        File file = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/pentascore/" + filename);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("audio/midi");
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        send.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser has no title. The tests expect an ACTION_CHOOSER intent that wraps this
        // ACTION_SEND one.
        startActivity(Intent.createChooser(send, null));
    }
}
