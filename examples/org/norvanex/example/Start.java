/*
 * The program's start under Robolectric: builds AppActivity through its lifecycle, then does the
 * engine's part (a few Lua-facing calls) and prints what came back through the engine stand-in.
 * Run with: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package org.norvanex.example;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norvanex.lib.EasyuiCanvasHelper;
import org.norvanex.lib.EasyuiExoPlayerHelper;
import org.norvanex.lib.NorvanexEngine;
import org.norvanex.lua.AppActivity;
import org.norvanex.lua.PlatformHelper;
import org.norvanex.stubs.EngineStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        System.out.println("[start] serial " + PlatformHelper.getSNumber() + ", files " + PlatformHelper.getFilesDir());

        File wav = new File(activity.getCacheDir(), "tone.wav");
        writeWav(wav, 8000, 1);
        int video = EasyuiExoPlayerHelper.createVideo();
        EasyuiExoPlayerHelper.setItemURL(video, wav.toURI().toString());
        EasyuiExoPlayerHelper.prepare(video);
        settle(50);
        EasyuiExoPlayerHelper.getDuration(video);

        int canvas = EasyuiCanvasHelper.createView();
        EasyuiCanvasHelper.getBase64Content(canvas);
        System.out.println("[start] getDeviceUUID " + PlatformHelper.getDeviceUUID());
        settle(10);
        System.out.println("[start] " + EngineStandIn.calls().size() + " calls came back to the engine");
    }

    /** Rounds of the main looper, 10 ms on the clock each, and the engine's thread. */
    static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            CountDownLatch done = new CountDownLatch(1);
            NorvanexEngine.runOnGLThread(done::countDown);
            done.await(5, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
    }

    /** A mono 16-bit PCM WAV of the given length, a 440 Hz tone. */
    static void writeWav(File file, int rate, int seconds) throws Exception {
        int samples = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }
}
