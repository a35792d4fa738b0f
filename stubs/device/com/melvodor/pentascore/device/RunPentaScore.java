// Stands in for starting PentaScore on a phone by hand: launches the app with the vendor API
// server up, renders for a while, taps where asked and prints the app's log. Run with
//   mvn -B -q test -Dtest=RunPentaScore -Dseconds=20 -Dmic=stubs/device/melody.wav@4 -Dtaps="568,580@3;100,50@8"
// seconds: how long to run (default 10); mic: a 16-bit mono 22050 Hz WAV the microphone hears,
// from the start or "@second" (default silence); taps: "x,y@second" separated by ';', x,y in the 1136x640 screen, y from the top.
package com.melvodor.pentascore.device;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.melvodor.pentascore.server.VendorApiServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land-mdpi")
public class RunPentaScore {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        float seconds = Float.parseFloat(System.getProperty("seconds", "10"));
        List<float[]> taps = parseTaps(System.getProperty("taps", ""));
        // the microphone starts hearing the WAV at its second, as a tap without a point
        String[] mic = System.getProperty("mic", "").split("@");
        File micWav = new File(mic[0].trim()).getAbsoluteFile();
        if (!mic[0].isBlank()) {
            taps.add(new float[] {Float.NaN, Float.NaN, mic.length > 1 ? Float.parseFloat(mic[1].trim()) : 0});
        }
        taps.sort((a, b) -> Float.compare(a[2], b[2]));

        VendorApiServer server = VendorApiServer.start();
        Device device = null;
        try {
            device = Device.start();
            long start = System.nanoTime();
            device.frame();
            printScreen();
            for (float[] tap : taps) {
                device.runFor(tap[2] - (System.nanoTime() - start) / 1e9f);
                if (Float.isNaN(tap[0])) {
                    System.out.printf("RunPentaScore: microphone hears %s at %.1f s%n", micWav, tap[2]);
                    device.mic(micWav);
                    continue;
                }
                System.out.printf("RunPentaScore: tap %.0f,%.0f at %.1f s%n", tap[0], tap[1], tap[2]);
                device.tap(tap[0], tap[1]);
                printScreen();
            }
            device.runFor(seconds - (System.nanoTime() - start) / 1e9f);
        } finally {
            if (device != null) device.stop();
            server.stop();
        }
    }

    private static void printScreen() {
        Game game = (Game) Gdx.app.getApplicationListener();
        System.out.println("RunPentaScore: screen " + game.getScreen().getClass().getSimpleName());
    }

    /** "x,y@seconds;..." to {x, y, seconds}. */
    private static List<float[]> parseTaps(String spec) {
        List<float[]> taps = new ArrayList<>();
        for (String item : spec.split(";")) {
            if (item.isBlank()) continue;
            String[] at = item.trim().split("@");
            String[] xy = at[0].split(",");
            taps.add(new float[] {Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()),
                    at.length > 1 ? Float.parseFloat(at[1].trim()) : 0});
        }
        return taps;
    }
}
