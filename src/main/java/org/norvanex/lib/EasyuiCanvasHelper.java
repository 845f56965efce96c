/*
 * Bridges a native engine to Android drawing canvases: static entry points called from native code
 * pack each request into a Message for CanvasHandler, which runs it on the Looper of the thread
 * that built the helper. Canvas views live in a SparseArray keyed by the index createView hands
 * out, and all of them share one player that CREATE builds on demand and that shows the pen over
 * the layout. Results and events go back to native code only through runnables posted with
 * NorvanexEngine.runOnGLThread. The constructor must run before any static call, since those calls
 * use mCanvasHandler.
 */
package org.norvanex.lib;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class EasyuiCanvasHelper {
    public static final String TAG = "TestExo";
    private SparseArray<EasyuiCanvas> mCanvasViews = null;
    /**
     * Static so that native code can reach the helper and its handler without holding a reference;
     * each constructor call replaces both.
     */
    volatile static EasyuiCanvasHelper mCanvasHelper;
    private FrameLayout mLayout;
    private EasyuiCanvasPlayer mPlayer = null;
    private Drawable mPenSrc;
    static CanvasHandler mCanvasHandler;
    /**
     * Next canvas index; it starts at 0 and only grows, so an index is never handed out twice,
     * even after REMOVE.
     */
    private static int mIndexPool = 0;

    public static native int nativeOnEvent(int player, int eventId, int arg1, int arg2);

    public static native int nativeOnEvent(int player, int eventId, int arg1, int arg2, String obj);

    public static native int nativeOnCallback(int player, int eventId, int arg1, int arg2, int arg3, int arg4);

    public static native int nativeOnCallback(int player, int eventId, int arg1, int arg2, String obj);

    public static native int nativeOnPath(int player, int id, float x, float y, float pressure);

    public enum Event {
        ;
    }

    /**
     * Handler() with no Looper argument binds VideoHandler to the calling thread's Looper, so the
     * helper must be constructed on a thread that has one.
     */
    public EasyuiCanvasHelper(NorvanexActivity context, FrameLayout layout) {
        mLayout = layout;
        mCanvasHandler = new CanvasHandler(this);
        mCanvasViews = new SparseArray<EasyuiCanvas>();
        mCanvasHelper = this;
    }

    /**
     * Creates the shared player only once and attaches its surface to the layout; the pen drawable
     * is applied only here, so setPenSrc must come before the first CREATE for the pen to show.
     * After onActivityDestory clears mPlayer, the next CREATE builds a fresh player.
     */
    public void initPlayer() {
        if (mPlayer == null) {
            mPlayer = new EasyuiCanvasPlayer(mLayout.getContext(), 0);
            mPlayer.attachSurfaceView(mLayout);
            mPlayer.setPenSrc(mPenSrc);
        }
    }

    /**
     * Action codes carried in Message.what; several also serve as the eventId of callbacks to
     * native code, e.g. CLEAR and BACK confirm with their own code.
     */
    public class Func {
        public static final int CREATE = 1;
        public static final int REMOVE = 2;
        public static final int SET_VISIBLE = 13;
        public static final int SET_BOUND_RECT = 10;
        public static final int SET_CLIP_BOUND_RECT = 11;
        public static final int SET_ALL_BOUND_RECT = 12;
        public static final int SET_TRANSLATE = 21;
        public static final int SET_COLOR = 22;
        public static final int UPDATE_DRAWED_ID = 23;
        public static final int SET_INNER_CONTAINER_SIZE = 24;
        public static final int SET_MODE = 25;
        public static final int CLEAR = 26;
        public static final int BACK = 27;
        public static final int GET_BASE64_CONTENT = 28;
        public static final int GET_IMAGE_SIZE = 29;
        public static final int GET_IMAGE_CONTENT_RECT = 30;
        public static final int SET_LINE_WIDTH = 31;
        public static final int SET_FINGER_ENABLE = 32;
        public static final int SAVE_TO_FILE = 33;
        public static final int SET_DRAWABLE = 34;
        public static final int SET_RECOGNITION_ENABLED = 35;
        public static final int RECOGNIZE = 36;
        public static final int SET_PATH_IGNORE_DISTANCE = 37;
    }

    /**
     * The dispatch helpers defer each native call to the GL thread instead of calling native code
     * from the handler's thread; the runnable captures the arguments at the time of the call.
     */
    private void dispatchNativeEvent(int index, int eventId, int arg1, int arg2) {
        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnEvent(index, eventId, arg1, arg2);
            }
        });
    }

    private void dispatchNativeEvent(int index, int eventId, int arg1, int arg2, String obj) {
        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnEvent(index, eventId, arg1, arg2, obj);
            }
        });
    }

    private void dispatchNativeCallback(int index, int eventId, int arg1, int arg2, int arg3, int arg4) {
        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnCallback(index, eventId, arg1, arg2, arg3, arg4);
            }
        });
    }

    private void dispatchNativeCallback(int index, int eventId, int arg1, int arg2, String obj) {
        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnCallback(index, eventId, arg1, arg2, obj);
            }
        });
    }

    /**
     * Forwards raw tablet samples to every live canvas; with no canvases the samples are dropped.
     */
    public void onTabletDataReceived(int state, int x, int y, int orgWidth, int orgHeight, double pressure) {
        for (int i = 0; i < mCanvasViews.size(); i++) {
            mCanvasViews.valueAt(i).onTabletDraw(state, x, y, orgWidth, orgHeight, pressure);
        }
    }

    public void onTabletPenMove(int x, int y, int orgWidth, int orgHeight) {
        for (int i = 0; i < mCanvasViews.size(); i++) {
            mCanvasViews.valueAt(i).onTabletPenMove(x, y, orgWidth, orgHeight);
        }
        // A view is stored only after initPlayer has run, so a non-empty map means mPlayer is set;
        // without this check setPenVisible would reach a null player.
        if (mCanvasViews.size() > 0) {
            setPenVisible(true);
        }
    }

    public void setPenSrc(Drawable penSrc) {
        mPenSrc = penSrc;
    }

    /**
     * Needs the player, so it is valid only between the first CREATE and onActivityDestory.
     */
    public void setPenVisible(boolean visible) {
        mPlayer.setPenVisible(visible);
    }

    public void onActivityResume() {
        for (int i = 0; i < mCanvasViews.size(); i++) {
            mCanvasViews.valueAt(i).onActivityResume();
        }
        if (null != mPlayer) mPlayer.onActivityResume();
    }

    public void onActivityPause() {
        for (int i = 0; i < mCanvasViews.size(); i++) {
            mCanvasViews.valueAt(i).onActivityPause();
        }
        if (null != mPlayer) mPlayer.onActivityPause();
    }

    /**
     * Releases every view and the player, then drops them, so the next CREATE starts over and
     * rebuilds the player through initPlayer.
     */
    public void onActivityDestory() {
        int size = mCanvasViews.size();
        for (int i = 0; i < size; i++) {
            mCanvasViews.valueAt(i).release();
        }
        mCanvasViews.clear();
        if (null != mPlayer) mPlayer.release();
        mPlayer = null;
    }

    /**
     * Queues the action and returns 1 at once; the work runs later on the handler's thread, so the
     * return value says nothing about success, and results arrive only through native callbacks.
     */
    public static int callAction(int action, int arg1, int arg2) {
        Message msg = new Message();
        msg.what = action;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        mCanvasHandler.sendMessage(msg);
        return 1;
    }

    /**
     * obj carries arguments that don't fit in two ints, such as a Rect, Point, int array or
     * String, which the matching handler case casts back.
     */
    public static int callAction(int action, int arg1, int arg2, Object obj) {
        Message msg = new Message();
        msg.what = action;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        mCanvasHandler.sendMessage(msg);
        return 1;
    }

    /**
     * Returns the index before the view exists; later calls with it are queued behind CREATE on
     * the same handler, so they find the view once CREATE has run.
     */
    public static int createView() {
        int index = mIndexPool++;
        callAction(EasyuiCanvasHelper.Func.CREATE, index, 0);
        return index;
    }

    public static int removeView(int index) {
        return callAction(EasyuiCanvasHelper.Func.REMOVE, index, 0);
    }

    public static int setVisible(int index, boolean visible) {
        return callAction(EasyuiCanvasHelper.Func.SET_VISIBLE, index, visible ? 1 : 0);
    }

    /**
     * Rect is only a carrier here: right and bottom hold width and height, e.g. (10, 20, 300, 400)
     * reaches the view as x 10, y 20, width 300, height 400.
     */
    public static int setBoundRect(int index, int x, int y, int width, int height) {
        return callAction(EasyuiCanvasHelper.Func.SET_BOUND_RECT, index, 0, new Rect(x, y, width, height));
    }

    public static int setClipBoundRect(int index, int x, int y, int width, int height) {
        return callAction(EasyuiCanvasHelper.Func.SET_CLIP_BOUND_RECT, index, 0, new Rect(x, y, width, height));
    }

    /**
     * The eight coordinates travel as four x,y pairs in argument order and are unpacked in the
     * same order by the SET_ALL_BOUND_RECT case.
     */
    public static int setAllBoundRect(int index, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int[] allPos = {x1, y1, x2, y2, x3, y3, x4, y4};
        return callAction(EasyuiCanvasHelper.Func.SET_ALL_BOUND_RECT, index, 0, allPos);
    }

    public static int setTranslate(int index, int x, int y) {
        return callAction(EasyuiCanvasHelper.Func.SET_TRANSLATE, index, 0, new Point(x, y));
    }

    /**
     * Packs the channels into one ARGB int for arg2, e.g. r=255, g=0, b=0, a=255 gives 0xFFFF0000;
     * channel values are meant to be within 0..255.
     */
    public static int setColor(int index, int r, int g, int b, int a) {
        return callAction(EasyuiCanvasHelper.Func.SET_COLOR, index, Color.argb(a, r, g, b));
    }

    public static int updateDrawedId(int index, int drawableId) {
        return callAction(EasyuiCanvasHelper.Func.UPDATE_DRAWED_ID, index, drawableId);
    }

    public static int setMode(int index, int mode) {
        return callAction(EasyuiCanvasHelper.Func.SET_MODE, index, mode);
    }

    /**
     * The cast truncates toward zero, so a size of 99.9 by 50.5 is sent as 99 by 50.
     */
    public static int setInnerContainerSize(int index, float w, float h) {
        return callAction(EasyuiCanvasHelper.Func.SET_INNER_CONTAINER_SIZE, index, 0, new Point((int) w, (int) h));
    }

    public static int back(int index) {
        return callAction(EasyuiCanvasHelper.Func.BACK, index, 0);
    }

    public static int clear(int index) {
        return callAction(EasyuiCanvasHelper.Func.CLEAR, index, 0);
    }

    public static int getBase64Content(int index) {
        return callAction(EasyuiCanvasHelper.Func.GET_BASE64_CONTENT, index, 0);
    }

    public static int setFingerEnable(int index, boolean enable) {
        return callAction(EasyuiCanvasHelper.Func.SET_FINGER_ENABLE, index, enable ? 1 : 0);
    }

    public static int setDrawable(int index, boolean enable) {
        return callAction(EasyuiCanvasHelper.Func.SET_DRAWABLE, index, enable ? 1 : 0);
    }

    /**
     * Both values ride in a Point and are read back as x and y by the SET_LINE_WIDTH case.
     */
    public static int setLineWidth(int index, int w, int h) {
        return callAction(EasyuiCanvasHelper.Func.SET_LINE_WIDTH, index, 0, new Point(w, h));
    }

    /**
     * The filename travels in obj and drawedId in arg2; the handler reports the outcome afterwards
     * with a SAVE_TO_FILE callback.
     */
    public static int saveToFile(int index, String filename, int drawedId) {
        return callAction(EasyuiCanvasHelper.Func.SAVE_TO_FILE, index, drawedId, filename);
    }

    public static int setRecognitionEnabled(int index, int enable, String configString) {
        return callAction(EasyuiCanvasHelper.Func.SET_RECOGNITION_ENABLED, index, enable, configString);
    }

    public static int recognize(int index) {
        return callAction(EasyuiCanvasHelper.Func.RECOGNIZE, index, 0, 0);
    }

    public static int setPathIgnoreDistance(int index, int val) {
        return callAction(EasyuiCanvasHelper.Func.SET_PATH_IGNORE_DISTANCE, index, val, 0);
    }

    /**
     * Holds the helper weakly because the handler is reachable from a static field; once the
     * helper has been collected, queued messages are ignored.
     */
    static class CanvasHandler extends Handler {
        WeakReference<EasyuiCanvasHelper> mReference;

        CanvasHandler(EasyuiCanvasHelper canvasHelper) {
            mReference = new WeakReference<EasyuiCanvasHelper>(canvasHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            EasyuiCanvasHelper helper = mReference.get();
            if (null == helper) return;

            // arg1 holds the canvas index for every action code.
            int canvasIndex = msg.arg1;

            // CREATE is handled before the lookup below because its view does not exist yet;
            // initPlayer runs first so the new view has a player to attach to.
            if (msg.what == EasyuiCanvasHelper.Func.CREATE) {
                helper.initPlayer();
                EasyuiCanvas view = new EasyuiCanvas(helper.mLayout.getContext(), canvasIndex);
                view.addEventListener(new EasyuiCanvas.Listener() {
                    @Override
                    public void onEvent(int eventId, int arg1, int arg2) {

                    }

                    // A recognition result goes back under Func.RECOGNIZE with arg1, arg2 and the
                    // text in obj.
                    @Override
                    public void onEvent(int eventId, int arg1, int arg2, String obj) {
                        // only recognition results are forwarded to native code
                        if (eventId == EasyuiCanvas.EVENT_RECOGNITION) {
                            NorvanexEngine.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    EasyuiCanvasHelper.nativeOnCallback(canvasIndex, EasyuiCanvasHelper.Func.RECOGNIZE, arg1, arg2, obj);
                                }
                            });
                        }
                    }

                    // Every path point is sent to native code.
                    @Override
                    public void onPath(EasyuiCanvas.PointData data) {
                        NorvanexEngine.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                EasyuiCanvasHelper.nativeOnPath(canvasIndex, data.id, data.x, data.y, data.pressure);
                            }
                        });
                    }
                });
                // The view is stored under the index createView returned, then attached to the
                // shared player.
                helper.mCanvasViews.put(canvasIndex, view);
                view.attachPlayer(helper.mPlayer);

                return;
            }

            // Any other action for an index that was never created or has been removed is dropped
            // without a callback.
            EasyuiCanvas view = helper.mCanvasViews.get(canvasIndex);
            if (null == view) return;
            switch (msg.what) {
                // After removal, later actions on this index stop at the null check above.
                case EasyuiCanvasHelper.Func.REMOVE:
                    view.release();
                    helper.mCanvasViews.remove(canvasIndex);

                    break;
                case EasyuiCanvasHelper.Func.SET_BOUND_RECT:
                    Rect rect = (Rect) msg.obj;
                    view.setBoundRect(rect.left, rect.top, rect.right, rect.bottom);
                    break;
                case EasyuiCanvasHelper.Func.SET_CLIP_BOUND_RECT:
                    Rect clipRect = (Rect) msg.obj;
                    view.setClipBoundRect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
                    break;
                case EasyuiCanvasHelper.Func.SET_ALL_BOUND_RECT:
                    int[] allPos = (int[]) msg.obj;
                    view.setAllBoundRect(allPos[0], allPos[1], allPos[2], allPos[3], allPos[4], allPos[5], allPos[6], allPos[7]);
                    break;
                case EasyuiCanvasHelper.Func.SET_TRANSLATE:
                    Point translate = (Point) msg.obj;
                    view.setTranslate(translate.x, translate.y);
                    break;
                case EasyuiCanvasHelper.Func.UPDATE_DRAWED_ID:
                    view.updateDrawedId(msg.arg2);
                    break;
                case EasyuiCanvasHelper.Func.SET_INNER_CONTAINER_SIZE:
                    Point innerSize = (Point) msg.obj;
                    view.setInnerContainerSize(innerSize.x, innerSize.y);
                    break;
                case EasyuiCanvasHelper.Func.SET_MODE:
                    view.setMode(msg.arg2);
                    break;
                // Booleans arrive as 1 or 0 in arg2, and any positive value counts as true.
                case EasyuiCanvasHelper.Func.SET_VISIBLE:
                    view.setVisible(msg.arg2 > 0);
                    break;
                case EasyuiCanvasHelper.Func.SET_COLOR:
                    view.setColor(msg.arg2);
                    break;
                // CLEAR and BACK confirm completion with a callback carrying their own code and an
                // empty string.
                case EasyuiCanvasHelper.Func.CLEAR:
                    view.clear();
                    helper.dispatchNativeCallback(canvasIndex, EasyuiCanvasHelper.Func.CLEAR, 0, 0, "");
                    break;
                case EasyuiCanvasHelper.Func.BACK:
                    view.back();
                    helper.dispatchNativeCallback(canvasIndex, EasyuiCanvasHelper.Func.BACK, 0, 0, "");
                    break;
                // Three callbacks are dispatched in order: the image size, then the content rect
                // as left, top, right, bottom, then the Base64 text, so native code receives the
                // geometry before the content.
                case EasyuiCanvasHelper.Func.GET_BASE64_CONTENT:
                    helper.dispatchNativeCallback(canvasIndex, EasyuiCanvasHelper.Func.GET_IMAGE_SIZE, view.getImageWidth(), view.getImageHeight(), 0, 0);
                    helper.dispatchNativeCallback(canvasIndex, EasyuiCanvasHelper.Func.GET_IMAGE_CONTENT_RECT, view.getImageContentLeft(), view.getImageContentTop(), view.getImageContentRight(), view.getImageContentBottom());
                    helper.dispatchNativeCallback(canvasIndex, EasyuiCanvasHelper.Func.GET_BASE64_CONTENT, 0, 0, view.getBase64Content());
                    break;
                case EasyuiCanvasHelper.Func.SET_LINE_WIDTH:
                    Point linePoint = (Point) msg.obj;
                    view.setLineWidth(linePoint.x, linePoint.y);
                    break;
                case EasyuiCanvasHelper.Func.SET_FINGER_ENABLE:
                    view.setFingerEnable(msg.arg2 > 0);
                    break;
                // Reports size and rect as GET_BASE64_CONTENT does, then the result: arg1 is 1
                // with the filename on success, or 0 with a null string on failure.
                case EasyuiCanvasHelper.Func.SAVE_TO_FILE:
                    boolean bOk = view.saveToFile((String) msg.obj, msg.arg2);
                    helper.dispatchNativeCallback(canvasIndex, EasyuiCanvasHelper.Func.GET_IMAGE_SIZE, view.getImageWidth(), view.getImageHeight(), 0, 0);
                    helper.dispatchNativeCallback(canvasIndex, EasyuiCanvasHelper.Func.GET_IMAGE_CONTENT_RECT, view.getImageContentLeft(), view.getImageContentTop(), view.getImageContentRight(), view.getImageContentBottom());
                    helper.dispatchNativeCallback(canvasIndex, EasyuiCanvasHelper.Func.SAVE_TO_FILE, bOk ? 1 : 0, 0, bOk ? (String) msg.obj : null);
                    break;
                case EasyuiCanvasHelper.Func.SET_DRAWABLE:
                    view.setDrawable(msg.arg2 > 0);
                    break;
                case EasyuiCanvasHelper.Func.SET_RECOGNITION_ENABLED:
                    view.setRecognitionEnabled(msg.arg2 > 0, (String) msg.obj);
                    break;
                case EasyuiCanvasHelper.Func.RECOGNIZE:
                    view.recognize();
                    break;
                case EasyuiCanvasHelper.Func.SET_PATH_IGNORE_DISTANCE:
                    view.setPathIgnoreDistance(msg.arg2);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

}
