/*
 * Wraps one ExoPlayer together with a SurfaceView placed inside a host FrameLayout, and turns the
 * player's listener callbacks into integer event codes handed to a single Listener. A caller
 * builds it, calls attachSurfaceView once, then sets a rectangle through setVideoRect, which
 * stores the requested area and lets fixSize compute where the surface actually goes. Hiding the
 * view and pausing the activity each remember whether playback was requested and restore it
 * afterwards, using separate flags. Audio focus follows playWhenReady: it is requested when that
 * turns true and abandoned when it turns false. release stops the player and detaches the surface.
 */
package org.norvanex.lib;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.util.EventLogger;

public class EasyuiExoPlayer implements Player.Listener {

    public final static String TAG = "TestExo";

    /**
     * Codes sent as the first argument of Listener.onEvent; what param1 and param2 mean depends on
     * the code, as set in each player callback below.
     */
    public static final int EVENT_PLAYING_CHANGED                =  1;
    public static final int EVENT_PLAY_WHEN_READY_CHANGED        =  2;
    public static final int EVENT_RENDERED_FIRST_FRAME           =  3;
    public static final int EVENT_PLAYBACK_STATE_CHANGED         =  4;
    public static final int EVENT_ERROR                          =  5;
    public static final int EVENT_ISLOADING_CHANGED              =  6;
    public static final int EVENT_METADATA_CHANGED               =  7;
    public static final int EVENT_MEDIAITEM_TRANSITION           =  8;
    public static final int EVENT_TIMELINE_CHANGED               =  9;
    public static final int EVENT_PLAYBACK_PARAMS_CHANGED        = 10;
    public static final int EVENT_POSITION_DISCONTINUITY         = 11;

    /**
     * Caller-chosen id returned by getTag; it is only stored here.
     */
    private int mTag = -1;
    private AudioManager mAudioManager = null;
    private SurfaceView mSurface = null;
    private FrameLayout mLayout = null;

    /**
     * Source video size; while either is 0, fixSize uses the requested rectangle unchanged.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Rectangle the surface is finally laid out at, as computed by fixSize.
     */
    protected int mVisibleLeft = 0;
    protected int mVisibleTop = 0;
    protected int mVisibleWidth = 0;
    protected int mVisibleHeight = 0;
    /**
     * Last rectangle passed to setVideoRect, reused by the no-argument fixSize, for example when
     * keep-ratio is toggled.
     */
    protected int mViewLeft = 0;
    protected int mViewTop = 0;
    protected int mViewWidth = 0;
    protected int mViewHeight = 0;
    private boolean mKeepRatio = false;
    private boolean mIsVisible = false;

    private Listener mListener = null;

    /**
     * Set when setVisible(false) paused a player that had playWhenReady set, so the next
     * setVisible(true) resumes it while a player that was already paused stays paused.
     */
    private boolean mNeedResume = false;
    /**
     * Same role as mNeedResume but for activity pause and resume; kept apart so hiding and
     * backgrounding do not clear each other's record.
     */
    private boolean mNeedResumeWhenResume = false;

    protected ExoPlayer player;

    /**
     * Only logs focus changes; playback is not altered when focus is lost.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

    public EasyuiExoPlayer(Context context, int tag) {
        // EventLogger writes the player's analytics events to logcat.
        player = new ExoPlayer.Builder(context).build();
        mTag = tag;
        player.addListener(this);
        player.addAnalyticsListener(new EventLogger());

        mAudioFocusListener = focusType -> {
            Log.d(TAG, "onAudioFocusChange: " + focusType);
        };
    }

    /**
     * Creates the surface once; later calls return early, so the first layout passed wins. Must
     * run before setVideoRect, setKeepRatio or fixSize, which use mSurface without a null check.
     */
    public void attachSurfaceView(FrameLayout layout) {
        if (mSurface != null) {
            return;
        }

        mLayout = layout;
        mSurface = new SurfaceView(layout.getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(mSurface, lp);
        mSurface.setZOrderOnTop(false);
        mSurface.setZOrderMediaOverlay(false); // video not over opengl
        player.setVideoSurfaceView(mSurface);
    }

    public int getTag() {
        return mTag;
    }

    /**
     * Stops and releases the player, then removes the surface from the layout it was added to; the
     * wrapper must not be used afterwards.
     */
    public void release() {
        // The focus asked for while playback was requested is given back with the player.
        if (player.getPlayWhenReady()) {
            abandonAudioFocus();
        }
        player.stop();
        player.release();
        if (mSurface != null) {
            mLayout.removeView(mSurface);
        }
    }

    /**
     * Stores the requested area in layout pixels so later size or ratio changes can recompute from
     * it.
     */
    public void setVideoRect(int left, int top, int width, int height) {
        mViewLeft = left;
        mViewTop = top;
        mViewWidth = width;
        mViewHeight = height;

        fixSize(left, top, width, height);
    }

    public void setPauseAtEndOfMediaItems(boolean value) {
        player.setPauseAtEndOfMediaItems(value);
    }

    /**
     * Hiding records whether playWhenReady was set and pauses only in that case; a second hide
     * keeps that record. Showing resumes only if that record is set, then clears it.
     */
    public void setVisible(boolean visible) {
        if (mSurface != null) {
            mSurface.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        if (visible) {
            if (mNeedResume) {
                player.play();
                mNeedResume = false;
            }
        } else {
            mNeedResume = mNeedResume || player.getPlayWhenReady();
            if (mNeedResume) {
                player.pause();
            }
        }
    }

    public void onActivityResume() {
        if (mNeedResumeWhenResume) {
            player.play();
            mNeedResumeWhenResume = false;
        }
    }

    /**
     * Mirrors setVisible(false): remembers whether playback was requested so onActivityResume
     * restarts only a player that was playing or about to play.
     */
    public void onActivityPause() {
        mNeedResumeWhenResume = player.getPlayWhenReady();
        if (mNeedResumeWhenResume) {
            player.pause();
        }
    }

    /**
     * Recomputes the layout from the last setVideoRect values; before any such call they are all
     * 0.
     */
    public void fixSize() {
        fixSize(mViewLeft, mViewTop, mViewWidth, mViewHeight);
    }

    public void setKeepRatio(boolean keepRatio) {
        mKeepRatio = keepRatio;
        fixSize();
    }

    /**
     * Derives the visible rectangle from the requested one and the video size, then applies it
     * both as the surface buffer size and as top-left anchored layout params whose margins place
     * it.
     */
    public void fixSize(int left, int top, int width, int height) {
        if (mVideoWidth == 0 || mVideoHeight == 0) {
            mVisibleLeft = left;
            mVisibleTop = top;
            mVisibleWidth = width;
            mVisibleHeight = height;
        } else if (width == 0 || height == 0) {
            mVisibleLeft = left;
            mVisibleTop = top;
            mVisibleWidth = mVideoWidth;
            mVisibleHeight = mVideoHeight;
        } else if (mKeepRatio) {
            // keep ratio: fit the video inside the rectangle and center it

            int leftWidth = mVideoWidth * height;
            // Cross-multiplying compares aspect ratios without division: leftWidth greater than
            // rightWidth means the video is wider than the rectangle.
            int rightWidth = width * mVideoHeight;

            // Example: a 1920x1080 video in an 800x600 rectangle gives 1152000 > 864000, so the
            // width stays 800 and the height becomes 1080*800/1920 = 450; the lines below then
            // center it with a top offset of (600-450)/2 = 75.
            if (leftWidth > rightWidth) {
                mVisibleWidth = width;
                mVisibleHeight = mVideoHeight * width / mVideoWidth;
            } else {
                mVisibleWidth = mVideoWidth * height / mVideoHeight;
                mVisibleHeight = height;
            }

            mVisibleLeft = left + (width - mVisibleWidth) / 2;
            mVisibleTop = top + (height - mVisibleHeight) /2;
        } else {
            mVisibleLeft = left;
            mVisibleTop = top;
            mVisibleWidth = width;
            mVisibleHeight = height;
        }

        // Sets the surface buffer to the displayed size so frames are not rendered at a different
        // resolution.
        mSurface.getHolder().setFixedSize(mVisibleWidth, mVisibleHeight);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = mVisibleLeft;
        lp.topMargin = mVisibleTop;
        lp.height = mVisibleHeight;
        lp.width = mVisibleWidth;
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        mSurface.setLayoutParams(lp);
    }

    /**
     * Looks up the AudioManager lazily from the engine's activity and returns silently if it is
     * unavailable; asks for AUDIOFOCUS_GAIN on the music stream.
     */
    public void requestAudioFocus() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) NorvanexEngine.getActivity().getSystemService(Context.AUDIO_SERVICE);
        }
        if (mAudioManager == null) {
            return;
        }
        mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Same lazy lookup; gives up the focus held through mAudioFocusListener.
     */
    public void abandonAudioFocus() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) NorvanexEngine.getActivity().getSystemService(Context.AUDIO_SERVICE);
        }
        if (mAudioManager == null) {
            return;
        }
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
    }

    public void prepare() {
        player.prepare();
    }

    public void play() {
        player.play();
    }

    public void pause() {
        player.pause();
    }

    /**
     * Position in milliseconds within the current item.
     */
    public void seekTo(int time) {
        player.seekTo(time);
    }

    /**
     * Builds a plain MediaItem from the URL, without a custom media source factory.
     */
    public void addItem(String url) {
        MediaItem item = MediaItem.fromUri(Uri.parse(url));
        player.addMediaItem(item);
    }

    public void replaceItem(int index, String url) {
        MediaItem item = MediaItem.fromUri(Uri.parse(url));
        player.replaceMediaItem(index, item);
    }

    public long getDuration() {
        return player.getDuration();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getBufferPosition() {
        return player.getBufferedPosition();
    }

    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public int getCurrentIndex() {
        return player.getCurrentMediaItemIndex();
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        Player.Listener.super.onEvents(player, events);
    }

    @Override
    public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
        // param1 is the new current item index and param2 the playlist length.
        triggerEvent(EVENT_MEDIAITEM_TRANSITION, player.getCurrentMediaItemIndex(), player.getMediaItemCount());
    }


    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);

        // param1 is reason
        // param2 is old mediaItemIndex
        triggerEvent(EVENT_POSITION_DISCONTINUITY, reason, oldPosition.mediaItemIndex);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        Player.Listener.super.onTimelineChanged(timeline, reason);
        // Sends the same index and count pair as the media item transition event.
        triggerEvent(EVENT_TIMELINE_CHANGED, player.getCurrentMediaItemIndex(), player.getMediaItemCount());
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Player.Listener.super.onPlayerError(error);
        // Uses the four-argument form to carry the message text; param1 is the PlaybackException
        // error code.
        triggerEvent(EVENT_ERROR, error.errorCode, 0, error.getMessage());
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, @Player.PlayWhenReadyChangeReason int reason) {
        Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);

        // Focus is driven by playWhenReady rather than isPlaying, so it stays held while
        // buffering.
        if (playWhenReady) {
            requestAudioFocus();
        } else {
            abandonAudioFocus();
        }

        // param1 is 1 or 0 for the new value, param2 the change reason.
        triggerEvent(EVENT_PLAY_WHEN_READY_CHANGED, playWhenReady ? 1 : 0, reason);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Player.Listener.super.onPlaybackStateChanged(playbackState);
        // param1 is the Player.STATE_* value, param2 the duration in milliseconds narrowed to int.
        triggerEvent(EVENT_PLAYBACK_STATE_CHANGED, playbackState, (int)player.getDuration());
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
        triggerEvent(EVENT_PLAYING_CHANGED, isPlaying ? 1 : 0, 0);
    }

    /**
     * Records the source size that keep-ratio fits into the requested rectangle.
     */
    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);
        mVideoWidth = videoSize.width;
        mVideoHeight = videoSize.height;
        fixSize();
    }

    @Override
    public void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
        triggerEvent(EVENT_RENDERED_FIRST_FRAME, 0, 0);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        Player.Listener.super.onIsLoadingChanged(isLoading);
        triggerEvent(EVENT_ISLOADING_CHANGED, isLoading ? 1 : 0, 0);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
        // Speed and pitch are scaled by 100 to fit ints, so 1.5x speed arrives as 150.
        triggerEvent(EVENT_PLAYBACK_PARAMS_CHANGED, (int)(playbackParameters.speed * 100), (int)(playbackParameters.pitch * 100));
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
        // Reports the current duration in param1 whenever metadata changes.
        triggerEvent(EVENT_METADATA_CHANGED, (int)player.getDuration(), 0);
    }

    /**
     * Single slot: a second call replaces the first listener rather than adding one.
     */
    public void addEventListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Events fired while no listener is set are dropped.
     */
    public void triggerEvent(int event, int param1, int param2) {
        if (mListener != null) {
            mListener.onEvent(event, param1, param2);
        }
    }

    public void triggerEvent(int event, int param1, int param2, String param3) {
        if (mListener != null) {
            mListener.onEvent(event, param1, param2, param3);
        }
    }

    /**
     * Receiver of the integer events; in this class the four-argument form is used only for
     * errors.
     */
    public static interface Listener {
        void onEvent(int event, int param1, int param2);
        void onEvent(int event, int param1, int param2, String param3);
    }
}
