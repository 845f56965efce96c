/*
 * Puts a touch-handling SurfaceView and a pen-image ImageView into a host FrameLayout and draws
 * strokes on that surface through a CanvasFrontBufferedRenderer. Touch events go to the registered
 * EasyuiCanvas objects in insertion order, and the first that claims an event consumes it. Each
 * PointData sent to renderFront draws a front-layer frame that rebuilds the saved stroke paths. A
 * commit replays the points into their canvases and copies each render-list canvas bitmap onto the
 * multi-buffered layer. attachSurfaceView must run before the pen setters and before
 * initFrontBuffer, because they use the views it creates.
 */
package org.norvanex.lib;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.graphics.lowlatency.CanvasFrontBufferedRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EasyuiCanvasPlayer {
    public static final String TAG = "TestCanvas";
    private ImageView mImageView;
    private SurfaceView mSurface;
    private CanvasFrontBufferedRenderer<EasyuiCanvas.PointData> mFrontBufferedRenderer;
    protected EasyuiCanvas player;
    /**
     * Identifier given at construction and returned by getTag; the player itself never reads it.
     */
    private int mTag = -1;
    private FrameLayout mLayout = null;
    private boolean mIsVisible = true;
    /**
     * Canvases offered touch events, in insertion order; addCanvas keeps entries unique.
     */
    private List<EasyuiCanvas> mCanvasList = new ArrayList<>(32);
    /**
     * Canvases whose bitmaps are copied onto the multi-buffered layer on each commit; this is
     * separate from the touch list.
     */
    private List<EasyuiCanvas> mRenderCanvasList = new ArrayList<>(32);
    private boolean mNeedResume = false;
    private volatile boolean mDrawing = false;
    private boolean mNeedRedraw = false;
    private Handler mHandler;
    Runnable mStatusChecker;
    /**
     * Delay in milliseconds between passes of the repeating commit check.
     */
    private int mInterval = 50;
    /**
     * Stroke polylines redrawn on every front-layer frame; they build up until a PATH_END record
     * reaches the multi-buffered layer.
     */
    private ArrayList<List<EasyuiCanvas.PointData>> mLastSaveDatas = new ArrayList<>(32);
    /**
     * Polyline that PATH_MOVE points are added to; null when no stroke is open, and always set or
     * cleared together with mLastData.
     */
    private List<EasyuiCanvas.PointData> mLastPath;
    EasyuiCanvas.PointData mLastData;

    public void setPenSrc(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
    }

    public void setPenPos(float x, float y) {
        // mImageView exists only after attachSurfaceView, so this and the other pen setters need
        // that call first.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mImageView.getLayoutParams();
        layoutParams.leftMargin = (int) x;
        // Subtracting the image height anchors its bottom-left corner at (x, y); y 300 with a 48
        // px image gives topMargin 252.
        layoutParams.topMargin = (int) (y - mImageView.getHeight());
        mImageView.setLayoutParams(layoutParams);
    }

    public void setPenVisible(boolean visible) {
        if (visible) {
            mImageView.setVisibility(View.VISIBLE);
        } else {
            mImageView.setVisibility(View.INVISIBLE);
        }
    }

    public EasyuiCanvasPlayer(Context context, int tag) {
        mTag = tag;
    }

    public void addCanvas(EasyuiCanvas canvas) {
        // indexOf compares with equals, so adding a canvas twice leaves one entry.
        if (mCanvasList.indexOf(canvas) < 0)
            mCanvasList.add(canvas);
    }

    public void removeCanvas(EasyuiCanvas canvas) {
        mCanvasList.remove(canvas);
    }

    public void renderFront(EasyuiCanvas.PointData data) {
        if (mFrontBufferedRenderer == null) {
            // The renderer is created lazily on first use, which needs mSurface from
            // attachSurfaceView.
            initFrontBuffer();
        }
        mFrontBufferedRenderer.renderFrontBufferedLayer(data);
    }

    public void renderCommit() {
        if (mFrontBufferedRenderer != null) {
            // Commit moves the queued front-layer data into the multi-buffered layer, which calls
            // onDrawMultiBufferedLayer.
            mFrontBufferedRenderer.commit();
        }
    }

    public int getTag() {
        return mTag;
    }
    public void releaseFrontBuffer() {
        if (mFrontBufferedRenderer != null) {
            // The true argument cancels pending render requests, and clearing the field lets
            // renderFront or initFrontBuffer build a new renderer.
            mFrontBufferedRenderer.release(true);
            mFrontBufferedRenderer = null;
        }
    }

    public void release() {
        if (mSurface != null) {
            // Only the surface is detached; the pen ImageView stays in the layout. A later
            // attachSurfaceView adds a new surface, and a later redraw starts a new poll.
            mLayout.removeView(mSurface);
            mSurface = null;
        }
        releaseFrontBuffer();
        if (mHandler != null) {
            stopRepeatingCommitTask();
            mHandler = null;
        }
    }

    public void setVisible(boolean visible) {
        mIsVisible = visible;
        if (mSurface != null) {
            mSurface.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void redraw() {
        // Redraw requests are dropped while hidden or before a renderer exists, so they are not
        // replayed later.
        if (mFrontBufferedRenderer == null || !mIsVisible)
            return ;
        mNeedRedraw = true;
        startRepeatingCommitTask();
    }
    /**
     * Starts one polling loop per player until release; later calls find mHandler set and only
     * rely on the mNeedRedraw flag that redraw sets.
     */
    void startRepeatingCommitTask() {
        if (mHandler == null) {
            // A no-argument Handler binds to the calling thread's Looper, so the commit runs on
            // that thread.
            mHandler = new Handler();
            mStatusChecker = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mNeedRedraw && mFrontBufferedRenderer != null && !mDrawing) {
                            mFrontBufferedRenderer.commit();
                            mNeedRedraw = false;
                        }
                    } finally {
                        // Reposting in finally keeps the loop alive even if commit throws.
                        mHandler.postDelayed(mStatusChecker, mInterval);
                    }
                }
            };
            // The first check runs right away on the caller's thread, and later checks follow
            // every mInterval ms.
            mStatusChecker.run();
        }
    }
    void stopRepeatingCommitTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }

    public void attachSurfaceView(FrameLayout layout) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mImageView = new ImageView(layout.getContext());
        mImageView.setVisibility(View.INVISIBLE);
        layout.addView(mImageView, layoutParams);

        // The surface, touch listener and size setup run once until release; the pen view above
        // is added on every call.
        if (mSurface != null)
            return ;

        mLayout = layout;

        mSurface = new SurfaceView(layout.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final DisplayMetrics metrics = new DisplayMetrics();
        // Context.getDisplay exists only from API 30; older versions ask the window manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mLayout.getContext().getDisplay().getMetrics(metrics);
        } else {
            ((WindowManager) mLayout.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        }

        final int screenHeight = metrics.heightPixels;
        final int screenWidth = metrics.widthPixels;

        params.leftMargin = 0;
        params.topMargin = 0;
        params.height = screenHeight;
        params.width = screenWidth;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // Index 0 puts the surface first in child order, but setZOrderOnTop and setZ below still
        // place it above the other content.
        layout.addView(mSurface, 0, params);

        mSurface.setZOrderOnTop(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mSurface.setZ(100);

        // Fixes the buffer at full screen pixel size so that it does not follow the view's
        // measured size.
        mSurface.getHolder().setFixedSize( screenWidth, screenHeight);

        initCanvas();

        mSurface.getHolder().addCallback(
                new SurfaceHolder.Callback() {

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                    }

                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                    }

                });
    }

    protected void initCanvas() {
        mSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // getAction keeps the pointer-index bits, so secondary-pointer down and up events
                // fall to the default and are not consumed.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        for (EasyuiCanvas item : mCanvasList) {
                            if (item.onTouchDown(EasyuiCanvasPlayer.this, view, motionEvent)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    mSurface.requestUnbufferedDispatch(motionEvent);
                                return true;
                            }
                        }
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        // Moves and ends scan the whole list again; the canvas that took the down
                        // is not remembered, so whichever canvas first returns true consumes the
                        // event.
                        for (EasyuiCanvas item : mCanvasList) {
                            if (item.onTouchMove(EasyuiCanvasPlayer.this, view, motionEvent)) {
                                return true;
                            }
                        }
                        return false;
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        for (EasyuiCanvas item : mCanvasList) {
                            if (item.onTouchEnd(EasyuiCanvasPlayer.this, view, motionEvent)) {
                                return true;
                            }
                        }
                        return false;
                }
                return false;
            }
        });
    }

    public void initFrontBuffer() {
        if (mFrontBufferedRenderer != null)
            return ;

        CanvasFrontBufferedRenderer.Callback<EasyuiCanvas.PointData> callback = new CanvasFrontBufferedRenderer.Callback<EasyuiCanvas.PointData>() {
            @Override
            public void onDrawFrontBufferedLayer(android.graphics.Canvas canvas, int bufferWidth, int bufferHeight, EasyuiCanvas.PointData data) {
                // A negative lx or ly on a move point ends the open stroke, and the next point
                // with nonnegative coordinates starts a new one.
                if (data.id == EasyuiCanvas.PointData.PATH_MOVE) {
                    if (data.lx >= 0 && data.ly >= 0) {
                        // A new polyline starts when pressure or the owning canvas changes, and it
                        // is seeded with the previous point so the segments join; mLastData is
                        // non-null whenever mLastPath is, so the later tests cannot hit null.
                        if (mLastPath == null || mLastData.pressure != data.pressure
                                || mLastData.canvas != data.canvas) {
                            mLastPath = new ArrayList<>(16);
                            if (mLastData != null) mLastPath.add(mLastData);
                            mLastPath.add(data);
                            mLastSaveDatas.add(mLastPath);
                        } else {
                            mLastPath.add(data);
                        }
                        mLastData = data;
                    } else {
                        mLastPath = null;
                        mLastData = null;
                    }
                } else if (data.id == EasyuiCanvas.PointData.PATH_BEGAN) {
                    // A stroke's begin always opens a fresh polyline, even if one was open.
                    mLastPath = new ArrayList<>(16);
                    mLastPath.add(data);
                    mLastSaveDatas.add(mLastPath);
                    mLastData = data;
                } else if (data.id == EasyuiCanvas.PointData.PATH_END) {
                }

                // render saved stroke paths
                if (mLastSaveDatas.size() > 0) {
                    // Every saved polyline is rebuilt and redrawn on each front frame, so the work
                    // grows with the stroke count until a PATH_END clears them.
                    for (List<EasyuiCanvas.PointData> items : mLastSaveDatas) {
                        if (items.isEmpty())
                            continue;

                        final int len = items.size();
                        android.graphics.Path path = new android.graphics.Path();
                        path.moveTo(items.get(0).x, items.get(0).y);

                        for (int i = 1; i < len; i++) {
                            path.lineTo(items.get(i).x, items.get(i).y);
                        }

                        // Copying the canvas paint lets each polyline set its own width without
                        // changing the shared Paint.
                        android.graphics.Paint paint = new android.graphics.Paint(items.get(0).canvas.getPaint());
                        // Width is half the pressure value: pressure 8 draws a 4 px line.
                        paint.setStrokeWidth(items.get(0).pressure * 0.5f);
                        canvas.drawPath(path, paint);
                    }
                }
            }

            @Override
            public void onDrawMultiBufferedLayer(android.graphics.Canvas canvas, int bufferWidth, int bufferHeight, Collection<? extends EasyuiCanvas.PointData> params) {
                // Receives the data queued since the last commit; each point is replayed into its
                // own canvas through renderMove.
                for (EasyuiCanvas.PointData data : params) {
                    if (data.id == EasyuiCanvas.PointData.PATH_END) {
                        // A stroke's end empties the saved polylines, so the next front frame draws
                        // only strokes that begin after it.
                        mLastSaveDatas.clear();
                    }
                    data.canvas.renderMove(data);
                }

                // render multi canvas bitmap data
                for (EasyuiCanvas item : mRenderCanvasList) {
                    item.renderMoveCommit();
                    if (item.bitmap != null) {
                        // The source rect is the clip rect shifted by the canvas view origin into
                        // bitmap space, and the destination is the same rect in surface space;
                        // clip left 120, view left 100, width 50 gives source x 20 to 70 drawn at
                        // 120 to 170.
                        canvas.drawBitmap(item.bitmap,
                                new Rect(item.renderClipLeft - item.mViewLeft,
                                        item.renderClipTop - item.mViewTop,
                                        item.renderClipLeft - item.mViewLeft + item.renderClipWidth,
                                        item.renderClipTop - item.mViewTop + item.renderClipHeight),
                                new Rect(item.renderClipLeft,
                                        item.renderClipTop,
                                        item.renderClipLeft + item.renderClipWidth,
                                        item.renderClipTop + item.renderClipHeight), null);
                    }
                }
            }
        };
        mFrontBufferedRenderer = new CanvasFrontBufferedRenderer<>(mSurface, callback);
    }

    public void renderAddCanvas(EasyuiCanvas canvas) {
        // Keeps entries unique by equals, just as addCanvas does.
        if (mRenderCanvasList.indexOf(canvas) < 0)
            mRenderCanvasList.add(canvas);
    }

    public void renderRemoveCanvas(EasyuiCanvas canvas) {
        mRenderCanvasList.remove(canvas);
    }

    public void onActivityPause() {
    }

    public void onActivityResume() {
    }
}
