/*
 * Stand-in for the GPU path of androidx.graphics' CanvasFrontBufferedRenderer, which needs a real
 * surface and hardware buffers that the Robolectric host does not have. As a Robolectric shadow it
 * draws each front-buffered frame and each commit at once, on the caller's thread, into bitmaps the
 * size of the surface, handing the callback the data queued since the last commit, as the real
 * renderer does.
 */
package org.norvanex.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.graphics.lowlatency.CanvasFrontBufferedRenderer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CanvasFrontBufferedRenderer.class)
public class FrontBufferedRendererStandIn<T> {
    private CanvasFrontBufferedRenderer.Callback<T> callback;
    private final List<T> pending = new ArrayList<>();
    private Bitmap front;
    private Bitmap multi;
    private boolean released;

    @Implementation
    protected void __constructor__(SurfaceView surfaceView, CanvasFrontBufferedRenderer.Callback<T> callback) {
        __constructor__(surfaceView, callback, 0);
    }

    @Implementation
    protected void __constructor__(SurfaceView surfaceView, CanvasFrontBufferedRenderer.Callback<T> callback, int bufferFormat) {
        this.callback = callback;
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        int width = params != null && params.width > 0 ? params.width : 1;
        int height = params != null && params.height > 0 ? params.height : 1;
        front = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        multi = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Implementation
    protected boolean isValid() {
        return !released;
    }

    @Implementation
    protected void renderFrontBufferedLayer(T param) {
        if (released) {
            return;
        }
        pending.add(param);
        callback.onDrawFrontBufferedLayer(new Canvas(front), front.getWidth(), front.getHeight(), param);
    }

    @Implementation
    protected void commit() {
        if (released) {
            return;
        }
        List<T> params = new ArrayList<>(pending);
        pending.clear();
        front.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(multi);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        callback.onDrawMultiBufferedLayer(canvas, multi.getWidth(), multi.getHeight(), params);
    }

    @Implementation
    protected void release(boolean cancelPending) {
        released = true;
        pending.clear();
    }
}
