package org.norvanex.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.*;

public class CanvasTest extends EngineHarness {
    static final String CANVAS = "canvas";

    static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Single-pointer event with metaState 0; it is recycled after dispatch because obtain
        // takes it from a pool.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    SurfaceView surface() {
        // Returns the first SurfaceView child; throwing AssertionError makes a missing view fail
        // the test.
        for (int i = 0; i < activity.mFrameLayout.getChildCount(); i++) {
            if (activity.mFrameLayout.getChildAt(i) instanceof SurfaceView) {
                return (SurfaceView) activity.mFrameLayout.getChildAt(i);
            }
        }
        throw new AssertionError("no canvas surface");
    }

    /** Draws after the queued calls have run. */
    void stroke(float... xy) {
        // Settling first applies queued calls such as setBoundRect and setColor before the
        // touches; settling after delivers the path callbacks. For stroke(20, 20, 70, 50, 130, 70)
        // this sends DOWN at 20,20, MOVE at 70,50, MOVE at 130,70, then UP repeating 130,70. At
        // least one x,y pair is required.
        settle();
        SurfaceView surface = surface();
        touch(surface, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(surface, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        touch(surface, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        settle();
    }

    int newCanvas(int left, int top) {
        int canvas = EasyuiCanvasHelper.createView();
        // Every canvas in these tests is 200 by 100 at the given corner.
        EasyuiCanvasHelper.setBoundRect(canvas, left, top, 200, 100);
        settle();
        return canvas;
    }

    /** The image that getBase64Content sends to the engine, once the 50 ms redraw poll has run. */
    Bitmap content(int canvas) {
        for (int i = 0; i < 6; i++) {
            settle();
        }
        org.norvanex.stubs.EngineStandIn.clear();
        EasyuiCanvasHelper.getBase64Content(canvas);
        // a[1] holds the function id and a[4] the base64 PNG text.
        String base64 = (String) await(CANVAS, "nativeOnCallback", a -> a[1].equals(EasyuiCanvasHelper.Func.GET_BASE64_CONTENT))[4];
        byte[] png = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void touchStrokeIsDrawnSentAndSaved() throws Exception {
        int canvas = newCanvas(10, 10);
        EasyuiCanvasHelper.setColor(canvas, 255, 0, 0, 255);
        EasyuiCanvasHelper.setLineWidth(canvas, 4, 8);
        stroke(20, 20, 70, 50, 130, 70);
        // began[2] and began[3] carry the touch as dispatched, 20,20, even though the view starts
        // at 10,10.
        Object[] began = await(CANVAS, "nativeOnPath", a -> a[1].equals(EasyuiCanvas.PointData.PATH_BEGAN));
        assertEquals(20f, began[2]);
        assertEquals(20f, began[3]);
        await(CANVAS, "nativeOnPath", a -> a[1].equals(EasyuiCanvas.PointData.PATH_END));

        Bitmap image = content(canvas);
        assertEquals(200, image.getWidth());
        // Image pixel 60,40 is the touch point 70,50 less the view origin 10,10. Pixel 150,90 is
        // surface 160,100, beyond every stroke, so it stays transparent.
        assertEquals(0xffff0000, image.getPixel(60, 40));
        assertEquals(0, image.getPixel(150, 90));
        Object[] rect = await(CANVAS, "nativeOnCallback", a -> a[1].equals(EasyuiCanvasHelper.Func.GET_IMAGE_CONTENT_RECT));
        // the strokes' view offsets 10..120 by 10..60, padded by 0.6 of the 8 px maximum width
        assertArrayEquals(new Object[] {5, 5, 125, 65}, java.util.Arrays.copyOfRange(rect, 2, 6));

        File file = new File(activity.getFilesDir(), "stroke.png");
        EasyuiCanvasHelper.saveToFile(canvas, file.getPath(), 100);
        Object[] saved = await(CANVAS, "nativeOnCallback", a -> a[1].equals(EasyuiCanvasHelper.Func.SAVE_TO_FILE));
        // saved[2] is 1 on success and saved[4] echoes the path; the empty-canvas test shows 0 and
        // null.
        assertEquals(1, saved[2]);
        assertEquals(file.getPath(), saved[4]);
        assertEquals(0xffff0000, BitmapFactory.decodeFile(file.getPath()).getPixel(60, 40));

        // the view grows after the first commit, then moves down: the image grows and keeps all
        EasyuiCanvasHelper.setBoundRect(canvas, 10, 10, 300, 100);
        // Surface 200..290 maps to image columns 190..280 on row 10, so 250,10 lies on this
        // stroke.
        stroke(200, 20, 290, 20);
        // Moves the view down 200, so the next stroke at surface y 290 becomes image row 80; 30,80
        // is surface 40,290.
        EasyuiCanvasHelper.setTranslate(canvas, 10, 210);
        stroke(20, 290, 60, 290);
        image = content(canvas);
        assertEquals(300, image.getWidth());
        // The first stroke is still there after both the growth and the move.
        assertEquals(0xffff0000, image.getPixel(60, 40));
        assertEquals(0xffff0000, image.getPixel(250, 10));
        assertEquals(0xffff0000, image.getPixel(30, 80));
    }

    @Test
    public void strokeFollowsItsOwnPointerAmongOthers() {
        int canvas = newCanvas(0, 0);
        settle();
        long t = SystemClock.uptimeMillis();
        // DOWN with one pointer whose id is 1, at 20,20.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        props[0].id = 1;
        coords[0].x = 20;
        coords[0].y = 20;
        surface().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // another finger, id 0, comes first in the move
        props[1].id = 1;
        // props[1] is a fresh object with id 1, so the tracked finger now sits in the second slot
        // at 120,20.
        coords[1].x = 120;
        coords[1].y = 20;
        // A fresh object has the default id 0, standing at 150,90 in slot 0.
        props[0] = new MotionEvent.PointerProperties();
        coords[0] = new MotionEvent.PointerCoords();
        coords[0].x = 150;
        coords[0].y = 90;
        surface().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        surface().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        Bitmap image = content(canvas);
        // 70,20 lies on the id 1 path from 20,20 to 120,20. 85,55 is the midpoint toward the
        // slot-0 pointer, so it would be inked only if the stroke followed the wrong pointer.
        assertNotEquals(0, image.getPixel(70, 20));
        assertEquals(0, image.getPixel(85, 55));
    }

    @Test
    public void tabletStrokeIsScaledIntoTheView() {
        int canvas = newCanvas(100, 50);
        // Device point 512,256 out of 1024 by 512 is the middle of the range, so the pen's
        // leftMargin is 100 + 0.5 × 200 = 200. The pen image is the layout's last child.
        activity.mCanvasHelper.onTabletPenMove(512, 256, 1024, 512);
        ImageView pen = (ImageView) activity.mFrameLayout.getChildAt(activity.mFrameLayout.getChildCount() - 1);
        assertEquals(View.VISIBLE, pen.getVisibility());
        assertEquals(200, ((android.widget.FrameLayout.LayoutParams) pen.getLayoutParams()).leftMargin);

        // Device 0,0 maps to the view corner, surface 100,50, as began shows; device 512,256 maps
        // to surface 200,100. The image midpoint 50,25 therefore lies on the stroke.
        activity.mCanvasHelper.onTabletDataReceived(1, 0, 0, 1024, 512, 0.5);
        activity.mCanvasHelper.onTabletDataReceived(2, 512, 256, 1024, 512, 0.5);
        activity.mCanvasHelper.onTabletDataReceived(4, 512, 256, 1024, 512, 0.5);
        Object[] began = await(CANVAS, "nativeOnPath", a -> a[1].equals(EasyuiCanvas.PointData.PATH_BEGAN));
        assertEquals(100f, began[2]);
        assertEquals(50f, began[3]);
        assertEquals(8f, began[4]);
        assertNotEquals(0, content(canvas).getPixel(50, 25));

        // a second, locked canvas refuses the stroke but must not take its moves and end
        int locked = newCanvas(400, 50);
        EasyuiCanvasHelper.setDrawable(locked, false);
        settle();
        // Device y 460 of 512 is about row 90 of the first canvas, and x 0..1000 covers columns
        // 0..195. Pixel 100,90 is inked only if this stroke reached the first canvas.
        activity.mCanvasHelper.onTabletDataReceived(1, 0, 460, 1024, 512, 0.5);
        activity.mCanvasHelper.onTabletDataReceived(2, 1000, 460, 1024, 512, 0.5);
        activity.mCanvasHelper.onTabletDataReceived(4, 1000, 460, 1024, 512, 0.5);
        assertNotEquals(0, content(canvas).getPixel(100, 90));

        // a clip moves the visible area off the view origin: the device range covers the clip
        EasyuiCanvasHelper.removeView(locked);
        // The clip covers the right half of the view, surface 200..300, so device x 0 now maps to
        // 200; the pen margin checks this.
        EasyuiCanvasHelper.setClipBoundRect(canvas, 200, 50, 100, 100);
        settle();
        activity.mCanvasHelper.onTabletPenMove(0, 256, 1024, 512);
        assertEquals(200, ((android.widget.FrameLayout.LayoutParams) pen.getLayoutParams()).leftMargin);
        // Device x 0..1024 spans the clip, which is image columns 100..200 on row 0. Column 150 is
        // inked and column 50, outside the clip, is not.
        activity.mCanvasHelper.onTabletDataReceived(1, 0, 0, 1024, 512, 0.5);
        activity.mCanvasHelper.onTabletDataReceived(2, 1024, 0, 1024, 512, 0.5);
        activity.mCanvasHelper.onTabletDataReceived(4, 1024, 0, 1024, 512, 0.5);
        Bitmap image = content(canvas);
        assertNotEquals(0, image.getPixel(150, 1));
        assertEquals(0, image.getPixel(50, 1));
    }

    @Test
    public void backRemovesTheLastStrokeAndClearRemovesAll() {
        int canvas = newCanvas(0, 0);
        // Two strokes, on rows 10 and 80.
        stroke(10, 10, 60, 10);
        stroke(10, 80, 60, 80);
        EasyuiCanvasHelper.back(canvas);
        // Waiting for the BACK reply makes sure the undo has run before the content is read.
        await(CANVAS, "nativeOnCallback", a -> a[1].equals(EasyuiCanvasHelper.Func.BACK));
        Bitmap image = content(canvas);
        assertNotEquals(0, image.getPixel(30, 10));
        assertEquals(0, image.getPixel(30, 80));

        EasyuiCanvasHelper.clear(canvas);
        await(CANVAS, "nativeOnCallback", a -> a[1].equals(EasyuiCanvasHelper.Func.CLEAR));
        assertEquals(0, content(canvas).getPixel(30, 10));
    }

    @Test
    public void inputOutsideTheClipHiddenOrDisabledDrawsNothing() {
        int canvas = newCanvas(0, 0);
        // The clip covers surface columns 100..200, and every touch below falls at 20..60.
        EasyuiCanvasHelper.setClipBoundRect(canvas, 100, 0, 100, 100);
        stroke(20, 20, 60, 40);
        // Restores the full 200 by 100 bounds, so the next attempts fail for the flag under test
        // only.
        EasyuiCanvasHelper.setAllBoundRect(canvas, 0, 0, 200, 100, 0, 0, 0, 0);
        EasyuiCanvasHelper.setDrawable(canvas, false);
        stroke(20, 20, 60, 40);
        EasyuiCanvasHelper.setDrawable(canvas, true);
        EasyuiCanvasHelper.setVisible(canvas, false);
        stroke(20, 20, 60, 40);
        EasyuiCanvasHelper.setVisible(canvas, true);
        EasyuiCanvasHelper.setFingerEnable(canvas, false);
        settle();
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        // A finger tool with toolMajor set, refused after setFingerEnable false.
        props[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = 20;
        coords[0].y = 20;
        coords[0].toolMajor = 10;
        surface().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        settle();
        // None of the four attempts produced a path.
        assertTrue(calls(CANVAS, "nativeOnPath").isEmpty());
        assertEquals("", awaitEmptyContent(canvas));
    }

    /** A pixel of the shared surface, as the renderer stand-in last committed it. */
    int surfacePixel(int x, int y) {
        // Reads private fields by name, so renaming mPlayer, mFrontBufferedRenderer or the
        // shadow's multi makes the lookup fail.
        Object player = org.robolectric.util.ReflectionHelpers.getField(activity.mCanvasHelper, "mPlayer");
        Object renderer = org.robolectric.util.ReflectionHelpers.getField(player, "mFrontBufferedRenderer");
        Bitmap surface = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(renderer), "multi");
        return surface.getPixel(x, y);
    }

    String awaitEmptyContent(int canvas) {
        EasyuiCanvasHelper.getBase64Content(canvas);
        return (String) await(CANVAS, "nativeOnCallback", a -> a[1].equals(EasyuiCanvasHelper.Func.GET_BASE64_CONTENT))[4];
    }

    @Test
    public void shortTapWithinIgnoreDistanceIsAClick() {
        int canvas = newCanvas(0, 0);
        // The move from 20,20 to 23,24 is 5 px (a 3-4-5 triangle), inside 10, so it is reported as
        // a click at the last point and nothing is drawn.
        EasyuiCanvasHelper.setPathIgnoreDistance(canvas, 10);
        stroke(20, 20, 23, 24);
        Object[] click = await(CANVAS, "nativeOnPath", a -> a[1].equals(EasyuiCanvas.PointData.PATH_CLICK));
        assertEquals(23f, click[2]);
        assertEquals(0, content(canvas).getPixel(22, 22));
    }

    @Test
    public void emptyOrRemovedCanvasSavesNothing() {
        int canvas = newCanvas(0, 0);
        assertEquals("", awaitEmptyContent(canvas));
        EasyuiCanvasHelper.saveToFile(canvas, new File(activity.getFilesDir(), "none.png").getPath(), 100);
        Object[] saved = await(CANVAS, "nativeOnCallback", a -> a[1].equals(EasyuiCanvasHelper.Func.SAVE_TO_FILE));
        assertEquals(0, saved[2]);
        assertNull(saved[4]);

        // A second canvas at 0,200. surfacePixel reads the single surface that both canvases
        // share, in surface coordinates.
        int other = newCanvas(0, 200);
        stroke(20, 20, 60, 40);
        assertNotEquals(0, surfacePixel(40, 30));
        EasyuiCanvasHelper.removeView(canvas);
        stroke(20, 220, 60, 240);
        // The next commit after removal no longer shows the removed canvas's ink.
        assertEquals(0, surfacePixel(40, 30));
        assertNotEquals(0, surfacePixel(40, 230));
        org.norvanex.stubs.EngineStandIn.clear();
        // A removed canvas id answers nothing.
        EasyuiCanvasHelper.clear(canvas);
        settle();
        settle();
        assertTrue(calls(CANVAS, "nativeOnCallback").isEmpty());

        // the redraw poll ends with the screen
        Object player = org.robolectric.util.ReflectionHelpers.getField(activity.mCanvasHelper, "mPlayer");
        // The redraw poll is mPlayer's handler reposting mStatusChecker. It stays queued while the
        // activity lives and is gone after destroy.
        android.os.Handler poll = org.robolectric.util.ReflectionHelpers.getField(player, "mHandler");
        Runnable check = org.robolectric.util.ReflectionHelpers.getField(player, "mStatusChecker");
        assertTrue(poll.hasCallbacks(check));
        controller.pause().stop().destroy();
        assertFalse(poll.hasCallbacks(check));
    }

    // recognition, through the ML Kit stand-in

    String recognized(int canvas) {
        EasyuiCanvasHelper.recognize(canvas);
        // result[2] is 1 and result[4] the text, for every reply this helper accepts.
        Object[] result = await(CANVAS, "nativeOnCallback", a -> a[1].equals(EasyuiCanvasHelper.Func.RECOGNIZE));
        assertEquals(1, result[2]);
        return (String) result[4];
    }

    @Test
    public void twoStrokesAreRecognizedFromTheirInk() {
        // Resetting the static flag makes recognition setup run again in this test.
        EasyuiCanvasRecognition.sInited = false;
        int canvas = newCanvas(0, 0);
        EasyuiCanvasHelper.setRecognitionEnabled(canvas, 1, "en-US");
        stroke(20, 20, 60, 40, 100, 40);
        stroke(20, 80, 60, 80);
        // 5 matches the distinct positions given to stroke(): three in the first stroke and two in
        // the second.
        assertEquals("strokes:2,points:5", recognized(canvas));
        assertTrue(new File(activity.getFilesDir(), "mlkit_digital_ink_recognition/zh-Hani").isDirectory());
    }

    @Test
    public void clearedDisabledOrMissingModelsRecognizeNothing() {
        EasyuiCanvasRecognition.sInited = false;
        int canvas = newCanvas(0, 0);
        EasyuiCanvasHelper.setRecognitionEnabled(canvas, 1, "en-US");
        stroke(20, 20, 60, 40);
        EasyuiCanvasHelper.clear(canvas);
        // After clear, recognition still answers, with 1 and empty text.
        assertEquals("", recognized(canvas));

        org.norvanex.stubs.EngineStandIn.clear();
        // The de-DE request and the request made after disabling both must stay silent; five
        // settles give them time to answer before the check.
        EasyuiCanvasHelper.setRecognitionEnabled(canvas, 1, "de-DE");
        stroke(20, 20, 60, 40);
        EasyuiCanvasHelper.recognize(canvas);
        EasyuiCanvasHelper.setRecognitionEnabled(canvas, 0, "");
        EasyuiCanvasHelper.recognize(canvas);
        for (int i = 0; i < 5; i++) {
            settle();
        }
        assertTrue(calls(CANVAS, "nativeOnCallback").isEmpty());
    }
}
