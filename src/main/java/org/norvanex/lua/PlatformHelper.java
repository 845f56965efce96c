/*
 * Exposes Android device, app, storage, network, window and intent services to Lua as static
 * methods. init() must run first: it fills the static identity fields (package, version, channel,
 * ids, resolution, serial) that the getters return and that getUserAgent and getFullUserAgent
 * combine into one string. Lua callbacks are held as integer function handles in mListeners under
 * string keys. Registering a new handle for a key releases the old one, and every callback is run
 * on the GL thread through NorvanexEngine.runOnGLThread. The file-producing helpers (SVG rendering,
 * video frames, icons, list downloads) write under the app's internal files directory or a
 * caller-given directory and report paths back as plain strings.
 */
package org.norvanex.lua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.neostra.aidl.OnCompleteListener;
import com.neostra.aidl.OpenUserInfoHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.Hashtable;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.norvanex.lib.NorvanexEngine;
import org.norvanex.lib.LuaBridge;
import org.norvanex.lib.ReflectionHelper;
import org.zeroturnaround.zip.ZipUtil;

public class PlatformHelper {
    /**
     * Identity fields filled by init() and returned by the matching getters; each stays null until
     * init() has run.
     */
    public static String mPackageName;
    public static String mVersion;
    public static String mUniqueId;
    public static String mDeviceId;
    // mac
    public static String mMacAddress;
    /**
     * Set from the application meta-data channel key; stays null when the key or the meta-data
     * bundle is absent, so getChannel can return null.
     */
    public static String mChannelName;
    /**
     * init() sets this to empty, and getUserAgent appends a " Parter/..." suffix only when it is
     * non-empty.
     */
    public static String mParter;
    /**
     * Screen size in pixels formatted as width*height, e.g. "1080*1920".
     */
    public static String mResolution;
    /**
     * Device serial; init() sets it synchronously, and a background lookup may overwrite it later
     * on the UI thread, so readers can see either value.
     */
    public static String mSnNumber;
    /**
     * Cached installation id read from the INSTALLATION file by getDeviceUUID; null until the
     * first successful read.
     */
    private static String mSID = null;
    /**
     * Maps an event key to a Lua function handle; a Hashtable is used because download worker
     * threads, the GL thread and the caller thread all read or write it.
     */
    private static final Hashtable<String, Integer> mListeners = new Hashtable<>();
    private static final String ListenerActivityResume = "activity-resume";
    private static final String ListenerActivityPause = "activity-pause";
    /**
     * Key for the downloadList callback, read again by the download loops for each file.
     */
    private static final String ListenerDownloadList = "download-list";
    /**
     * Key for the extractFrame callback.
     */
    private static final String ListenerExtractFrame = "extract-frame";

    // 单线程线程池
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Collects identity values into the static fields in a fixed order: package name first because
     * the version and channel lookups use it, then device id, resolution and finally the serial,
     * which may also be updated asynchronously after this method returns.
     */
    public static void init() {
        // get package name
        Activity activity = AppActivity.getActivity();
        mPackageName = activity.getPackageName();
        // get version
        try {
            // versionName of this package; if the package manager cannot find it, the fixed text
            // "unknow" is stored instead.
            mVersion = activity.getPackageManager().getPackageInfo(mPackageName, 0).versionName;
        } catch (NameNotFoundException e) {
            mVersion = "unknow";
        }

        // get channel info
        try {
            // Reads the channel from the application meta-data; a missing package is ignored and
            // leaves mChannelName unchanged.
            PackageManager pm = activity.getPackageManager();
            if (pm != null) {
                ApplicationInfo appInfo = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.metaData != null) {
                    Object channel = appInfo.metaData.get("UMENG_CHANNEL");
                    if (channel != null) {
                        mChannelName = channel.toString();
                    }
                }
            }
        } catch (NameNotFoundException ignored) {
        }

        // get mac address
        mMacAddress = "";

        // get deviceId
        if(mDeviceId== null) {
            // Only queried when mDeviceId is still null, so a value set earlier is kept across
            // repeated init() calls.
            try {
                mDeviceId = Settings.Secure.getString(
                        AppActivity.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                mDeviceId =null;
            }
        }
        // mUniqueId keeps the raw ANDROID_ID before the fallback below, so getIdfa returns "" when
        // ANDROID_ID was unavailable even though mDeviceId then holds the installation UUID.
        mUniqueId = mDeviceId;
        if(mUniqueId == null)
            mDeviceId = getDeviceUUID();

        // get resolution
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // E.g. widthPixels 720 and heightPixels 1280 give "720*1280".
        mResolution = String.format("%d*%d", dm.widthPixels, dm.heightPixels);
        // get partner
        mParter = "";

         // Any exception escaping the serial lookup lands in the outer catch, which only
         // guarantees mSnNumber is non-null.
         try {
             // "." marks "not found yet"; the normalisation step below turns it into "".
             mSnNumber = ".";

             try {
                 // Fire-and-forget broadcast of a custom action; nothing here waits for or reads a
                 // reply.
                 Intent intent = new Intent();
                 intent.setAction("com.hra.getSNNumber");
                 activity.sendBroadcast(intent);
             } catch(Exception ex) {
             }

            // Brand-specific sources are tried first; Build.getSerial exists only from API 26,
            // hence the version check.
            if(Build.BRAND.equals("PLOYER") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                 // 获取SN号,只有Android8.0(API 26)以上才支持
                 mSnNumber = Build.getSerial().toString();
             } else if(Build.BRAND.equals("seewo")) {
                 // 获取SN号
                 mSnNumber = Settings.System.getString(activity.getContentResolver(), "machine_serial_number");
             } else {
                 // 获取SN号

                 try {
                     // Queries a device content provider and takes the launcherSN column of the
                     // first row when that column exists; any failure leaves mSnNumber unchanged.
                     Uri uri = Uri.parse("content://com.boe.homeworklauncher.childprovider/deviceInfo");
                     Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
                     if (cursor != null) {
                         if (cursor.moveToNext()) {
                             int snIndex = cursor.getColumnIndex("launcherSN");
                             if (snIndex >= 0) {
                                 mSnNumber = cursor.getString(snIndex);
                             }
                         }
                         cursor.close();
                     }
                 } catch (Exception ex) {
                 }

                 // Falls back to system settings keys in turn, each tried only while the value is
                 // still null, empty or the "." marker.
                 if(mSnNumber == null || mSnNumber.length() <= 0 || mSnNumber.equals(".")) {
                     mSnNumber = Settings.System.getString(activity.getContentResolver(), "getSNNumber");
                 }

                 if(mSnNumber == null || mSnNumber.length() <= 0 || mSnNumber.equals(".")) {
                     mSnNumber = Settings.System.getString(activity.getContentResolver(), "serial_number");
                 }
             }


             // Collapses null, empty and the "." marker into the empty literal, which the next
             // check relies on.
             if(mSnNumber == null || mSnNumber.length() <= 0 || mSnNumber.equals(".")) {
                 mSnNumber = "";
             }

             // Reached only when the step above found no serial; from API 28
             // Build.getSerial is the last source tried. Without the permission that it needs it
             // throws, and the serial stays empty for the lookup below.
             if(mSnNumber.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                 try {
                     mSnNumber = Build.getSerial();
                 } catch (Exception ex) {
                 }
             }

            // Asks OpenUserInfoHelper for the serial on a separate thread and applies the answer
            // on the UI thread; init() does not wait, so early readers see the synchronous value.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new OpenUserInfoHelper(activity.getApplicationContext()).getSnNumber(new OnCompleteListener() {
                            @Override
                            public void onSuccess(String sn) {
                                // A successful lookup always overwrites whatever init() found.
                                AppActivity.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 成功回调，更新UI
                                        mSnNumber = sn;
                                    }
                                });
                            }

                            @Override
                            public void onFail(int type, String message) {
                                // On failure, a value of length 0 or 1 is reset to "", while a
                                // longer serial found earlier is kept.
                                AppActivity.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 失败回调，处理失败情况
                                        if(mSnNumber == null || mSnNumber.length() <= 1) {
                                            mSnNumber = "";
                                        }
                                    }
                                });
                            }
                        });
                    } catch (Exception ex) {

                    }
                }
            }).start();
        } catch (Exception ex) {
             // Leaves a serial that was already found, and only replaces null.
             if(mSnNumber == null)
                mSnNumber = "";
        }
    }

    // native functions
    public static native int nativeKillCurrentProcess(int pid);

    /**
     * Accepts a script error report and does nothing with it.
     */
    public static void postException(int lineno, String filename, String funcname, String errormsg) {

    }

    /**
     * Posted to the UI thread because a Toast must be shown from the main looper, while Lua
     * callers may be on another thread.
     */
    public static void toast(final String tip) {

        AppActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppActivity.getActivity(), tip, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static String getExternalDir() {
        // Only builds the path of files/source; the directory is not created here.
        return AppActivity.getActivity().getFilesDir().getAbsolutePath() + File.separator + "source";
    }

    /**
     * Creates files/canvas when missing, deletes every file in it last modified more than seven
     * days ago, and returns the path with a trailing separator.
     */
    public static String getCanvasFileDir() {
        String rawDir = AppActivity.getActivity().getFilesDir().getAbsolutePath() + File.separator + "canvas" + File.separator;
        File dir = new File(rawDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        final File[] files = dir.listFiles();
        if (files != null) {
            long current = System.currentTimeMillis();
            // 7*24*3600*1000 = 604,800,000 ms, which still fits in an int.
            long expires = 7 * 24 * 3600 * 1000; // 7 days
            for (File file : files) {
                if (file.lastModified() < (current - expires)) {
                    file.delete();
                }
            }
        }

        return rawDir;
    }

    public static String getDownloadDir() {
        // Shared storage Download folder with a trailing separator; nothing here checks that it
        // exists or is writable.
        return Environment.getExternalStorageDirectory() + File.separator + "Download" + File.separator;
    }

    private static boolean externalMemoryAvailable() {
        return false;
    }

    public static String getVersion() {
        return mVersion;
    }

    // 关闭线程池
    public static void shutdownExecutorService() {
        // Stops the class-wide single-thread executor so it takes no new tasks.
        executorService.shutdown();
    }

    /**
     * Drawable转换为Base64编码的PNG图片字符串
     * @param drawable 要转换的Drawable对象
     * @return Base64编码的PNG图片字符串
     */
    public static String drawableToBase64(Drawable drawable) {
        // 获取Drawable的尺寸（如果Drawable是位图SVG）
        int width = drawable.getIntrinsicWidth();
        // The bitmap takes the drawable's intrinsic size; a drawable reporting -1 (no intrinsic
        // size) makes createBitmap throw. Non-opaque drawables get ARGB_8888 to keep alpha, opaque
        // ones use RGB_565.
        int height = drawable.getIntrinsicHeight();
        
        // 创建一个Bitmap来绘制Drawable
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        
        // 将Bitmap压缩为PNG格式并转换为Base64
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        
        // 返回Base64编码的字符串
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Renders the drawable the same way as drawableToBase64 but writes the PNG to
     * files/icon/<packageName>.png, returning its absolute path, or "" when writing fails.
     */
    private static String saveIconToFile(Drawable drawable, String packageName) {
        // 获取 Drawable 的尺寸（如果 Drawable 是位图 SVG）
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        // 创建一个 Bitmap 来绘制 Drawable
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        // All whitespace is removed from the name, e.g. "my app" becomes "myapp.png".
        String filePath = packageName.replaceAll("\\s+", "") + ".png";

        // 压缩 Bitmap 为 PNG 格式，并保存为文件
        FileOutputStream fileOutputStream = null;
        try {
            // 将文件保存到应用的内部存储中
            File internalDir = AppActivity.getActivity().getFilesDir();
            File iconDir = new File(internalDir, "icon");
            if (!iconDir.exists()) {
                iconDir.mkdirs();
            }
            File file = new File(iconDir, filePath);

            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            return file.getAbsolutePath(); // 返回文件路径
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is flushed and closed on both the success and the failure path; the
            // return value was already chosen in the try or after it.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * The activity argument only has to parse as an int, otherwise NumberFormatException is thrown
     * before anything is scheduled. The package's launch intent is resolved on the GL thread, and
     * nothing starts when that package has no launcher activity.
     */
    public static void startMyActivity(final String packageName,final String activity) {
        Integer.parseInt(activity);
        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Intent newIntent = AppActivity.getContext().getPackageManager()
                        .getLaunchIntentForPackage(packageName);
                if(newIntent != null)
                    AppActivity.getCurrentActivity().startActivity(newIntent);
            }
        });
    }

    /**
     * Opens the system app-details page for the given package, using a "package:<name>" URI, from
     * the GL thread.
     */
    public static void startApplicationDetailsSettings(String packageName) {
        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse("package:" + packageName);
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                AppActivity.getCurrentActivity().startActivity(intent);
            }
        });
    }

    /**
     * Opens the system Wi-Fi settings screen from the GL thread.
     */
    public static void startSettingWifi() {
        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                AppActivity.getCurrentActivity().startActivity(intent);
            }
        });
    }

    /**
     * Runs on the caller's thread; setPackage limits resolution to the named app, and when no
     * activity in it handles the URL a toast is shown instead of throwing.
     */
    public static void startDeepLink(final String packageName, String url) {
        // packageName - 要打开的应用的包名，url - Deep Link URL
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.setPackage(packageName); // 确保只有指定的应用能够处理这个Intent

        Context context = AppActivity.getCurrentActivity();
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            // 处理没有找到应用的情况
            Toast.makeText(context, "未找到应用程序", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Releasing the previous handle before storing the new one keeps only one live Lua reference
     * per key; the same pattern is used for every listener key.
     */
    public static void setActivityResumeListener(int listener) {
        if (mListeners.containsKey(ListenerActivityResume)) {
            LuaBridge.releaseLuaFunction(mListeners.get(ListenerActivityResume));
        }
        mListeners.put(ListenerActivityResume, listener);
    }

    public static void setActivityPauseListener(int listener) {
        if (mListeners.containsKey(ListenerActivityPause)) {
            LuaBridge.releaseLuaFunction(mListeners.get(ListenerActivityPause));
        }
        mListeners.put(ListenerActivityPause, listener);
    }

    /**
     * Calls the resume callback on the GL thread with an empty string; the handle is looked up
     * again inside the task, so a handle replaced in between is the one called.
     */
    public static void setOnResume() {
        if (mListeners.containsKey(ListenerActivityResume)) {
            NorvanexEngine.runOnGLThread(() -> {
                LuaBridge.callLuaFunctionWithString(mListeners.get(ListenerActivityResume), "");
            });

        }
    }

    /**
     * Same as setOnResume for the pause key; with no registered callback nothing is posted.
     */
    public static void setOnPause() {
        if (mListeners.containsKey(ListenerActivityPause)) {
            NorvanexEngine.runOnGLThread(() -> {
                LuaBridge.callLuaFunctionWithString(mListeners.get(ListenerActivityPause), "");
            });
        }
    }

    public static String getPackageName() {
        return mPackageName;
    }

    /**
     * Builds "<last package segment>/<version> Webkit/1.0(Android <release>; <brand>/<model>)";
     * e.g. package a.b.game with version 2.1 gives "game/2.1 Webkit/1.0(Android 13; brand/model)".
     * It reads mParter, so init() must have run first.
     */
    public static String getUserAgent() {
        Activity activity = AppActivity.getActivity();
        // get package name
        String packageName = activity.getPackageName();
        String osName = "Android";

        String userAgent = String.format("%s/%s Webkit/%s(%s %s; %s/%s)",
                packageName.substring(packageName.lastIndexOf('.') + 1),
                getVersion(), "1.0",  // webkit version is 1.0
                osName, Build.VERSION.RELEASE, Build.BRAND, Build.MODEL);
        if (mParter.length() > 0) {
            userAgent = userAgent + String.format(" Parter/%s", mParter);
        }

        return userAgent;
    }

    public static String getSNumber() {

        // Never returns null, so callers of the full user agent get "" instead.
        if(mSnNumber == null)
            return "";
        return mSnNumber;
    }

    /**
     * The from argument is not used; the SNumber part is added only when a serial is known, and
     * the network part comes from getNetWorkStates at call time.
     */
    public static String getFullUserAgent(int from) {
        if(mSnNumber != null && mSnNumber.length() > 0) {
            return String.format("%s Resolution/%s ABI/%s Network/%s Channel/%s SNumber/%s", getUserAgent(), getResolution(), getAbis(), getNetWorkStates(), getChannel(), getSNumber());
        }

        return String.format("%s Resolution/%s ABI/%s Network/%s Channel/%s", getUserAgent(), getResolution(), getAbis(), getNetWorkStates(), getChannel());
    }

    public static String getAbis() {
        // Primary ABI reported by the Build constants.
        return Build.CPU_ABI;
    }

    /**
     * From API 23 the active network must carry the VALIDATED capability, meaning the system
     * confirmed internet access; older releases only check isConnected.
     */
    public static boolean getNetworkValid() {
        Activity activity = AppActivity.getActivity();
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } else {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return (info != null && info.isConnected());
        }
    }

    /**
     * Returns "NONE" when disconnected, "Wifi" or "Mobile" for those types (every mobile sub-type
     * maps to "Mobile"), and "UNKNOWN" for any other type such as Ethernet.
     */
    public static String getNetWorkStates() {
        Activity activity = AppActivity.getActivity();
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        String networkName = "NONE";
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            networkName = "NONE";
        else {
            networkName = info.getTypeName().toLowerCase(); // WIFI/MOBILE
            switch (info.getType()) {

                case ConnectivityManager.TYPE_WIFI:
                    networkName = "Wifi";
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL: {
                    networkName = "Mobile";
                    break;
                }
                default:
                    networkName = "UNKNOWN";
                    break;
            }
        }
        return networkName;
    }

    public static String getResolution() {
        return mResolution;
    }

    public static String getChannel() {
        return mChannelName;
    }

    public static String getParter() {
        return mParter;
    }

    public static String getDeviceId() {
        return mDeviceId;
    }

    public static String getIdfa() {
        // Empty when ANDROID_ID could not be read in init(); the installation-UUID fallback is not
        // used here.
        if(mUniqueId== null)
            return "";
        return mUniqueId;
    }

    public static String getMacAddress() {
        return mMacAddress;
    }

    public static String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }
    public static int getPlatformVersionInt() { return Build.VERSION.SDK_INT; }
    public static String getPlatformModel() {
        return Build.BRAND + "/" + Build.MODEL;
    }

    public static String getOs() {
        return "Android/" + Build.VERSION.RELEASE;
    }

    /**
     * Free bytes on the data partition, computed as available blocks times block size, e.g. 1,000
     * blocks of 4,096 bytes give 4,096,000.
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    public static long getAvailableExternalMemorySize() {
        // Returns the data-partition figure, the same value as getAvailableInternalMemorySize.
        return getAvailableInternalMemorySize();
    }

    /**
     * Absolute cache path, or "" when the platform returns no cache directory.
     */
    public static String getCacheDir() {
        File cacheDir = AppActivity.getActivity().getCacheDir();
        if (cacheDir != null) {
            return cacheDir.getAbsolutePath();
        }
        return "";
    }

    /**
     * Absolute files path, or "" when the platform returns no files directory.
     */
    public static String getFilesDir() {
        File filesDir = AppActivity.getActivity().getFilesDir();
        if (filesDir != null) {
            return filesDir.getAbsolutePath();
        }
        return "";
    }

    /**
     * Free bytes on the given path, or 0 when the path cannot be stat'ed.
     */
    public static long getSdcardMemorySize(String sdCard) {
        StatFs statFs = getStatFs(sdCard);
        if (statFs == null) return 0;
        long totalBlocks = statFs.getAvailableBlocks();
        long singleBlock = statFs.getBlockSize();
        return totalBlocks * singleBlock;
    }

    /**
     * Lists storage volumes through the hidden getVolumePaths method by reflection and returns the
     * one with the most free space plus a trailing "/", or "" when no activity exists, no volume
     * has free space or reflection fails.
     */
    public static String getSdcardPath() {
        if (AppActivity.getActivity() == null)
            return "";

        StorageManager sm = (StorageManager) AppActivity.getActivity().getSystemService(Context.STORAGE_SERVICE);
        String sdCard = "";
        try {
            Method method = StorageManager.class.getMethod("getVolumePaths");
            method.setAccessible(true);
            String[] list = (String[]) method.invoke(sm);
            long freeMemory = 0L;
            // 选择可用空间最大的存储卷
            for (int i = 0; i < list.length; ++i) {
                String path = list[i];
                StatFs statFs = getStatFs(path);
                if (statFs != null) {
                    // Casting to long before multiplying keeps large volumes from overflowing int
                    // arithmetic.
                    long size = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
                    if (size > 0 && size > freeMemory) {
                        freeMemory = size;
                        sdCard = path;
                    }
                }
            }
            // sdCard is still empty only when no volume qualified.
            if (!sdCard.isEmpty())
                return sdCard + "/";
        } catch (Exception e) {

        }

        return "";
    }

    /**
     * Wraps StatFs construction so an unreadable or missing path yields null instead of an
     * exception.
     */
    private static StatFs getStatFs(String sdcard) {
        try {
            return new StatFs(sdcard);
        } catch (Exception e) {
            return  null;
        }
    }

    /**
     * Lazily creates files/INSTALLATION holding a random UUID, then reads and caches it; the id
     * survives restarts until the app data is cleared, and null is returned when the file cannot
     * be written or read.
     */
    public static String getDeviceUUID() {
        if (mSID == null) {
            File installation = new File(AppActivity.getActivity().getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists()) writeInstallationFile(installation);
                mSID = readInstallationFile(installation);
            } catch (Exception e) {
            }
        }
        return mSID;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // The whole file is read in one buffer sized from its length; the file holds one
        // 36-character UUID string.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    /**
     * Builds an install intent for an APK and starts it from the GL thread. From API 24 a content
     * URI from FileProvider is required, and the authority "<package>.fileprovider" must match the
     * provider declared in the manifest.
     */
    public static void requestInstall(final String filepath) {
        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                //获取当前Activity
                Activity activity = AppActivity.getActivity();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                File file = new File(filepath);
                Uri uri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                    // Grants the installer temporary read access to the content URI; without it
                    // the installer cannot open the file.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    uri = Uri.fromFile(file);
                }
                intent.setDataAndType(uri, "application/vnd.android.package-archive");

                activity.startActivity(intent);
            }
        });
    }


    /**
     * Extracts a frame on a new thread. ms is milliseconds, converted to the microseconds the
     * retriever expects, e.g. "1500" becomes 1,500,000. OPTION_CLOSEST_SYNC takes the nearest sync
     * frame, not the exact time, and every call writes the same files/videoThumb/thumb.png.
     */
    public static void extractFrame(final String videoPath, final String ms) {
        new Thread(() -> {
            // 获取要保存缩略图的文件夹路径
            String rawDir = AppActivity.getActivity().getFilesDir().getAbsolutePath() + File.separator + "videoThumb" + File.separator;
            File dir = new File(rawDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // 缩略图文件路径
            String thumbPath = rawDir + "thumb.png";

            // 创建 MediaMetadataRetriever 对象
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            Bitmap bitmap = null;
            try {
                // 设置数据源为视频文件路径
                retriever.setDataSource(videoPath);

                // 获取视频指定毫秒处的图片
                bitmap = retriever.getFrameAtTime(Integer.parseInt(ms) * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } catch (Exception ex) {
                // A missing or unreadable video gives no frame; the release and callback still run.
            }

            // 将图片保存为文件
            if (bitmap != null) {
                // Written only when a frame was returned; a write failure is ignored and leaves
                // any previous thumb.png in place.
                try {
                    FileOutputStream out = new FileOutputStream(thumbPath);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (IOException e) {
                }
            }

            // 最后，不要忘记释放资源
            try {
                // Release errors are swallowed so the callback below still runs.
                retriever.release();
            } catch (Exception ex) {

            }


            // The callback receives the fixed thumbnail path whether or not a new frame was
            // written.
            if (mListeners.containsKey(ListenerExtractFrame)) {
                NorvanexEngine.runOnGLThread(() -> {
                    LuaBridge.callLuaFunctionWithString(mListeners.get(ListenerExtractFrame), thumbPath);
                });
            }

        }).start();
    }

    /**
     * Stores the handle that extractFrame calls after each extraction, releasing any previous one.
     */
    public static void setExtractFrameListener(int listener) {
        if (mListeners.containsKey(ListenerExtractFrame)) {
            LuaBridge.releaseLuaFunction(mListeners.get(ListenerExtractFrame));
        }
        mListeners.put(ListenerExtractFrame, listener);
    }


    /**
     * Renders SVG text to a PNG cached under files/images, keyed by the MD5 of the text, and
     * returns only the file name, not the full path. The vWeight and vHeight strings give the
     * fallback size.
     */
    public static String svgToPng(String svgCode, String vWeight, String vHeight) {
        // 计算原始字符串的MD5值
        String md5Hash = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(svgCode.getBytes());
            byte[] md5Bytes = md.digest();
            StringBuilder sb = new StringBuilder();
            // Each byte becomes hex without zero padding, e.g. 0x0a gives "a", so names can be
            // under 32 characters; identical input still always gives the same name, which the
            // cache relies on.
            for (byte b : md5Bytes) {
                sb.append(Integer.toHexString(b & 0xff));
            }
            md5Hash = sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }

        // 获取要保存图片的文件夹路径
        String rawDir = AppActivity.getActivity().getFilesDir().getAbsolutePath() + File.separator + "images" + File.separator;
        File dir = new File(rawDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // 图片文件路径
        String thumbPath = rawDir + md5Hash + ".png";

        File thumbFile = new File(thumbPath);
        // A cached file is reused, and its name is returned without parsing the SVG again.
        if(thumbFile.exists()) {
            return md5Hash + ".png";
        }

        try {
            SVG svg = SVG.getFromString(svgCode);

            // The document's own size is rounded up to whole pixels; when it gives no positive
            // size, the caller's strings are parsed instead, e.g. "10.2" becomes 11.
            int vw = (int)Math.ceil(svg.getDocumentWidth());
            int vh = (int)Math.ceil(svg.getDocumentHeight());
            if (vw <= 0 || vh <= 0) {
                vw = (int)Math.ceil(Double.parseDouble(vWeight));
                vh = (int)Math.ceil(Double.parseDouble(vHeight));
            }
            Bitmap bitmap = Bitmap.createBitmap(vw, vh, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            svg.renderToCanvas(canvas);

            FileOutputStream out = new FileOutputStream(thumbPath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            out.close();

        } catch (IOException | SVGParseException e) {
        }

        // Parse and IO errors are swallowed, so this name is returned even when no file was
        // written; callers have to check that the file exists.
        return md5Hash + ".png";
    }

    /**
     * Extracts the archive into dest with ZipUtil and returns false on any exception, which can
     * leave the entries extracted so far behind.
     */
    public static boolean unzip(String path, String dest) {
        try {
            ZipUtil.unpack(new File(path), new File(dest));
        } catch(Exception ex) {
            return false;
        }

        return true;
    }

    /**
     * Adds FLAG_KEEP_SCREEN_ON on the UI thread only when it is not already set.
     */
    public static void setKeepScreenOn() {
        Activity activity = AppActivity.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();

                if((attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });

    }

    /**
     * Clears FLAG_KEEP_SCREEN_ON on the UI thread only when it is currently set.
     */
    public static void clearKeepScreenOn() {
        Activity activity = AppActivity.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();

                if((attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    /**
     * Hides or shows the status bar by flag and also hides the navigation bar whenever gesture
     * navigation is on; the work runs on the UI thread because it changes the decor view.
     */
    public static void switchStatusBar(Boolean flag) {
        Activity activity = AppActivity.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switchStatusBar( flag,PlatformHelper.isGestureNavigationEnabled());
            }
        });

    }

    /**
     * Only the exact text "true" counts as true, so null, "TRUE" or "1" all give false.
     */
    public static void switchStatusBar(String sbflag, String nbflag) {
        boolean sb = Objects.equals(sbflag, "true");
        boolean nb = Objects.equals(nbflag, "true");
        Activity activity = AppActivity.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switchStatusBar( sb,nb);
            }
        });

    }

    // sbflag 为 true 时隐藏状态栏，nbflag 为 true 时隐藏导航栏
    public static void switchStatusBar(Boolean sbflag, Boolean nbflag) {
        // Called directly, this overload must run on the UI thread; the other two overloads post
        // it there. A null flag throws on unboxing and ends in the catch below without changing
        // the UI.
        try {

            // The View flag constants are read through ReflectionHelper, and the decor view method
            // is invoked the same way.
            int SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION = (Integer)ReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION");
            int SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN = (Integer)ReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN");
            int SYSTEM_UI_FLAG_HIDE_NAVIGATION = (Integer)ReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_HIDE_NAVIGATION");
            int SYSTEM_UI_FLAG_FULLSCREEN = (Integer)ReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_FULLSCREEN");
            int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = (Integer)ReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_IMMERSIVE_STICKY");
            int SYSTEM_UI_FLAG_LAYOUT_STABLE = (Integer)ReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_STABLE");
            // These four flags are always set, so the content is laid out behind both bars and
            // swipes reveal hidden bars only briefly; the flags below only add hiding.
            int uiOptions = SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            if(sbflag) //clear状态栏
                uiOptions |= SYSTEM_UI_FLAG_FULLSCREEN;
            if (nbflag) //clear导航栏
                uiOptions |= SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            Object[] para = new Object[]{uiOptions};
            ReflectionHelper.invokeInstanceMethod(AppActivity.getActivity().getWindow().getDecorView(), "setSystemUiVisibility"
                    , new Class[]{Integer.TYPE}, para);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The navigation_mode setting exists from API 29, and value 2 means gesture navigation (0 is
     * three-button, 1 is two-button); earlier releases always report false.
     */
    public static boolean isGestureNavigationEnabled() {
        int navigationMode = 0;
        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.Q){
            navigationMode = Settings.Secure.getInt(AppActivity.getActivity().getContentResolver(), "navigation_mode", 0);
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && navigationMode == 2;
    }

    /**
     * Process id of this app, for the native kill call declared above.
     */
    public static int getMyPid() {
        return android.os.Process.myPid();
    }

    public static void postData(String url, String parameters) {
        // Delegates to HttpHelper.sendPostRequest, passing the url and parameters unchanged.
        HttpHelper.sendPostRequest(url, parameters);
    }

    /**
     * Asks NotificationManagerCompat whether the user has blocked notifications for this app.
     */
    public static boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(AppActivity.getContext()).areNotificationsEnabled();
    }

    /**
     * Opens this app's notification settings page using the package name cached by init().
     */
    public static void openNotificationSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        AppActivity.getActivity().startActivity(intent);
    }

    // 打开商店应用详情并安装商店指定应用

    public static void openAppInStore(String packageName) {
        // Opens a market details URI restricted to one specific store package; when that store is
        // not installed, startActivity throws, and the exception is only printed.
        try {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 如果要指定某个应用商店打开，可以指定包名
            intent.setPackage("com.wyt.appstore");

            AppActivity.getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the per-file callback, creates downloadPath when needed, splits urlString on
     * commas and downloads either one file at a time on a single new thread ("1") or in parallel
     * for any other value. When the directory cannot be created, the method returns with the
     * listener registered but nothing downloaded.
     */
    public static void downloadList(final String urlString, final String downloadPath, String sequential, int listener) {
        if (mListeners.containsKey(ListenerDownloadList)) {
            LuaBridge.releaseLuaFunction(mListeners.get(ListenerDownloadList));
        }

        mListeners.put(ListenerDownloadList, listener);
        File downloadDir = new File(downloadPath);
        if (!downloadDir.exists()) {
            if (!downloadDir.mkdirs()) {
                // 无法创建下载目录，取消操作
                return;
            }
        }
        String[] urls = urlString.split(",");

        if (sequential.equals("1")) {
            // 顺序执行下载
            new Thread(() -> {
                sequentialDownload(urls, downloadPath);
            }).start();
        } else {
            // 并发执行下载
            concurrentDownload(urls, downloadPath);
        }
    }

    private static void sequentialDownload(String[] urls, String downloadPath) {
        for (String urlString : urls) {
            String url = urlString.trim();
            try {
                String fileName = getFileNameFromUrl(url);
                String filePath = downloadPath + File.separator + fileName;
                String downloadedFilePath = filePath;

                // 检查是否需要下载文件
                boolean shouldDownload = true;
                File existingFile = new File(filePath);
                if (existingFile.exists()) {
                    Instant lastModifiedTime = null;
                    Instant currentTime = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        lastModifiedTime = Instant.ofEpochMilli(existingFile.lastModified());
                        currentTime = Instant.now();
                    }
                    Duration duration = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        duration = Duration.between(lastModifiedTime, currentTime);
                    }
                    // The existing file is reused when it is at most 10 whole days old; toDays
                    // truncates, so 10 days 23 hours counts as 10. Below API 26 the age is never
                    // computed and the file is always downloaded again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && duration.toDays() <= 10) {
                        shouldDownload = false;
                    }
                }

                if (shouldDownload) {
                    downloadedFilePath = downloadFile(url, downloadPath);
                }

                if (mListeners.containsKey(ListenerDownloadList)) {
                    final String finalDownloadedFilePath = downloadedFilePath;
                    // The callback runs on the GL thread, and the handle is looked up when it
                    // runs, so a later downloadList registration receives results still arriving
                    // from an earlier call.
                    NorvanexEngine.runOnGLThread(() -> {
                        String jsonResult = String.format("{\"url\":\"%s\",\"path\":\"%s\"}", url, finalDownloadedFilePath);
                        LuaBridge.callLuaFunctionWithString(mListeners.get(ListenerDownloadList), jsonResult);
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failed URL is reported with an empty path.
                if (mListeners.containsKey(ListenerDownloadList)) {
                    NorvanexEngine.runOnGLThread(() -> LuaBridge.callLuaFunctionWithString(mListeners.get(ListenerDownloadList), String.format("{\"url\":\"%s\",\"path\":\"\"}", url)));
                }
            }
        }
    }

    /**
     * Uses one thread per URL, so every download starts at once. Each task applies the same
     * freshness rule and callback format as sequentialDownload, and callbacks arrive in completion
     * order, not list order.
     */
    private static void concurrentDownload(String[] urls, String downloadPath) {
        ExecutorService executorService = Executors.newFixedThreadPool(urls.length);

        for (String urlString : urls) {
            String url = urlString.trim();
            executorService.execute(() -> {
                try {
                    String fileName = getFileNameFromUrl(url);
                    String filePath = downloadPath + File.separator + fileName;
                    String downloadedFilePath = filePath;

                    // 检查是否需要下载文件
                    boolean shouldDownload = true;
                    File existingFile = new File(filePath);
                    if (existingFile.exists()) {
                        Instant lastModifiedTime = null;
                        Instant currentTime = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            lastModifiedTime = Instant.ofEpochMilli(existingFile.lastModified());
                            currentTime = Instant.now();
                        }
                        Duration duration = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            duration = Duration.between(lastModifiedTime, currentTime);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && duration.toDays() <= 10) {
                            shouldDownload = false;
                        }
                    }

                    if (shouldDownload) {
                        downloadedFilePath = downloadFile(url, downloadPath);
                    }

                    if (mListeners.containsKey(ListenerDownloadList)) {
                        final String finalDownloadedFilePath = downloadedFilePath;
                        NorvanexEngine.runOnGLThread(() -> {
                            String jsonResult = String.format("{\"url\":\"%s\",\"path\":\"%s\"}", url, finalDownloadedFilePath);
                            LuaBridge.callLuaFunctionWithString(mListeners.get(ListenerDownloadList), jsonResult);
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mListeners.containsKey(ListenerDownloadList)) {
                        NorvanexEngine.runOnGLThread(() -> LuaBridge.callLuaFunctionWithString(mListeners.get(ListenerDownloadList), String.format("{\"url\":\"%s\",\"path\":\"\"}", url)));
                    }
                }
            });
        }

        // shutdown lets the queued tasks finish but accepts no more; this method returns without
        // waiting for them.
        executorService.shutdown();
    }

    private static String downloadFile(final String urlString, final String downloadPath) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        int responseCode = connection.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_OK) {
            String fileName = getFileNameFromUrl(urlString);
            String filePath = downloadPath + File.separator + fileName;

            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(filePath)) {
                int bytesRead;
                byte[] buffer = new byte[4096];
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            } finally {
                connection.disconnect();
            }

            return filePath;
        } else {
            connection.disconnect();
            throw new Exception("No file to download. Server replied HTTP code: " + responseCode);
        }
    }

    private static String getFileNameFromUrl(String url) {
        // 根据URL提取文件名
        String fileName = url.substring(url.lastIndexOf("/") + 1);

        // 处理URL中的问号参数
        if (fileName.contains("?")) {
            fileName = fileName.substring(0, fileName.indexOf("?"));
        }

        return fileName;
    }
}
