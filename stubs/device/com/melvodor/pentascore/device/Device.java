// Stands in for the phone running PentaScore: it launches AndroidLauncher, drives libGDX's
// renderer callbacks as the GL thread would (1136x640 landscape surface), delivers touches and
// keys, feeds the microphone in real time, lets MediaPlayer play the MIDI files the app writes,
// and gives the app the DCIM folder a phone has.
package com.melvodor.pentascore.device;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.melvodor.pentascore.AndroidLauncher;
import com.melvodor.pentascore.sound.Yin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public final class Device {

    public static final int WIDTH = 1136;
    public static final int HEIGHT = 640;
    public static final int SAMPLE_RATE = 22050;
    private static final long FRAME_NANOS = 1_000_000_000L / 60;

    /** The GL10 handed to the renderer callbacks: it names an OpenGL ES 2.0 GPU and does nothing. */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> {
                if (method.getName().equals("glGetString")) {
                    return (Integer) args[0] == GL10.GL_VERSION ? ShadowDeviceGLES20.GL_VERSION : "";
                }
                Class<?> type = method.getReturnType();
                return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
            });

    private final ActivityController<AndroidLauncher> controller;
    private final AndroidGraphics graphics;
    private final Mic mic;
    private long lastFrame;
    private long downTime;

    private Device() {
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs();
        ShadowMediaPlayer.setMediaInfoProvider(Device::midiInfo);
        mic = new Mic();
        ShadowAudioRecord.setSource(mic);
        // Each launch starts like a new app process: Yin keeps its first instance otherwise.
        ReflectionHelpers.setStaticField(Yin.class, "_instance", null);

        controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
        graphics = (AndroidGraphics) Gdx.graphics;
        graphics.onSurfaceCreated(GL, new EGLConfig() {});
        graphics.onSurfaceChanged(GL, WIDTH, HEIGHT);
        lastFrame = System.nanoTime();
    }

    /** Launches the app with a silent microphone. */
    public static Device start() {
        return new Device();
    }

    public AndroidLauncher activity() {
        return controller.get();
    }

    /** One frame: the main looper catches up with real time, then the app renders. */
    public void frame() {
        long wait = lastFrame + FRAME_NANOS - System.nanoTime();
        if (wait > 0) sleepNanos(wait);
        long now = System.nanoTime();
        long ms = (now - lastFrame) / 1_000_000;
        lastFrame += ms * 1_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        graphics.onDrawFrame(GL);
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) frame();
    }

    /** Renders frames for this many seconds of real time. */
    public void runFor(float seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) frame();
    }

    /** Renders frames until the condition holds (true) or maxSeconds pass (false). */
    public boolean until(BooleanSupplier condition, float maxSeconds) {
        long end = System.nanoTime() + (long) (maxSeconds * 1e9);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            frame();
        }
        return true;
    }

    // ---- touch screen: x, y in the 1136x640 screen, y from the top ----

    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(2);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(2);
    }

    public void hold(float x, float y, long ms) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        runFor(ms / 1000f);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(2);
    }

    public void swipe(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        frame();
        for (int i = 1; i <= 5; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
            frame();
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        frames(2);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        view().dispatchTouchEvent(event);
        event.recycle();
    }

    // ---- keys ----

    /** Presses and releases a key (android.view.KeyEvent.KEYCODE_*); what the app leaves goes to the activity. */
    public void key(int keyCode) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            KeyEvent event = new KeyEvent(now, now, action, keyCode, 0);
            if (!view().dispatchKeyEvent(event)) {
                View decor = activity().getWindow().getDecorView();
                event.dispatch(activity(), decor.getKeyDispatcherState(), activity());
            }
        }
        frames(2);
    }

    private View view() {
        return graphics.getView();
    }

    // ---- microphone ----

    /** From now on the microphone hears this WAV (16-bit mono 22050 Hz), then silence. */
    public void mic(File wav) throws IOException {
        mic.play(readWav(wav));
    }

    /** From now on the microphone hears these samples (22050 a second), then silence. */
    public void mic(short[] samples) {
        mic.play(samples);
    }

    /** Sends the app to the background (pause). */
    public void pause() {
        whileRendering(() -> controller.pause());
    }

    /** Brings the app back (resume). */
    public void resume() {
        controller.resume();
        frames(2);
    }

    /** Closes the app (finish, pause, stop, destroy) and retires the microphone. */
    public void stop() {
        activity().finish();
        whileRendering(() -> controller.pause().stop().destroy());
        mic.retire(1000);
        ShadowAudioRecord.clearSource();
    }

    /** AndroidGraphics.pause() waits for a frame to take the pause, as the GL thread would. */
    private void whileRendering(Runnable lifecycle) {
        Thread glThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                graphics.onDrawFrame(GL);
                sleepNanos(FRAME_NANOS);
            }
        }, "device-gl");
        glThread.setDaemon(true);
        glThread.start();
        try {
            lifecycle.run();
        } finally {
            glThread.interrupt();
            try {
                glThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void sleepNanos(long nanos) {
        try {
            Thread.sleep(nanos / 1_000_000, (int) (nanos % 1_000_000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- speaker: MediaPlayer plays the MIDI files the app writes, for their real length ----

    private static ShadowMediaPlayer.MediaInfo midiInfo(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        try {
            long micros = MidiSystem.getSequence(new File(path)).getMicrosecondLength();
            return new ShadowMediaPlayer.MediaInfo((int) (micros / 1000), 0);
        } catch (IOException | InvalidMidiDataException e) {
            // A phone's MediaPlayer refuses a missing or broken file with an IOException.
            throw Device.<RuntimeException>sneaky(new IOException("Cannot play " + path, e));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }

    static short[] readWav(File wav) throws IOException {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            AudioFormat f = in.getFormat();
            if (f.getChannels() != 1 || f.getSampleSizeInBits() != 16 || f.getSampleRate() != SAMPLE_RATE
                    || f.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
                throw new IOException(wav + " is not 16-bit mono 22050 Hz PCM: " + f);
            }
            byte[] bytes = in.readAllBytes();
            short[] samples = new short[bytes.length / 2];
            for (int i = 0; i < samples.length; i++) {
                int lo = bytes[2 * i] & 0xFF, hi = bytes[2 * i + 1];
                samples[i] = (short) (f.isBigEndian() ? (lo << 8) | (hi & 0xFF) : (hi << 8) | lo);
            }
            return samples;
        } catch (UnsupportedAudioFileException e) {
            throw new IOException(wav + " is not a WAV file", e);
        }
    }

    /**
     * The microphone: hands out the current samples (16-bit little-endian) no faster than 22050 a
     * second, blocking like AudioRecord.read, and silence once they run out. After retire() every
     * reader that comes back stays blocked, so an app left behind by a finished test neither spins
     * nor takes samples from the next one.
     */
    private static final class Mic implements ShadowAudioRecord.AudioRecordSource {
        private short[] samples = new short[0];
        private int next;
        private long clock; // when the samples handed out so far were due, System.nanoTime()
        private boolean retired;
        private final Set<Thread> readers = new HashSet<>();
        private final Set<Thread> parked = new HashSet<>();

        synchronized void play(short[] newSamples) {
            samples = newSamples;
            next = 0;
        }

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            int count = size / 2;
            long due;
            synchronized (this) {
                readers.add(Thread.currentThread());
                long now = System.nanoTime();
                if (clock == 0 || now - clock > 500_000_000L) clock = now; // first read, or reader fell behind
                clock += count * 1_000_000_000L / SAMPLE_RATE;
                due = clock;
                for (int i = 0; i < count; i++) {
                    short s = next < samples.length ? samples[next++] : 0;
                    buffer[offset + 2 * i] = (byte) s;
                    buffer[offset + 2 * i + 1] = (byte) (s >> 8);
                }
            }
            long wait;
            while ((wait = due - System.nanoTime()) > 0 && !isRetired()) sleepNanos(wait);
            if (isRetired()) parkForever();
            return count * 2;
        }

        private synchronized boolean isRetired() {
            return retired;
        }

        private void parkForever() {
            synchronized (this) {
                parked.add(Thread.currentThread());
                notifyAll();
                while (true) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // stays parked: this reader belongs to an app that has ended
                    }
                }
            }
        }

        /** Gives the app's readers this long to end, then ends the feed and parks the rest. */
        synchronized void retire(long ms) {
            long end = System.currentTimeMillis() + ms;
            readers.removeIf(t -> !t.isAlive());
            while (!readers.isEmpty() && System.currentTimeMillis() < end) {
                try {
                    wait(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                readers.removeIf(t -> !t.isAlive());
            }
            retired = true;
            end = System.currentTimeMillis() + 500;
            while (!parked.containsAll(readers) && System.currentTimeMillis() < end) {
                try {
                    wait(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
