/*
 * Turns pen and touch input into handwriting strokes and rasterises them into a bitmap for one
 * canvas. The input methods (onTouchDown/Move/End and onTabletDraw) map coordinates into the
 * visible area, derive a stroke width from pressure, and hand PointData records to the attached
 * EasyuiCanvasPlayer through renderFront, then call renderCommit when a stroke ends. renderMove
 * applies one record at a time to three render-side lists: the stroke in progress, finished
 * strokes waiting to be drawn, and strokes already drawn. renderMoveCommit then paints the waiting
 * strokes onto the bitmap, or after a clear or undo repaints everything from scratch. Geometry,
 * show/hide, clear and undo travel as records through the same channel, and none of these are
 * queued until the first stroke starts.
 */
package org.norvanex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EasyuiCanvas {
	private int mTag = -1;
	
	public static final String TAG = "TestCanvas"; 
	private FrameLayout mLayout = null;
	private Point mInnerSize;
	
	/**
	 * Intersection of the view and clip rectangles, recomputed by fixSize; input outside it is
	 * rejected or marked invalid.
	 */
	protected int mVisibleLeft = 0, mVisibleTop = 0, mVisibleWidth = 0, mVisibleHeight = 0;   // 当前书写区域位置及大小
	
	/**
	 * A clip with zero width and zero height means no clipping; fixSize then uses the view
	 * rectangle unchanged.
	 */
	protected int mClipLeft = 0, mClipTop = 0, mClipWidth = 0, mClipHeight = 0;				// 整个裁剪区域位置及大小
	
	protected int mViewLeft = 0, mViewTop = 0, mViewWidth = 0, mViewHeight = 0;				// 整个绘图区域位置及大小
	private boolean mIsVisible = true;
	
	/**
	 * Bounds for the stroke width chosen from pressure; the maximum also pads the reported content
	 * box.
	 */
	private int mLineWidthMin = 2;
	private int mLineWidthMax = 6;
	private boolean mFingerEnable = false;
	private boolean mDrawable = true;
	/**
	 * Minimum distance in pixels from the down point before moves are drawn; below it the gesture
	 * still counts as a click. Zero turns the buffering off, since no distance is below zero.
	 */
	private int mPathIgnoreDistance = 0;
	private boolean mIsClick = false;
	/**
	 * mListener gets begin, end and click records; mExListener gets begin, every drawn move and
	 * end, but no click.
	 */
	private Listener mListener = null;
	private Listener mExListener = null;
	/**
	 * Pointer id of the stroke in progress, -1 when none; no new stroke can start while it is set.
	 * Tablet input uses the fixed id 1.
	 */
	private int mLastPointId = -1;
	private boolean mLastIsFinger = false;
	private boolean mEnablePressure = true;
	/**
	 * Set by the first accepted stroke; until then show, clear, undo, resize and move requests
	 * queue nothing for the player.
	 */
	private boolean mIsStart = false;
	public static final int MODE_NORVANEX = 1;
	public static final int MODE_RAW = 2;
	public static final int MODE_MIX = 4;
	private int mMode = MODE_RAW;
	/**
	 * Id of the drawing that the engine last named for this canvas.
	 */
	private int mDrawedId = 0;
	
	/**
	 * Bounding box of drawn content in view-local pixels, written by renderMoveCommit and read by
	 * the getImageContent getters; volatile so a read on another thread sees the latest write.
	 */
	private volatile float mImageContentLeft = 0;
	private volatile float mImageContentTop = 0;
	private volatile float mImageContentRight = 0;
	private volatile float mImageContentBottom = 0;
	
	public static final int EVENT_RECOGNITION = 36;
	
	
	private EasyuiCanvasPlayer mPlayer;
	/**
	 * Only the paint is set up here. Sizes stay zero until a bound setter runs, and the tablet
	 * methods use mPlayer directly, so attachPlayer must come before tablet input.
	 */
	public EasyuiCanvas(Context context, int canvasID) {
		mTag = canvasID;
		mPaint = new Paint();
		mPaint.setColor(0xffffffff);
		mPaint.setStrokeWidth(4.0f);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}
	
	public void setFingerEnable(boolean enable) {
		mFingerEnable = enable;
	}
	
	public void setDrawable(boolean  drawable) {
		mDrawable = drawable;
	}
	
	/**
	 * Takes effect for the next point; strokes already recorded keep the width they were given.
	 */
	public void setLineWidth(int minLineWidth, int maxLineWidth) {
		mLineWidthMin = minLineWidth;
		mLineWidthMax = maxLineWidth;
	}
	
	public void setPathIgnoreDistance(int ignoreDistance) {
		mPathIgnoreDistance = ignoreDistance;
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setInnerContainerSize(int width, int height) {
		mInnerSize = new Point(width, height);
	}

	public void updateDrawedId(int drawedId) {
		mDrawedId = drawedId;
	}

	/**
	 * Moves the view origin to (x, y) and keeps its size.
	 */
	public void setTranslate(int x, int y) {
		setBoundRect(x, y, mViewWidth, mViewHeight);
	}
	
	public int getTag() {
		return mTag;
	}
	
	/**
	 * Also registers this canvas with the player; the SHOW and HIDE branches of renderMove call
	 * back through this reference.
	 */
	public void attachPlayer(EasyuiCanvasPlayer player) {
		mPlayer = player;
		player.addCanvas(this);
	}
	
	/**
	 * Hides the canvas so the player stops drawing it, detaches from the player and frees the
	 * recognizer; the collected strokes and the bitmap stay as they are.
	 */
	public void release() {
		setVisible(false);
		if (mPlayer != null) {
			mPlayer.removeCanvas(this);
		}
		if (mRecognize != null) {
			mRecognize.release();
			mRecognize = null;
		}
	}
	
	public boolean isVisible() {
		return mIsVisible;
	}

	public int getWidth(){
		return mViewWidth;
	}
	
	public int getHeight(){
		return mViewHeight;
	}
	
	public int getLeft(){
		return mViewLeft;
	}
	
	public int getTop(){
		return mViewTop;
	}
	
	public Paint getPaint(){
		return mPaint;
	}
	
	/**
	 * Screen position of the down point, used to measure how far the pointer has moved for click
	 * detection.
	 */
	private float mLastDownX, mLastDownY;
	
	/**
	 * State codes for onTabletDraw; these values are separate from the PointData kinds.
	 */
	private static final int TABLET_BEGAN = 1;
	private static final int TABLET_MOVE = 2;
	private static final int TABLET_END = 4;
	/**
	 * Maps a hovering pen from device units to screen pixels the same way onTabletDraw does, and
	 * only reports the position to the player through setPenPos; nothing is recorded.
	 */
	public void onTabletPenMove(int x, int y, int orgWidth, int orgHeight) {
		// Example: x = 512 on a 1024-wide device over a 600-pixel visible width gives percentX
		// 0.5, lx 300 and realX mVisibleLeft + 300. A zero orgWidth or orgHeight yields infinite or
		// NaN coordinates.
		float percentX = x * 1.0f / orgWidth;
		float percentY = y * 1.0f / orgHeight;
		float lx = percentX * mVisibleWidth;
		float ly = percentY * mVisibleHeight;
		float realX = mVisibleLeft + lx;
		float realY = mVisibleTop + ly;
		
		mPlayer.setPenPos(realX, realY);
	}
	
	/**
	 * Tablet counterpart of the touch methods, with the same click buffering and records.
	 * Coordinates are scaled from the device range instead of being read from a MotionEvent, and
	 * the input is always treated as a pen.
	 */
	public void onTabletDraw(int state, int x, int y, int orgWidth, int orgHeight, double pressure){
		float percentX = x * 1.0f / orgWidth;
		float percentY = y * 1.0f / orgHeight;
		// The full device range covers the visible area; lx and ly are then the offsets within
		// the view, as the touch methods compute them.
		float realX = mVisibleLeft + percentX * mVisibleWidth;
		float realY = mVisibleTop + percentY * mVisibleHeight;
		float lx = realX - mViewLeft;
		float ly = realY - mViewTop;
			
		if (state == TABLET_BEGAN) {

			if (!(mDrawable && mIsVisible)) {
				return;
			}
			
			//已经有一个点触摸了，直接返回
			if (mLastPointId != -1 ) {
					return;
			}

			mLastDownX = realX;
			mLastDownY = realY;
			

			mLastIsFinger = false;
			// Fixed pointer id for the pen, so a second begin is ignored until the end resets it
			// to -1.
			mLastPointId = 1;
			mMoveDataList.clear();
			
			mIsClick = true;
			// Before the first stroke the render side has no size, position or visibility, so
			// these three records are queued ahead of the first PATH_BEGAN.
			if (!mIsStart) {
				PointData data = new PointData(this, PointData.SHOW, 0, 0, 0, 0, 0);
				PointData resizeData = new PointData(this, PointData.RESIZE,  mViewWidth, mViewHeight, mVisibleWidth, mVisibleHeight, 0);
				PointData positionData = new PointData(this, PointData.POSITION,  mViewLeft, mViewTop, mVisibleLeft, mVisibleTop, 0);
				mPlayer.renderFront(data);
				mPlayer.renderFront(resizeData);
				mPlayer.renderFront(positionData);
			}
			mIsStart = true;

			// 用手指的的时候覆盖掉系统的压力值
			double fixedPressure = pressure;
			// mLastIsFinger was just set to false above, so this override never fires for tablet
			// input.
			if (mLastIsFinger && pressure >= 1) {
				fixedPressure = 0.5;
			}
			// The stored width is twice the drawn width, because renderMoveCommit strokes at
			// pressure * 0.5. With min 2 and max 6, pressure 0 gives 4 (2 px), 0.5 gives 8 (4 px)
			// and 1 gives 12 (6 px). Without pressure the value is min + max = 8, the middle
			// width. The int cast truncates, and pressures above 1 exceed the maximum.
			int lineWidth = mLineWidthMax + mLineWidthMin;
			if (mEnablePressure) {
				double p = fixedPressure * (mLineWidthMax - mLineWidthMin) * 2 + mLineWidthMin * 2;
				lineWidth = (int)p;
			}
			// x,y carry screen coordinates, lx,ly the offset inside the view, and the pressure
			// slot carries the doubled width.
			PointData data = new PointData(this, PointData.PATH_BEGAN, realX, realY, lx, ly, lineWidth);
			
			mPlayer.renderFront(data);
			// The begin record goes to both listeners; moves below go only to mExListener.
			if (mListener != null) {
				mListener.onPath(data);
			}
			if (mExListener != null) {
				mExListener.onPath(data);
			}
		}
		else if (mLastPointId == -1) {
			// Like the touch path, moves and ends of a stroke this canvas did not begin are ignored.
			return;
		}
		else if (state == TABLET_MOVE){
			// 用手指的的时候覆盖掉系统的压力值
			double fixedPressure = pressure;
			// Same width rule as in the begin branch.
			if (mLastIsFinger && pressure >= 1) {
				fixedPressure = 0.5;
			}
			int lineWidth = mLineWidthMax + mLineWidthMin;		
			if (mEnablePressure) {
				double p = fixedPressure * (mLineWidthMax - mLineWidthMin) * 2 + mLineWidthMin * 2;
				lineWidth = (int)p;
			}
			PointData data = new PointData(this, PointData.PATH_MOVE, realX, realY, lx, ly, lineWidth);
			// Every move is buffered first and reaches the player only once the pointer has left
			// the click radius.
			mMoveDataList.add(data);
			float distance = 0;
			if (mIsClick) {
				distance = calculateDistance(mLastDownX, mLastDownY, realX, realY);
			}
			// Example: ignore distance 10 and a down at (100,100). A move to (103,104) is 5 away
			// and stays buffered. A move to (106,108) is exactly 10, which is not below the limit,
			// so the buffer is flushed in order, and later moves pass straight through because
			// mIsClick is now false.
			if (mIsClick && distance < mPathIgnoreDistance) {
				
			} 
			else {
				mIsClick = false;
				for (PointData moveData : mMoveDataList) {
					mPlayer.renderFront(moveData);
					if (mExListener != null) {
						mExListener.onPath(moveData);
					}
				}
				mMoveDataList.clear();
			}
			
		}
		else if (state == TABLET_END){
			// The end record has no coordinates; renderCommit is called right after queueing it,
			// which closes the stroke on the player side.
			PointData data = new PointData(this, PointData.PATH_END, 0, 0, 0, 0,  0);
			mPlayer.renderFront(data);
			mPlayer.renderCommit();

			mLastPointId = -1;
			if (mListener != null) {
				mListener.onPath(data);
			}
			if (mExListener != null) {
				mExListener.onPath(data);
			}
			
			// A gesture that never left the click radius also yields PATH_CLICK at the last
			// coordinates, sent to mListener only. Its buffered moves are never rendered and are
			// dropped at the next begin.
			if (mIsClick) {
				PointData eventData = new PointData(this, PointData.PATH_CLICK, realX, realY,  0, 0, 0);
				if (mListener != null) {
					mListener.onPath(eventData);
				}
			}			
		}
	}


	/**
	 * Each bound setter stores its rectangle and lets fixSize recompute the visible area and
	 * notify the render side.
	 */
	public void setBoundRect(int left, int top, int width, int height) {
		mViewLeft = left;
		mViewTop = top;
		mViewWidth = width;
		mViewHeight = height;
		fixSize();
	}

	public void setClipBoundRect(int left, int top, int width, int height) {
		mClipLeft = left;
		mClipTop = top;
		mClipWidth = width;
		mClipHeight = height;
		fixSize();
	}
	
	public void setAllBoundRect(int left, int top, int width, int height, int clipLeft, int clipTop, int clipWidth, int clipHeight) {
		mViewLeft = left;
		mViewTop = top;
		mViewWidth = width;
		mViewHeight = height;
		
		mClipLeft = clipLeft;
		mClipTop = clipTop;
		mClipWidth = clipWidth;
		mClipHeight = clipHeight;
		fixSize();
	}

	
	/**
	 * The flag affects new input at once; the SHOW or HIDE record is queued only after the first
	 * stroke, when the render side knows this canvas.
	 */
	public void setVisible(boolean visible) {
		mIsVisible = visible;
		if (mIsStart) {
			PointData data = visible ? new PointData(this, PointData.SHOW, 0, 0, 0, 0, 0) : new PointData(this, PointData.HIDE, 0, 0, 0, 0, 0);
			if (mPlayer != null) {
				mPlayer.renderFront(data);
				redraw();
			}
		}
	}

	public void fixSize() {
		boolean isUpdate = false;
		
		// Both width and height must be zero to disable clipping; if only one of them is zero, the
		// clip still applies.
		if (mClipWidth == 0 && mClipHeight == 0) {
			mVisibleLeft = mViewLeft;
			mVisibleTop = mViewTop;
			if (mVisibleWidth != mViewWidth || mVisibleHeight != mViewHeight) {
				isUpdate = true;
			}
			mVisibleWidth = mViewWidth;
			mVisibleHeight = mViewHeight;
		} else {
			// Example: view (0,0,800,600) and clip (100,50,500,400) give left 100, top 50, right
			// min(800,600) = 600 and bottom min(600,450) = 450, so a 500 by 400 visible area.
			// Without overlap the width or height goes negative.
			mVisibleLeft = Math.max(mViewLeft, mClipLeft);
			mVisibleTop = Math.max(mViewTop, mClipTop);
			int right = Math.min(mViewLeft + mViewWidth, mClipLeft + mClipWidth);
			int bottom = Math.min(mViewTop + mViewHeight, mClipTop + mClipHeight);
			// Only a size change queues RESIZE; the position is always resent below.
			if (mVisibleWidth != right - mVisibleLeft || mVisibleHeight != bottom - mVisibleTop) {
				isUpdate = true;
			}
			mVisibleWidth = right - mVisibleLeft;
			mVisibleHeight = bottom - mVisibleTop;
		}
		if (isUpdate) {
			onResize();
		}
		onPosMove();
	}

	//传入ARGB颜数字
	public int setColor(int colorValue)
	{		
		// Takes an ARGB int, for example 0xffff0000 for opaque red. Later commits copy this paint,
		// but strokes already on the bitmap change colour only when a full redraw repaints them.
		// Always returns 1.
		mPaint.setColor(colorValue);
		redraw();
		return 1;
	}
	

	/**
	 * Clear and undo are queued as records so they apply in order with strokes already sent to the
	 * render side. The recognizer input is reset either way, even before the first stroke.
	 */
	public void clear() {
		if (mIsStart) {
			PointData data = new PointData(this, PointData.CLEAR, 0, 0, 0, 0, 0);
			mPlayer.renderFront(data);
			mPlayer.redraw();
		}
		if (mRecognize != null) {
			mRecognize.clear();
		}
	}
	
	/**
	 * Undo removes the last stroke on the render side; see the BACK branch of renderMove.
	 */
	public void back() {
		if (mIsStart) {
			PointData data = new PointData(this, PointData.BACK, 0, 0, 0, 0, 0);
			mPlayer.renderFront(data);
			mPlayer.redraw();
		}
		if (mRecognize != null) {
			mRecognize.clear();
		}
	}
	
	public void redraw() {
		if (mIsStart) {
			mPlayer.redraw();
		}
	}
	public void onActivityPause() {
		
	}
	
	public void onActivityResume() {
		
	}

	/**
	 * Called from fixSize. It is skipped before the first stroke because the first begin sends the
	 * current size itself.
	 */
	public void onResize() {
		if (mIsStart) {
			PointData data = new PointData(this, PointData.RESIZE, mViewWidth, mViewHeight, mVisibleWidth, mVisibleHeight, 0);
			mPlayer.renderFront(data);
			mPlayer.redraw();
		}
	}

	/**
	 * Same rule as onResize, for the view origin and visible origin.
	 */
	public void onPosMove() {
		if (mIsStart) {
			PointData data = new PointData(this, PointData.POSITION, mViewLeft, mViewTop, mVisibleLeft, mVisibleTop, 0);
			mPlayer.renderFront(data);
			mPlayer.redraw();
		}
	}
	
	public void addEventListener(Listener listener) {
		mListener = listener;
	}
	
	/**
	 * Setters replace rather than add, so only one listener of each kind is kept.
	 */
	public void addExEventListener(Listener listener) {
		mExListener = listener;
	}

	/**
	 * Forwards to mListener only; this class does not check the event code.
	 */
	public void triggerEvent(int eventId, int arg1, int arg2) {
		if (mListener != null) {
			mListener.onEvent(eventId, arg1, arg2);
		}
	}
	
	public void triggerEvent(int eventId, int arg1, int arg2, String text) {
		if (mListener != null) {
			mListener.onEvent(eventId, arg1, arg2, text);
		}
	}
	
	/**
	 * The content box is padded by 60% of the maximum width so stroke caps are included, then
	 * clamped to the view. Example: left 50 with max 6 gives 50 - 3.6 = 46.4, truncated to 46.
	 */
	public int getImageContentLeft() {
		return Math.max((int)(mImageContentLeft - mLineWidthMax * 0.6f),0);
	}
	
	public int getImageContentTop() {
		return Math.max((int)(mImageContentTop - mLineWidthMax * 0.6f), 0);
	}
	
	public int getImageContentRight() {
		
		// The +1 makes the edge exclusive. Example: right 200 with max 6 gives 200 + 1 + 3.6 =
		// 204.6, truncated to 204 and capped at mViewWidth.
		return Math.min((int)(mImageContentRight + 1 + mLineWidthMax * 0.6f), mViewWidth);
	}
	
	public int getImageContentBottom() {
		return Math.min((int)(mImageContentBottom + 1 + mLineWidthMax * 0.6f), mViewHeight);
	}
	
	public int getImageWidth() {
		return mViewWidth;
	}
	
	public int getImageHeight() {
		return mViewHeight;
	}
	
	
	/**
	 * Callbacks from the input side; onEvent is reached only through triggerEvent.
	 */
	public interface Listener{
		
		public void onPath(PointData data);
		
		public void onEvent(int eventId, int arg1, int arg2);
		
		public void onEvent(int eventId, int arg1, int arg2, String text);
	} 	

	/**
	 * Returns an empty string until the first commit creates the bitmap. PNG is lossless, so the
	 * quality value 80 has no effect.
	 */
	public String getBase64Content() {
		if (bitmap == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}
	
	/**
	 * Returns false if nothing has been rendered yet or if writing fails; quality is ignored for
	 * PNG.
	 */
	public boolean saveToFile(String path, int quality) {
		if (bitmap == null) {
			return false;
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
			out.flush();
			return true;
		} catch (IOException e) {}
		return false;
	}
	
	/**
	 * One record type for both the input and render sides; id selects the kind and decides what
	 * the other fields mean.
	 */
	public static class PointData {
		
		// 所属画布
		public EasyuiCanvas canvas;
		/**
		 * Screen coordinates for path records; for RESIZE they hold the view width and height, for
		 * POSITION the view left and top.
		 */
		public float x, y;
		/**
		 * Doubled stroke width for path records, zero for every other kind.
		 */
		public int pressure;
		public int id;
		public static final int PATH_BEGAN = 1;
		public static final int PATH_MOVE = 2;
		public static final int PATH_END = 4;
		public static final int SHOW = 5;
		public static final int HIDE = 6;
		public static final int CLEAR = 7;
		public static final int BACK = 8;
		public static final int POSITION = 9;
		public static final int RESIZE = 10;
		public static final int PATH_CLICK = 16;
		
		/**
		 * Offset within the view for path records, with -1 marking a move outside the visible
		 * area. RESIZE and POSITION reuse these fields for the visible size and origin.
		 */
		public float lx,ly;
		
		public PointData(EasyuiCanvas aCanvas, int aId, float aX, float aY, float lx, float ly, int aPressure) {
			x = aX;
			y = aY;
			pressure = aPressure;
			id = aId;
			canvas = aCanvas;
			this.lx = lx;
			this.ly = ly;
		}
		
		public String toString() {
			return id + ", x:" + x + ", y:" + y + " " + pressure + " lx: " + lx + " ly" + ly;
		}
	}

	/**
	 * Segment being extended: consecutive points that share one width.
	 */
	private List<PointData> mLastPath;
	/**
	 * Segments of the stroke in progress; null between strokes.
	 */
	private List<List<PointData>> mLastSaveDatas;

	/**
	 * Finished strokes that are not yet drawn on the bitmap.
	 */
	private List<List<List<PointData>>> mLastPathes;
	PointData mLastData;
	private List<PointData> mMoveDataList = new ArrayList<>();
	/**
	 * Strokes already drawn, kept so a clear or undo can repaint the bitmap from them.
	 */
	private List<List<List<PointData>>> mPathes = new ArrayList<>(16);
	/**
	 * Created on the first commit at renderWidth by renderHeight, and made again at the new size
	 * by the first commit after RESIZE records change those sizes.
	 */
	public Bitmap bitmap;
	/**
	 * Render-side copies of the geometry, filled only from RESIZE and POSITION records.
	 */
	public int renderWidth, renderHeight;
	public int renderLeft, renderTop;
	public int renderClipWidth, renderClipHeight;
	public int renderClipLeft, renderClipTop;
	/**
	 * Set by a clear or undo that affects drawn strokes; tells renderMoveCommit to rebuild the
	 * bitmap.
	 */
	private boolean mNeedRedraw = false;
	private volatile Paint mPaint;
	protected EasyuiCanvas player;
	
	private float calculateDistance(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
	}
	
 	/**
 	 * Accepts a stroke only if drawing is enabled and visible, no stroke is in progress, finger
 	 * input is allowed or the contact has no tool size, and the first pointer lies inside the
 	 * visible area.
 	 */
 	public boolean onTouchDown(EasyuiCanvasPlayer player, View anchor, MotionEvent event) {
		

		if (!(mDrawable && mIsVisible)) {
			return false;
		}
		
		//已经有一个点触摸了，直接返回
		if (mLastPointId != -1 ) {
				return false;
		}

		// The code treats a positive getToolMajor as a finger contact.
		if (!mFingerEnable) {
			if (event.getToolMajor(0) > 0) {
				return false;
			}
		}
		
		float realX = event.getX(0);
		float realY = event.getY(0);


		// Position relative to the view origin. The visible-area check follows because the view
		// can be larger than its clipped part.
		float lx = realX - mViewLeft;
		float ly = realY - mViewTop;
		
		mLastDownX = realX;
		mLastDownY = realY;
		
		// 超出了可视区域
		if (realX < mVisibleLeft || realY < mVisibleTop || realX > mVisibleLeft + mVisibleWidth || realY > mVisibleTop + mVisibleHeight) {
			return false;
		}

		mLastIsFinger = event.getToolMajor(0) > 0;
		// Later move and end events are matched by this id, so other pointers cannot extend or end
		// the stroke.
		mLastPointId = event.getPointerId(0);
		mMoveDataList.clear();
		
		mIsClick = true;
		if (!mIsStart) {
			PointData data = new PointData(this, PointData.SHOW, 0, 0, 0, 0, 0);
			PointData resizeData = new PointData(this, PointData.RESIZE,  mViewWidth, mViewHeight, mVisibleWidth, mVisibleHeight, 0);
			PointData positionData = new PointData(this, PointData.POSITION,  mViewLeft, mViewTop, mVisibleLeft, mVisibleTop, 0);
			player.renderFront(data);
			player.renderFront(resizeData);
			player.renderFront(positionData);
		}
		mIsStart = true;

		float pressure = event.getPressure(0);
		// 用手指的的时候覆盖掉系统的压力值
		float fixedPressure = pressure;
		// A finger reporting full pressure is drawn at mid width: with min 2 and max 6 the value
		// is 0.5 * 4 * 2 + 4 = 8, a 4-pixel stroke.
		if (mLastIsFinger && pressure >= 1) {
			fixedPressure = 0.5f;
		}
		int lineWidth = mLineWidthMax + mLineWidthMin;
		if (mEnablePressure) {
			float p = fixedPressure * (mLineWidthMax - mLineWidthMin) * 2 + mLineWidthMin * 2;
			lineWidth = (int)p;
		}
		

		
		PointData data = new PointData(this, PointData.PATH_BEGAN, realX, realY, lx, ly, lineWidth);
		
		player.renderFront(data);
		if (mListener != null) {
			mListener.onPath(data);
		}
		if (mExListener != null) {
			mExListener.onPath(data);
		}
		return true;
	}
 	
	/**
	 * Returns true once the tracked pointer is found; coordinates and pressure are read from its
	 * index.
	 */
	public boolean onTouchMove(EasyuiCanvasPlayer player, View anchor, MotionEvent event) {
		
		for (int i = 0; i < event.getPointerCount(); i++) {
			//找到对应的手指
			if (event.getPointerId(i) == mLastPointId) {	
				float realX = event.getX(i);
				float realY = event.getY(i);
				float lx = realX - mViewLeft;
				float ly = realY - mViewTop;
				
				// 超出可视区域时标记为无效的局部坐标
				if (realX < mVisibleLeft || realY < mVisibleTop || realX > mVisibleLeft + mVisibleWidth || realY > mVisibleTop + mVisibleHeight) {
					// Such points break the drawn line: renderMove ends the current segment and
					// starts a fresh one at the next point back inside.
					lx = -1;
					ly = -1;
				}
				
				float pressure = event.getPressure(i);
				// 用手指的的时候覆盖掉系统的压力值
				float fixedPressure = pressure;
				if (mLastIsFinger && pressure >= 1) {
					fixedPressure = 0.5f;
				}
				int lineWidth = mLineWidthMax + mLineWidthMin;		
				if (mEnablePressure) {
					float p = fixedPressure * (mLineWidthMax - mLineWidthMin) * 2 + mLineWidthMin * 2;
					lineWidth = (int)p;
				}

				
					
				PointData data = new PointData(this, PointData.PATH_MOVE, realX, realY, lx, ly, lineWidth);
				mMoveDataList.add(data);
				float distance = 0;
				if (mIsClick) {
					distance = calculateDistance(mLastDownX, mLastDownY, realX, realY);
				}
				if (mIsClick && distance < mPathIgnoreDistance) {
					
				} 
				else {
					mIsClick = false;
					for (PointData moveData : mMoveDataList) {
						player.renderFront(moveData);
						if (mExListener != null) {
							mExListener.onPath(moveData);
						}
					}
					mMoveDataList.clear();
				}
				

				return true;
			}
		}
		return false;
	}
	
	/**
	 * Ends the stroke only when the tracked pointer is in the event; otherwise mLastPointId stays
	 * set and new strokes remain blocked.
	 */
	public boolean onTouchEnd(EasyuiCanvasPlayer player, View anchor, MotionEvent event) {
		for (int i = 0; i < event.getPointerCount(); i++) {
			//找到对应的手指
			if (event.getPointerId(i) == mLastPointId) {	
					
				PointData data = new PointData(this, PointData.PATH_END, 0, 0, 0, 0,  0);
				player.renderFront(data);
				player.renderCommit();

				mLastPointId = -1;
				if (mListener != null) {
					mListener.onPath(data);
				}
				if (mExListener != null) {
					mExListener.onPath(data);
				}
				
				float realX = event.getX(i);
				float realY = event.getY(i);	
				if (mIsClick) {
					PointData eventData = new PointData(this, PointData.PATH_CLICK, realX, realY,  0, 0, 0);
					if (mListener != null) {
						mListener.onPath(eventData);
					}
				}
				return true;
			}
		}
		return false;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	/**
	 * Applies one queued record to the render-side lists. A PATH_BEGAN must come before moves and
	 * ends, since they use the stroke list it creates.
	 */
	public void renderMove(PointData data) {
		if (data.id == PointData.PATH_MOVE) {
			// An invalid point clears both links, so the next valid point starts a separate
			// segment with no line across the gap.
			if (data.lx < 0 || data.ly < 0) {
				mLastPath = null;
				mLastData = null;
			} else {
				// Points with the same width join the current segment. A width change starts a new
				// segment that begins with the previous point, so the two segments meet. Example:
				// widths 8, 8, 10 give segments [p0,p1] and [p1,p2].
				if (mLastPath != null && mLastData.pressure == data.pressure) {
					mLastPath.add(data);
				} else {
					mLastPath = new ArrayList<>(16);
					if (mLastData != null) {
						mLastPath.add(mLastData);
					}
					mLastPath.add(data);
					mLastSaveDatas.add(mLastPath);
				}
				mLastData = data;
			}
		} else if (data.id == PointData.PATH_BEGAN) {
			if (mLastSaveDatas == null) {
				mLastSaveDatas = new ArrayList<>(32);
			}
			mLastData = data;
			mLastPath = new ArrayList<>(16);
			mLastPath.add(data);
			mLastSaveDatas.add(mLastPath);
		} else if (data.id == PointData.PATH_END) {
			// Moves the finished stroke to the waiting list for the next commit.
			if (!mLastSaveDatas.isEmpty()) {
				if (mLastPathes == null) {
					mLastPathes = new ArrayList<>(4);
				}
				mLastPathes.add(mLastSaveDatas);
				mLastPath = null;
				mLastSaveDatas = null;
				mLastData = null;
			}
		} else if (data.id == PointData.CLEAR) {
			// Only strokes already on the bitmap need a repaint; waiting strokes and the open
			// stroke are simply dropped.
			mNeedRedraw = !mPathes.isEmpty();
			mLastPath = null;
			mLastData = null;
			
			if (mLastSaveDatas != null) {
				mLastSaveDatas.clear();
			}
			if (mLastPathes != null) {
				mLastPathes.clear();
			}

			mPathes.clear();
		} else if (data.id == PointData.BACK) {
			// Undo takes the newest waiting stroke if there is one, which needs no repaint because
			// it was never drawn. Otherwise it removes the last drawn stroke and asks for a full
			// redraw. The stroke in progress is untouched.
			if (mLastPathes == null || mLastPathes.isEmpty()) {
				if (!mPathes.isEmpty()) {
					mNeedRedraw = true;
					mPathes.remove(mPathes.size() - 1);
				}
			} else if (mLastPathes != null && !mLastPathes.isEmpty()) {
				mLastPathes.remove(mLastPathes.size() - 1);
			}
					
		} else if (data.id == PointData.SHOW) {
			mPlayer.renderAddCanvas(this);
		} else if (data.id == PointData.HIDE) {
			mPlayer.renderRemoveCanvas(this);
		} else if (data.id == PointData.RESIZE) {
			// Unpacks the fields as packed by onResize and the first begin: x,y hold the view
			// size, lx,ly the visible size.
			renderWidth = (int)data.x;
			renderHeight = (int)data.y;
			renderClipWidth = (int)data.lx;
			renderClipHeight = (int)data.ly;
		} else if (data.id == PointData.POSITION) {
			renderLeft = (int)data.x;
			renderTop = (int)data.y;
			renderClipLeft = (int)data.lx;
			renderClipTop = (int)data.ly;
		}
	}
	
	/**
	 * Paints pending strokes into the bitmap. After a clear or undo the bitmap is erased and every
	 * stroke is repainted; otherwise waiting strokes are drawn on top of the existing pixels. Both
	 * branches move waiting strokes into mPathes and update the content box.
	 */
	public void renderMoveCommit() {
		if (mNeedRedraw) {
			mPathes.addAll(mLastPathes);
			mLastPathes.clear();
			if (bitmap == null || bitmap.getWidth() != renderWidth || bitmap.getHeight() != renderHeight) {
				bitmap = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888);
			}
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			// The box starts inverted, with 100000 meaning no minimum yet; if no point is seen,
			// left and top fall back to 0.
			float imageContentLeft = 100000, imageContentTop = 100000, imageContentRight = 0, imageContentBottom = 0;
			if (!mPathes.isEmpty()) {
				for (int i = 0; i < mPathes.size(); i++) {
					List<List<PointData>> path = mPathes.get(i);
					
					for (int j = 0; j < path.size(); j++) {
						List<PointData> datas = path.get(j);
						int size = datas.size();
						Path pa = new Path();
						PointData data = datas.get(0);
						if (imageContentLeft > data.lx) {
							imageContentLeft = data.lx;
						}
						
						if (imageContentRight < data.lx) {
							imageContentRight = data.lx;
						}
						
						if (imageContentTop > data.ly) {
							imageContentTop = data.ly;
						}
						
						if (imageContentBottom < data.ly) {
							imageContentBottom = data.ly;
						}
						// Each segment is one polyline drawn at the width of its first point; a
						// single-point segment produces only a moveTo.
						pa.moveTo(data.lx, data.ly);
						for (int l = 1; l < size; l ++) {
							data = datas.get(l);
							
							if (imageContentLeft > data.lx) {
								imageContentLeft = data.lx;
							}
							
							if (imageContentRight < data.lx) {
								imageContentRight = data.lx;
							}
							
							if (imageContentTop > data.ly) {
								imageContentTop = data.ly;
							}
							
							if (imageContentBottom < data.ly) {
								imageContentBottom = data.ly;
							}
							
							pa.lineTo(data.lx, data.ly);
						}
						Paint paint = new Paint(mPaint);
						// Halves the doubled width stored in pressure: a value of 8 becomes a
						// 4-pixel stroke.
						paint.setStrokeWidth(datas.get(0).pressure * 0.5f);
						canvas.drawPath(pa, paint);
					}
				}
			}
			mImageContentLeft = imageContentLeft >= 100000 ? 0 : (int)imageContentLeft;
			mImageContentTop = imageContentTop >= 100000 ? 0 : (int)imageContentTop;
			mImageContentRight = imageContentRight;
			mImageContentBottom = imageContentBottom;
		} else if (mLastPathes != null && !mLastPathes.isEmpty()) {
			if (bitmap == null || bitmap.getWidth() != renderWidth || bitmap.getHeight() != renderHeight) {
				// The strokes already drawn are copied into the bitmap of the new size.
				Bitmap old = bitmap;
				bitmap = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888);
				if (old != null) {
					new Canvas(bitmap).drawBitmap(old, 0, 0, null);
				}
			}
			
			// Extends the previous box. With no stroke drawn yet the box is unset, so the minimum
			// is measured from the new strokes only.
			float imageContentLeft = !mPathes.isEmpty() ? mImageContentLeft : 100000, 
				  imageContentTop = !mPathes.isEmpty() ? mImageContentTop : 100000, 
				  imageContentRight = mImageContentRight, 
				  imageContentBottom = mImageContentBottom;
			Canvas canvas = new Canvas(bitmap);
			for (int i = 0; i < mLastPathes.size(); i++) {
				List<List<PointData>> path = mLastPathes.get(i);
				
				for (int j = 0; j < path.size(); j++) {
					List<PointData> datas = path.get(j);
					int size = datas.size();
					Path pa = new Path();
					PointData data = datas.get(0);
					if (imageContentLeft > data.lx) {
						imageContentLeft = data.lx;
					}
					
					if (imageContentRight < data.lx) {
						imageContentRight = data.lx;
					}
					
					if (imageContentTop > data.ly) {
						imageContentTop = data.ly;
					}
					
					if (imageContentBottom < data.ly) {
						imageContentBottom = data.ly;
					}
					pa.moveTo(data.lx, data.ly);
					for (int l = 1; l < size; l ++) {
						data = datas.get(l);
						
						if (imageContentLeft > data.lx) {
							imageContentLeft = data.lx;
						}
						
						if (imageContentRight < data.lx) {
							imageContentRight = data.lx;
						}
						
						if (imageContentTop > data.ly) {
							imageContentTop = data.ly;
						}
						
						if (imageContentBottom < data.ly) {
							imageContentBottom = data.ly;
						}
						
						pa.lineTo(data.lx, data.ly);
					}
					Paint paint = new Paint(mPaint);
					paint.setStrokeWidth(datas.get(0).pressure * 0.5f);
					canvas.drawPath(pa, paint);
				}
			}
			mImageContentLeft = imageContentLeft >= 100000 ? 0 : (int)imageContentLeft;
			mImageContentTop = imageContentTop >= 100000 ? 0 : (int)imageContentTop;
			mImageContentRight = imageContentRight;
			mImageContentBottom = imageContentBottom;
			// Moved after drawing, so the next incremental commit does not draw these strokes
			// again.
			mPathes.addAll(mLastPathes);
			mLastPathes.clear();
		}
	}
	
	private EasyuiCanvasRecognition mRecognize;
	private String modelName;
	
	/**
	 * Creates the recognizer on the first enable. Later enables switch the model only when the
	 * name changes, and disabling releases it.
	 */
	public void setRecognitionEnabled(boolean enabled, String modelName) {
		if (enabled) {
			if (mRecognize == null) {
				initRecognition(modelName);
			} else {
				if (!this.modelName.equals(modelName)) {
					mRecognize.setModel(modelName);
					this.modelName = modelName;
				}
			}
		} else {
			if (mRecognize != null) {
				mRecognize.release();
				mRecognize = null;
			}
		}
	}
	
	/**
	 * Skipped when a recognizer already exists, so the model is set here only on creation.
	 */
	protected void initRecognition(String modelName) {
		if (mRecognize == null) {
			mRecognize = new EasyuiCanvasRecognition();
			mRecognize.initEngine(this);
			mRecognize.setModel(modelName);
			this.modelName = modelName;
		}
	}
	
	/**
	 * Does nothing unless recognition is enabled.
	 */
	public void recognize() {
		if (mRecognize != null) {
			mRecognize.recognize();
		}
	}
}
