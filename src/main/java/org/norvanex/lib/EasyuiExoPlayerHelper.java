/*
 * Drives any number of EasyuiExoPlayer instances by integer index through static entry points that
 * only post Messages to a Handler and return 1 at once. VideoHandler.handleMessage runs on the
 * looper of the thread that built the helper; it looks up the player in a SparseArray and performs
 * the action. Getter codes send their answer back through nativeOnCallback, and player events go
 * out through nativeOnEvent, both posted with NorvanexEngine.runOnGLThread. The helper must be
 * constructed before any static call, since callAction uses the static handler that the
 * constructor creates. Media added by URL is built through a caching data source, with HLS or
 * progressive chosen from the URL.
 */
package org.norvanex.lib;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.hls.DefaultHlsDataSourceFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.lang.ref.WeakReference;

public class EasyuiExoPlayerHelper {
    public final static String TAG = "TestExo";

    /**
     * Message codes shared by the static wrappers and handleMessage; getter codes are echoed back
     * as the callback code.
     */
    public class VideoFunc {
        public static final int CREATE                          = 1;
        public static final int REMOVE                          = 2;
        public static final int PREPARE                         = 3;
        public static final int PLAY                            = 4;
        public static final int PAUSE                           = 5;
        public static final int GET_BUFFER_POSITION             = 7;
        public static final int GET_DURATION                    = 8;
        public static final int GET_CURRENT_POSITION            = 9;
        public static final int SET_VIDEO_RECT                  = 10;
        public static final int SEEK_TO                         = 11;
        public static final int IS_PLAYING                      = 12;
        public static final int SET_VISIBLE                     = 13;
        public static final int IS_PLAY_WHEN_READY              = 14;
        public static final int SET_SPEED                       = 15;
        public static final int SET_VOLUME                      = 16;
        public static final int ADD_ITEM                        = 20;
        public static final int REPLACE_ITEM                    = 21;
        public static final int GET_PROGRESS                    = 22;
        public static final int GET_CURRENT_INDEX               = 23;
        public static final int SET_PAUSED_AT_END_OF_ITEMS      = 24;
        public static final int SET_ITEM                        = 25;
    }

    public enum Event {

    }

    /**
     * Set by each constructor call, so the most recently built helper receives all static calls.
     */
    static VideoHandler mVideoHandler = null;
    static volatile EasyuiExoPlayerHelper mVideoHelper = null;
    /**
     * Players keyed by the index handed out by createVideo.
     */
    private SparseArray<EasyuiExoPlayer> mVideoViews = null;
    private FrameLayout mLayout = null;
    /**
     * Next index; it increments once per createVideo, and indices are not reused after removal.
     */
    private static int mIndexPool = 0;

    private EasyuiCacheDataSourceFactory mCacheFactory;
    private ProgressiveMediaSource.Factory mSourceFactory;
    private HlsMediaSource.Factory mSourceFactoryHls;

    public EasyuiExoPlayerHelper(NorvanexActivity activity, FrameLayout layout) {
        mLayout = layout;
        mVideoHandler = new VideoHandler(this);
        mVideoViews = new SparseArray<EasyuiExoPlayer>();
        mVideoHelper = this;

        // Two byte counts, 300 MiB and 100 MiB, are passed to the cache factory; both source
        // factories below read through this cache.
        mCacheFactory = new EasyuiCacheDataSourceFactory(activity, 300L * 1024 * 1024, 100L * 1024 * 1024);
        mSourceFactory = new ProgressiveMediaSource.Factory(mCacheFactory);
        mSourceFactoryHls = new HlsMediaSource.Factory(new DefaultHlsDataSourceFactory(mCacheFactory));
    }

    /**
     * Any URL containing ".m3u8" anywhere, query string included, goes to the HLS factory;
     * everything else is treated as a progressive file.
     */
    protected MediaSource createMediaSource(String url) {
        if (url.contains(".m3u8")) {
            MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(url)).build();
            return mSourceFactoryHls.createMediaSource(mediaItem);
        } else {
            MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(url)).build();
            return mSourceFactory.createMediaSource(mediaItem);
        }
    }

    /**
     * Player events are forwarded on the GL thread so native code receives them on its render
     * thread rather than the handler's thread.
     */
    private void dispatchNativeEvent(final int tag, final int code, final int param1, final int param2) {
        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnEvent(tag, code, param1, param2);
            }
        });
    }

    private void dispatchNativeEvent(final int tag, final int code, final int param1, final int param2, final String param3) {
        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnEvent(tag, code, param1, param2, param3);
            }
        });
    }

    /**
     * Answers to getter requests; code is the VideoFunc value that was asked for.
     */
    private void dispatchNativeCallback(final int tag, final int code, final int param1, final int param2) {
        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnCallback(tag, code, param1, param2);
            }
        });
    }

    private void dispatchNativeCallback(final int tag, final int code, final int param1, final int param2, final String param3) {
        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnCallback(tag, code, param1, param2, param3);
            }
        });
    }

    public void onActivityResume() {
        for (int i = 0; i < mVideoViews.size(); i++) {
            mVideoViews.valueAt(i).onActivityResume();
        }
    }

    public void onActivityPause() {
        for (int i = 0; i < mVideoViews.size(); i++) {
            mVideoViews.valueAt(i).onActivityPause();
        }
    }

    /**
     * Releases every player and the cache; after the clear, messages for old indices log a warning
     * and do nothing.
     */
    public void onActivityDestory() {
        for (int i = 0; i < mVideoViews.size(); i++) {
            mVideoViews.valueAt(i).release();
        }

        mVideoViews.clear();
        mCacheFactory.release();
    }

    public native static int nativeOnEvent(int index, int code, int param1, int param2);
    public native static int nativeOnEvent(int index, int code, int param1, int param2, String param3);
    public native static int nativeOnCallback(int index, int code, int param1, int param2);
    public native static int nativeOnCallback(int index, int code, int param1, int param2, String param3);

    /**
     * Posts the request and returns 1 without waiting; arg1 carries the player index and arg2 the
     * parameter, so getter results arrive later through nativeOnCallback.
     */
    public static int callAction(int code, int index, int param) {
        Message msg = new Message();
        msg.what = code;
        msg.arg1 = index;
        msg.arg2 = param;
        mVideoHandler.sendMessage(msg);
        return 1;
    }

    /**
     * Same as above, with an extra object in msg.obj for URLs, rectangles and boxed values.
     */
    public static int callAction(int code, int index, int param, Object obj) {
        Message msg = new Message();
        msg.what = code;
        msg.arg1 = index;
        msg.arg2 = param;
        msg.obj = obj;
        mVideoHandler.sendMessage(msg);
        return 1;
    }

    /**
     * The index is returned before the player exists; the CREATE message is queued ahead of any
     * later action for it on the same handler, so those actions find the player.
     */
    public static int createVideo() {
        int index = mIndexPool++;
        callAction(VideoFunc.CREATE, index, 0);
        return index;
    }

    public static int removeVideo(int index) {
        return callAction(VideoFunc.REMOVE, index, 0);
    }

    public static int prepare(int index) {
        return callAction(VideoFunc.PREPARE, index, 0);
    }

    public static int play(int index) {
        return callAction(VideoFunc.PLAY, index, 0);
    }

    public static int pause(int index) {
        return callAction(VideoFunc.PAUSE, index, 0);
    }

    /**
     * Like the other getters, returns 1; the duration itself comes back as a GET_DURATION
     * callback.
     */
    public static int getDuration(int index) {
        return callAction(VideoFunc.GET_DURATION, index, 0);
    }

    public static int getCurrtionPosition(int index) {
        return callAction(VideoFunc.GET_CURRENT_POSITION, index, 0);
    }

    public static int getBufferPosition(int index) {
        return callAction(VideoFunc.GET_BUFFER_POSITION, index, 0);
    }

    /**
     * The answer carries the current position in param1 and the buffered position in param2.
     */
    public static int getProgress(int index) {
        return callAction(VideoFunc.GET_PROGRESS, index, 0);
    }

    public static int getIsPlaying(int index) {
        return callAction(VideoFunc.IS_PLAYING, index, 0);
    }

    public static int getIsPlayWhenReady(int index) {
        return callAction(VideoFunc.IS_PLAY_WHEN_READY, index, 0);
    }

    /**
     * speed is in hundredths, so 150 means 1.5x.
     */
    public static int setSpeed(int index, int speed) {
        return callAction(VideoFunc.SET_SPEED, index, speed);
    }

    /**
     * volume is in hundredths, so 50 sets 0.5.
     */
    public static int setVolume(int index, int volume) {
        return callAction(VideoFunc.SET_VOLUME, index, volume);
    }

    public static int setVisible(int index, boolean value) {
        return callAction(VideoFunc.SET_VISIBLE, index, value ? 1 : 0);
    }

    public static int seekTo(int index, int time) {
        return callAction(VideoFunc.SEEK_TO, index, time);
    }

    public static int seekTo(int index, int time, int item) {
        return callAction(VideoFunc.SEEK_TO, index, time, item);
    }

    /**
     * Rect only carries four ints here: right holds the width and bottom holds the height,
     * matching how SET_VIDEO_RECT reads them.
     */
    public static int setVideoRect(int index, int left, int top, int width, int height) {
        return callAction(VideoFunc.SET_VIDEO_RECT, index, 0, new Rect(left, top, width, height));
    }

    /**
     * Appends to the player's playlist.
     */
    public static int addItemURL(int index, String url) {
        return callAction(VideoFunc.ADD_ITEM, index, 0, url);
    }

    /**
     * Replaces the whole playlist with this one URL.
     */
    public static int setItemURL(int index, String url) {
        return callAction(VideoFunc.SET_ITEM, index, 0, url);
    }

    /**
     * item is the playlist position to replace.
     */
    public static int replaceItemURL(int index, int item, String url) {
        return callAction(VideoFunc.REPLACE_ITEM, index, item, url);
    }

    public static int setPausedAtEndOfItems(int index, boolean value) {
        return callAction(VideoFunc.SET_PAUSED_AT_END_OF_ITEMS, index, value ? 1 : 0);
    }

    /**
     * Holds the helper weakly; once it has been collected, every message is dropped.
     */
    static class VideoHandler extends Handler {
        WeakReference<EasyuiExoPlayerHelper> mReference;

        VideoHandler(EasyuiExoPlayerHelper helper) {
            mReference = new WeakReference<EasyuiExoPlayerHelper>(helper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            EasyuiExoPlayerHelper helper = mReference.get();

            if (helper == null) {
                return;
            }

            final int index = msg.arg1;
            // Every code except CREATE needs an existing player; unknown or removed indices are
            // logged and ignored.
            if (msg.what != VideoFunc.CREATE) {
                EasyuiExoPlayer player = helper.mVideoViews.get(index);
                if (player == null) {
                    Log.w(TAG, "call vidoe func null player:" + msg.what + " " + index);
                    return;
                }

                switch (msg.what) {
                    case VideoFunc.REMOVE: {
                        // Release comes before removal so the surface leaves the layout; the index
                        // is never handed out again.
                        player.release();
                        helper.mVideoViews.remove(index);
                        break;
                    }

                    case VideoFunc.PREPARE: {
                        player.prepare();
                        break;
                    }

                    case VideoFunc.PLAY:    {
                        player.play();
                        break;
                    }

                    case VideoFunc.PAUSE:   {
                        player.pause();
                        break;
                    }

                    case VideoFunc.GET_DURATION:    {
                        // Durations and positions are long milliseconds narrowed to int for the
                        // native callback.
                        helper.dispatchNativeCallback(index, VideoFunc.GET_DURATION, (int)player.getDuration(), 0);
                        break;
                    }

                    case VideoFunc.GET_CURRENT_POSITION:    {
                        helper.dispatchNativeCallback(index, VideoFunc.GET_CURRENT_POSITION, (int)player.getCurrentPosition(), 0);
                        break;
                    }

                    case VideoFunc.GET_BUFFER_POSITION: {
                        helper.dispatchNativeCallback(index, VideoFunc.GET_BUFFER_POSITION, (int)player.getBufferPosition(), 0);
                        break;
                    }

                    case VideoFunc.GET_PROGRESS:    {
                        helper.dispatchNativeCallback(index, VideoFunc.GET_PROGRESS, (int)player.getCurrentPosition(), (int)player.getBufferPosition());
                        break;
                    }

                    case VideoFunc.GET_CURRENT_INDEX:   {
                        helper.dispatchNativeCallback(index, VideoFunc.GET_CURRENT_INDEX, player.getCurrentIndex(), 0);
                        break;
                    }

                    case VideoFunc.IS_PLAYING:  {
                        // isPlaying is true only while frames actually advance, whereas
                        // IS_PLAY_WHEN_READY reports the requested state, which stays true during
                        // buffering.
                        helper.dispatchNativeCallback(index, VideoFunc.IS_PLAYING, player.getPlayer().isPlaying() ? 1 : 0, 0);
                        break;
                    }

                    case VideoFunc.IS_PLAY_WHEN_READY:  {
                        helper.dispatchNativeCallback(index, VideoFunc.IS_PLAY_WHEN_READY, player.getPlayWhenReady() ? 1 : 0, 0);
                        break;
                    }

                    case VideoFunc.SET_SPEED:   {
                        // Example: arg2 of 150 becomes a playback speed of 1.5.
                        player.getPlayer().setPlaybackSpeed((float)msg.arg2 / 100);
                        break;
                    }

                    case VideoFunc.SET_VOLUME:  {
                        player.getPlayer().setVolume((float)msg.arg2 / 100);
                        break;
                    }

                    case VideoFunc.SET_PAUSED_AT_END_OF_ITEMS:  {
                        player.setPauseAtEndOfMediaItems(msg.arg2 > 0);
                        break;
                    }

                    case VideoFunc.SEEK_TO: {
                        if (msg.obj != null) {
                            Integer item = (Integer)msg.obj;
                            if (msg.arg2 >= 0) {
                                player.getPlayer().seekTo(item.intValue(), msg.arg2);
                            }
                        } else {
                            // The two-argument form left msg.obj null, and arg2 is the position in
                            // milliseconds within the current item.
                            player.getPlayer().seekTo(msg.arg2);
                        }
                        break;
                    }

                    case VideoFunc.SET_VISIBLE: {
                        player.setVisible(msg.arg2 > 0);
                        break;
                    }

                    case VideoFunc.SET_VIDEO_RECT:  {
                        Rect rect = (Rect)msg.obj;
                        // right and bottom hold the width and height, as packed by setVideoRect.
                        player.setVideoRect(rect.left, rect.top, rect.right, rect.bottom);
                        break;
                    }

                    case VideoFunc.ADD_ITEM:        {
                        // Goes through the caching factories, unlike EasyuiExoPlayer.addItem,
                        // which builds a plain MediaItem.
                        player.getPlayer().addMediaSource(helper.createMediaSource((String)msg.obj));
                        break;
                    }

                    case VideoFunc.SET_ITEM:        {
                        // Passing true resets the position to the default start of the new item.
                        player.getPlayer().setMediaSource(helper.createMediaSource((String)msg.obj), true);
                        break;
                    }

                    case VideoFunc.REPLACE_ITEM:    {
                        // Insert, then remove: for [A, B, C] and arg2 of 1, inserting D gives [A,
                        // D, B, C], and removing index 2 leaves [A, D, C].
                        player.getPlayer().addMediaSource(msg.arg2 , helper.createMediaSource((String)msg.obj));
                        player.getPlayer().removeMediaItem(msg.arg2 + 1);
                        break;
                    }

                    default: {
                        Log.w(TAG, "unhandle vidoe func:" + msg.what + " " + index);
                        break;
                    }
                }

                super.handleMessage(msg);
                return;
            }

            // On CREATE the player is built here, so it is created and used only on this handler's
            // thread, as ExoPlayer requires single-thread access; its surface goes into the
            // helper's layout.
            EasyuiExoPlayer player = new EasyuiExoPlayer(helper.mLayout.getContext(), index);
            helper.mVideoViews.put(index, player);
            player.attachSurfaceView(helper.mLayout);
            // Tags each event with this player's index before posting it to native code.
            player.addEventListener(new EasyuiExoPlayer.Listener() {
                @Override
                public void onEvent(int code, int param1, int param2) {
                    helper.dispatchNativeEvent(index, code, param1, param2);
                }

                @Override
                public void onEvent(int code, int param1, int param2, String param3) {
                    helper.dispatchNativeEvent(index, code, param1, param2, param3);
                }
            });
        }
    }
}
