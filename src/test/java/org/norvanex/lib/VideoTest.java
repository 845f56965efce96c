/*
 * Tests of the video helper's Lua-facing static calls against real WAV data, written to the cache
 * directory or served by the harness's local server. Events arrive as nativeOnEvent and getter
 * answers as nativeOnCallback, each keyed by video index in a[0] and code in a[1], with values
 * from a[2]. Each call is queued, so results are awaited instead of read directly.
 */
package org.norvanex.lib;

import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.*;

public class VideoTest extends EngineHarness {
    static final String VIDEO = "video";

    Object[] event(int index, int code, int param1) {
        // Because await scans from the oldest call, an earlier identical event also satisfies a
        // later wait.
        return await(VIDEO, "nativeOnEvent", a -> a[0].equals(index) && a[1].equals(code) && a[2].equals(param1));
    }

    Object[] answer(int index, int code) {
        return await(VIDEO, "nativeOnCallback", a -> a[0].equals(index) && a[1].equals(code));
    }

    String file(String name, int millis) throws Exception {
        // A file: URI to a fresh WAV of the given length.
        return write(new File(activity.getCacheDir(), name), wav(millis)).toURI().toString();
    }

    SurfaceView surface() {
        // Returns the first SurfaceView child of the layout.
        FrameLayout layout = activity.mFrameLayout;
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof SurfaceView) {
                return (SurfaceView) layout.getChildAt(i);
            }
        }
        throw new AssertionError("no video surface");
    }

    @Test
    public void localFilePlaysAndAnswersGetters() throws Exception {
        int video = EasyuiExoPlayerHelper.createVideo();
        EasyuiExoPlayerHelper.setItemURL(video, file("tone.wav", 1000));
        EasyuiExoPlayerHelper.prepare(video);
        event(video, EasyuiExoPlayer.EVENT_PLAYBACK_STATE_CHANGED, 3);
        EasyuiExoPlayerHelper.play(video);
        event(video, EasyuiExoPlayer.EVENT_PLAY_WHEN_READY_CHANGED, 1);
        EasyuiExoPlayerHelper.getDuration(video);
        // The one-second file reports 1000, so durations are in milliseconds.
        assertEquals(1000, answer(video, EasyuiExoPlayerHelper.VideoFunc.GET_DURATION)[2]);
        EasyuiExoPlayerHelper.getIsPlayWhenReady(video);
        assertEquals(1, answer(video, EasyuiExoPlayerHelper.VideoFunc.IS_PLAY_WHEN_READY)[2]);
        EasyuiExoPlayerHelper.setSpeed(video, 150);
        // The speed of 150 comes back as param 150 on the params-changed event.
        event(video, EasyuiExoPlayer.EVENT_PLAYBACK_PARAMS_CHANGED, 150);
        EasyuiExoPlayerHelper.setVolume(video, 50);
        EasyuiExoPlayerHelper.pause(video);
        event(video, EasyuiExoPlayer.EVENT_PLAY_WHEN_READY_CHANGED, 0);
        EasyuiExoPlayerHelper.getIsPlaying(video);
        assertEquals(0, answer(video, EasyuiExoPlayerHelper.VideoFunc.IS_PLAYING)[2]);

        EasyuiExoPlayerHelper.setVideoRect(video, 10, 20, 300, 200);
        EasyuiExoPlayerHelper.setVisible(video, false);
        settle();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface().getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        // Hidden means INVISIBLE here, not GONE.
        assertEquals(View.INVISIBLE, surface().getVisibility());

        // keep-ratio fits the video's own size into the rectangle, an equal ratio fills it
        android.util.SparseArray<EasyuiExoPlayer> players = org.robolectric.util.ReflectionHelpers.getField(activity.mVideoHelper, "mVideoViews");
        EasyuiExoPlayer player = players.get(video);
        player.setKeepRatio(true);
        // With the ratio kept, 1920 by 1080 fits the 300 wide rectangle at a height of 300 × 1080
        // / 1920 = 168.75, which is 168. It is centred at 20 + (200 − 168) / 2 = 36.
        player.onVideoSizeChanged(new androidx.media3.common.VideoSize(1920, 1080));
        params = (FrameLayout.LayoutParams) surface().getLayoutParams();
        assertEquals(168, params.height);
        assertEquals(36, params.topMargin);
        // 320 by 180 has the video's 16:9 ratio, so it fills the whole rectangle with no margin.
        player.setVideoRect(0, 0, 320, 180);
        params = (FrameLayout.LayoutParams) surface().getLayoutParams();
        assertEquals(320, params.width);
        assertEquals(0, params.leftMargin);
    }

    @Test
    public void hlsPlaylistFromLocalServerPlaysItsSegments() throws Exception {
        // The first segment's URL is kept so its request path can be checked later.
        String first = serve("/hls/a.wav", wav(1000));
        serve("/hls/b.wav", wav(500));
        String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\na.wav\n#EXTINF:0.5,\nb.wav\n#EXT-X-ENDLIST\n";
        String url = serve("/hls/index.m3u8", playlist.getBytes());
        int video = EasyuiExoPlayerHelper.createVideo();
        EasyuiExoPlayerHelper.setItemURL(video, url);
        EasyuiExoPlayerHelper.prepare(video);
        event(video, EasyuiExoPlayer.EVENT_PLAYBACK_STATE_CHANGED, 3);
        EasyuiExoPlayerHelper.getDuration(video);
        // 1500 is the sum of the two segments, 1000 and 500 ms.
        assertEquals(1500, answer(video, EasyuiExoPlayerHelper.VideoFunc.GET_DURATION)[2]);
        // The log entry starts with the method and the path from /hls onwards, which proves the
        // segment was fetched.
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("GET " + first.substring(first.indexOf("/hls")))));
    }

    @Test
    public void playlistEditsAndSeeksReachTheRightItem() throws Exception {
        int video = EasyuiExoPlayerHelper.createVideo();
        EasyuiExoPlayerHelper.addItemURL(video, file("a.wav", 1000));
        EasyuiExoPlayerHelper.addItemURL(video, file("b.wav", 1000));
        // Replaces b at index 1 with the two-second c.
        EasyuiExoPlayerHelper.replaceItemURL(video, 1, file("c.wav", 2000));
        EasyuiExoPlayerHelper.setPausedAtEndOfItems(video, true);
        EasyuiExoPlayerHelper.prepare(video);
        event(video, EasyuiExoPlayer.EVENT_PLAYBACK_STATE_CHANGED, 3);

        // After the move to item 1, a duration of 2000 proves that the replacement took effect.
        EasyuiExoPlayerHelper.seekTo(video, 1500, 1);
        event(video, EasyuiExoPlayer.EVENT_MEDIAITEM_TRANSITION, 1);
        EasyuiExoPlayerHelper.getDuration(video);
        assertEquals(2000, answer(video, EasyuiExoPlayerHelper.VideoFunc.GET_DURATION)[2]);
        EasyuiExoPlayerHelper.getCurrtionPosition(video);
        assertEquals(1500, answer(video, EasyuiExoPlayerHelper.VideoFunc.GET_CURRENT_POSITION)[2]);

        // The two-argument seek stays within the current item.
        EasyuiExoPlayerHelper.seekTo(video, 300);
        EasyuiExoPlayerHelper.getProgress(video);
        Object[] progress = answer(video, EasyuiExoPlayerHelper.VideoFunc.GET_PROGRESS);
        assertEquals(300, progress[2]);
        // The second value only has to reach 300.
        assertTrue((Integer) progress[3] >= 300);
        EasyuiExoPlayerHelper.getBufferPosition(video);
        assertTrue((Integer) answer(video, EasyuiExoPlayerHelper.VideoFunc.GET_BUFFER_POSITION)[2] >= 300);
    }

    @Test
    public void missingFileIsReportedAsAnError() throws Exception {
        int video = EasyuiExoPlayerHelper.createVideo();
        // This file is never written.
        EasyuiExoPlayerHelper.setItemURL(video, new File(activity.getCacheDir(), "none.mp4").toURI().toString());
        EasyuiExoPlayerHelper.prepare(video);
        Object[] error = await(VIDEO, "nativeOnEvent", a -> a[0].equals(video) && a[1].equals(EasyuiExoPlayer.EVENT_ERROR));
        assertNotNull(error[4]);
    }

    @Test
    public void removedVideoLeavesTheLayoutAndAnswersNothing() throws Exception {
        int video = EasyuiExoPlayerHelper.createVideo();
        // Settling first lets the view be added before the children are counted.
        settle();
        int views = activity.mFrameLayout.getChildCount();
        EasyuiExoPlayerHelper.removeVideo(video);
        EasyuiExoPlayerHelper.getDuration(video);
        // Two rounds give any answer to the getDuration call made after removal time to arrive.
        settle();
        settle();
        assertEquals(views - 1, activity.mFrameLayout.getChildCount());
        assertTrue(calls(VIDEO, "nativeOnCallback").isEmpty());
    }
}
