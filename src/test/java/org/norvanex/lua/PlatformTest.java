/*
 * Robolectric tests that call PlatformHelper's static methods against the running AppActivity and
 * check what comes back: device and network info, folders, image conversion, unzipping, started
 * intents, lifecycle listeners, window flags, video frames and HTTP. Calls back into Lua are not
 * run. The harness records them under the "lua" key, and the tests read or await them by Lua
 * function handle. Work that finishes later is polled for with waitUntil or await instead of being
 * asserted at once. Tests that change how the serial is read destroy the activity and build a new
 * one, so its start-up code runs again.
 */
package org.norvanex.lua;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.norvanex.R;
import org.norvanex.lib.EngineHarness;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PlatformTest extends EngineHarness {
    /**
     * Key under which the harness records calls into Lua; await, calls and luaCalls all filter on
     * it.
     */
    static final String LUA = "lua";

    /**
     * Polls until the shadow activity reports a started intent. getNextStartedActivity consumes
     * what it returns, so repeated calls give the intents in the order they were started. The
     * one-slot array lets the lambda hand its value out.
     */
    Intent started() {
        Intent[] intent = new Intent[1];
        waitUntil("an activity start", () -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }

    /**
     * Counts reports to one listener: the first recorded argument is the Lua function handle, so
     * an int such as 3 selects every callLuaFunctionWithString call made for handle 3.
     */
    List<Object[]> luaCalls(int function) {
        return calls(LUA, "callLuaFunctionWithString").stream().filter(a -> a[0].equals(function)).toList();
    }

    /**
     * Both serial sources are covered. With only the settings value, that value is read during
     * setup. Once Build also has a serial, the Build value wins even though "SET-SN-77" is still
     * in settings.
     */
    @Test
    public void initFillsAppAndDeviceInfoWithTheSerial() {
        Settings.System.putString(activity.getContentResolver(), "serial_number", "SET-SN-77");
        controller.pause().stop().destroy();
        controller = org.robolectric.Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals("SET-SN-77", PlatformHelper.getSNumber());
        ShadowBuild.setSerial("SN-0042");
        controller.pause().stop().destroy();
        activity = org.robolectric.Robolectric.buildActivity(AppActivity.class).setup().get();
        // Polled rather than asserted, so the Build serial may arrive after setup returns.
        waitUntil("the serial", () -> "SN-0042".equals(PlatformHelper.getSNumber()));
        assertEquals("org.norvanex", PlatformHelper.getPackageName());
        assertEquals("1.0", PlatformHelper.getVersion());
        assertEquals("norvanex", PlatformHelper.getChannel());
        android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        assertEquals(dm.widthPixels + "*" + dm.heightPixels, PlatformHelper.getResolution());
        assertNotNull(PlatformHelper.getDeviceId());
        String uuid = PlatformHelper.getDeviceUUID();
        assertEquals(uuid, PlatformHelper.getDeviceUUID());
        assertTrue(PlatformHelper.getUserAgent().startsWith("norvanex/1.0 Webkit/1.0(Android "));
        android.net.ConnectivityManager cm = activity.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
        // ShadowNetworkInfo.newInstance takes no type name, and the expected "Wifi" state and the
        // "Network/Wifi" part of the user agent are checked against a network named WIFI.
        org.robolectric.util.ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        assertTrue(PlatformHelper.getFullUserAgent(0).endsWith("Network/Wifi Channel/norvanex SNumber/SN-0042"));
        assertEquals("Wifi", PlatformHelper.getNetWorkStates());
        // With no active network the state is "NONE" and the network counts as invalid.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("NONE", PlatformHelper.getNetWorkStates());
        assertFalse(PlatformHelper.getNetworkValid());
        // registerStats takes total, free and available blocks, and ShadowStatFs uses 4096-byte
        // blocks. The helpers therefore report available blocks: 10 × 4096 = 40960 for the data
        // folder and 30 × 4096 = 122880 for the files folder. A path with no stats gives 0 rather
        // than an error.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100, 20, 10);
        org.robolectric.shadows.ShadowStatFs.registerStats(PlatformHelper.getFilesDir(), 100, 30, 30);
        assertEquals(10L * 4096, PlatformHelper.getAvailableInternalMemorySize());
        assertEquals(30L * 4096, PlatformHelper.getSdcardMemorySize(PlatformHelper.getFilesDir()));
        assertEquals(0, PlatformHelper.getSdcardMemorySize("/no/such/dir"));
        assertEquals(android.os.Process.myPid(), PlatformHelper.getMyPid());
    }

    @Test
    public void folderGettersAndTheCanvasPurge() throws Exception {
        String files = activity.getFilesDir().getAbsolutePath();
        assertEquals(files, PlatformHelper.getFilesDir());
        assertEquals(activity.getCacheDir().getAbsolutePath(), PlatformHelper.getCacheDir());
        assertEquals(files + "/source", PlatformHelper.getExternalDir());
        assertTrue(PlatformHelper.getDownloadDir().endsWith("/Download/"));
        String canvasDir = PlatformHelper.getCanvasFileDir();
        assertEquals(files + "/canvas/", canvasDir);
        // the purge reads the host's clock, which starts near 0: move it 8 days past the old file
        File old = write(new File(canvasDir, "old.png"), new byte[1]);
        // With the clock at about 8 days, old.png is about 8 days old and fresh.png about 6. The
        // purge age therefore lies between those two values.
        old.setLastModified(1000);
        File fresh = write(new File(canvasDir, "fresh.png"), new byte[1]);
        fresh.setLastModified(2L * 24 * 3600 * 1000);
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofDays(8));
        // The getter itself runs the purge, so calling it again is enough.
        PlatformHelper.getCanvasFileDir();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void svgAndDrawablesBecomeRealPngs() {
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20\" height=\"10\">"
                + "<rect width=\"20\" height=\"10\" fill=\"#ff0000\"/></svg>";
        // Given an SVG with its own width and height, the PNG keeps that size (20 wide). The
        // returned name is relative to files/images.
        String name = PlatformHelper.svgToPng(svg, "1", "1");
        Bitmap png = BitmapFactory.decodeFile(activity.getFilesDir() + "/images/" + name);
        assertEquals(20, png.getWidth());
        assertEquals(Color.RED, png.getPixel(5, 5));

        // With only a viewBox, the PNG takes the 8 by 4 size passed in.
        String sized = PlatformHelper.svgToPng(svg.replace(" width=\"20\" height=\"10\"", " viewBox=\"0 0 20 10\""), "8", "4");
        assertEquals(8, BitmapFactory.decodeFile(activity.getFilesDir() + "/images/" + sized).getWidth());
        // Malformed markup writes no file, whatever name comes back.
        String broken = PlatformHelper.svgToPng("<svg", "8", "4");
        assertFalse(new File(activity.getFilesDir() + "/images/" + broken).exists());

        android.graphics.drawable.Drawable pen = activity.getDrawable(R.drawable.pen);
        // drawableToBase64 gives a Base64 image at the drawable's intrinsic width.
        byte[] bytes = Base64.decode(PlatformHelper.drawableToBase64(pen), Base64.DEFAULT);
        assertEquals(pen.getIntrinsicWidth(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
    }

    @Test
    public void unzipExtractsAnArchiveAndRejectsABadOne() throws Exception {
        File zip = new File(activity.getCacheDir(), "a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("dir/hello.txt"));
            out.write("hello".getBytes());
        }
        File dest = new File(activity.getCacheDir(), "out");
        // The entry's parent folder "dir" is created under the destination. Non-zip data and a
        // missing archive both give false instead of throwing.
        assertTrue(PlatformHelper.unzip(zip.getPath(), dest.getPath()));
        assertEquals("hello", new String(Files.readAllBytes(new File(dest, "dir/hello.txt").toPath())));
        File bad = write(new File(activity.getCacheDir(), "bad.zip"), "not a zip".getBytes());
        assertFalse(PlatformHelper.unzip(bad.getPath(), dest.getPath()));
        assertFalse(PlatformHelper.unzip(new File(activity.getCacheDir(), "none.zip").getPath(), dest.getPath()));
    }

    @Test
    public void intentsStartTheirScreens() throws Exception {
        File apk = write(new File(activity.getFilesDir(), "update.apk"), new byte[1]);
        // The APK is shared through the app's FileProvider as a content URI with a read grant, so
        // the installer can open it.
        PlatformHelper.requestInstall(apk.getPath());
        Intent install = started();
        assertEquals("content://org.norvanex.fileprovider/files/update.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        PlatformHelper.startSettingWifi();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());
        PlatformHelper.startApplicationDetailsSettings("com.example");
        assertEquals("package:com.example", started().getDataString());
        PlatformHelper.openNotificationSettings();
        assertEquals("org.norvanex", started().getStringExtra(Settings.EXTRA_APP_PACKAGE));
        PlatformHelper.openAppInStore("com.example");
        Intent store = started();
        assertEquals("market://details?id=com.example", store.getDataString());
        // The store intent is pinned to one store package rather than left to a chooser.
        assertEquals("com.wyt.appstore", store.getPackage());
        PlatformHelper.startMyActivity("org.norvanex", "1");
        assertEquals(AppActivity.class.getName(), started().getComponent().getClassName());

        // An app that is not installed starts nothing and shows the toast text checked below
        // instead.
        PlatformHelper.startDeepLink("com.example", "example://open");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("未找到应用程序", ShadowToast.getTextOfLatestToast());
        PlatformHelper.toast("hello");
        // The toast is posted, so the looper must run before it shows.
        settle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertTrue(PlatformHelper.areNotificationsEnabled());
    }

    @Test
    public void lifecycleListenersAreCalledAndReplacedOnesReleased() {
        PlatformHelper.setActivityResumeListener(7);
        PlatformHelper.setActivityPauseListener(8);
        controller.pause();
        await(LUA, "callLuaFunctionWithString", a -> a[0].equals(8) && a[1].equals(""));
        controller.resume();
        await(LUA, "callLuaFunctionWithString", a -> a[0].equals(7) && a[1].equals(""));
        PlatformHelper.setActivityResumeListener(9);
        await(LUA, "releaseLuaFunction", a -> a[0].equals(7));
    }

    @Test
    public void windowFlagsAndSystemBars() {
        PlatformHelper.setKeepScreenOn();
        // Window changes are posted, hence settle() before each check.
        settle();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        PlatformHelper.clearKeepScreenOn();
        settle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View decor = activity.getWindow().getDecorView();
        // The string form ("true", "false") hides the status bar and leaves navigation visible.
        // The boolean form with false does the reverse.
        PlatformHelper.switchStatusBar("true", "false");
        settle();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertFalse(PlatformHelper.isGestureNavigationEnabled());
        // navigation_mode 2 is Android's gesture navigation; with no value set the answer is
        // false.
        Settings.Secure.putInt(activity.getContentResolver(), "navigation_mode", 2);
        assertTrue(PlatformHelper.isGestureNavigationEnabled());
        PlatformHelper.switchStatusBar(false);
        settle();
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    @Test
    public void extractFrameWritesTheThumbAndCallsLua() {
        Bitmap frame = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // 40 minutes, past what fits in an int of microseconds
        ShadowMediaMetadataRetriever.addFrame("/videos/a.mp4", 2400000000L, frame);
        PlatformHelper.setExtractFrameListener(5);
        // The time is given in milliseconds: 2400000 ms × 1000 = 2,400,000,000 µs, which exceeds
        // Integer.MAX_VALUE (2,147,483,647). The frame is found only if the conversion is done in
        // long arithmetic.
        PlatformHelper.extractFrame("/videos/a.mp4", "2400000");
        String thumb = (String) await(LUA, "callLuaFunctionWithString", a -> a[0].equals(5))[1];
        // The thumbnail always goes to the same path, so each extraction overwrites the last.
        assertEquals(activity.getFilesDir() + "/videoThumb/thumb.png", thumb);
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(thumb).getPixel(1, 1));

        // a missing video gives no frame, and the caller still hears back
        ShadowMediaMetadataRetriever.addException(org.robolectric.shadows.util.DataSource.toDataSource("/videos/none.mp4"),
                new IllegalArgumentException("no such file"));
        PlatformHelper.setExtractFrameListener(6);
        PlatformHelper.extractFrame("/videos/none.mp4", "0");
        // On failure the listener still gets the fixed thumb path, which at that point holds the
        // earlier frame.
        assertEquals(thumb, await(LUA, "callLuaFunctionWithString", a -> a[0].equals(6))[1]);
    }

    /** Build.getSerial as on a device that denies it to the app. */
    @Implements(android.os.Build.class)
    public static class DeniedSerial {
        @Implementation
        protected static String getSerial() {
            // Stands in for a device without READ_PHONE_STATE or similar privilege, where
            // Build.getSerial throws.
            throw new SecurityException("no permission to read the serial");
        }
    }

    @Test
    @Config(shadows = DeniedSerial.class)
    public void deniedBuildSerialStillAsksTheDeviceSdk() {
        ReflectionHelpers.setStaticField(android.os.Build.class, "SERIAL", "SN-0077");
        controller.pause().stop().destroy();
        activity = org.robolectric.Robolectric.buildActivity(AppActivity.class).setup().get();
        waitUntil("the serial", () -> "SN-0077".equals(PlatformHelper.getSNumber()));
    }

    @Test
    public void postDataSendsARealPost() throws Exception {
        String url = serve("/report", "ok".getBytes());
        PlatformHelper.postData(url, "a=1&b=2");
        // The harness records each request as method, path and body, so this checks both the verb
        // and that the form body is sent unchanged.
        waitUntil("the POST", () -> requests.contains("POST /report a=1&b=2"));
    }

    @Test
    public void downloadListFetchesEachFileAndReportsIt() throws Exception {
        String a = serve("/files/a.txt", "A".getBytes());
        // The query string is dropped from the saved file name: this URL is saved as b.txt.
        String b = serve("/files/b.txt", "B".getBytes()) + "?v=2";
        String missing = a.replace("a.txt", "missing.txt");
        File dir = new File(activity.getCacheDir(), "dl");
        // Handle 3 gets one report per URL, including the one with nothing to serve, and the
        // awaited last report is JSON with the URL and the saved path.
        PlatformHelper.downloadList(a + "," + missing + "," + b, dir.getPath(), "1", 3);
        await(LUA, "callLuaFunctionWithString", x -> x[0].equals(3) && x[1].equals(
                "{\"url\":\"" + b + "\",\"path\":\"" + dir.getPath() + "/b.txt\"}"));
        assertEquals("A", new String(Files.readAllBytes(new File(dir, "a.txt").toPath())));
        assertEquals(3, luaCalls(3).size());

        // a.txt is made 11 days old, while b.txt is new but holds other content.
        new File(dir, "a.txt").setLastModified(System.currentTimeMillis() - 11L * 24 * 3600 * 1000);
        write(new File(dir, "b.txt"), "old".getBytes());
        // Cleared so the count below covers only the second run.
        requests.clear();
        PlatformHelper.downloadList(a + "," + b, dir.getPath(), "0", 4);
        // Starting a new list releases the previous list's handle.
        await(LUA, "releaseLuaFunction", x -> x[0].equals(3));
        waitUntil("both reports", () -> luaCalls(4).size() == 2);
        // b.txt still reads "old", so the single request is for a.txt. A file past the age limit
        // is fetched again, while a recent one is kept and still reported.
        assertEquals(1, requests.size());
        assertEquals("old", new String(Files.readAllBytes(new File(dir, "b.txt").toPath())));
    }
}
