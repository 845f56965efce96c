/*
 * The engine's Java side: holds the running activity and the engine's own thread, a looper
 * thread on which the native engine and its callbacks live; runOnGLThread queues work there.
 */
package org.norvanex.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

public class NorvanexEngine {
    private static Activity sActivity;
    private static Handler sGLHandler;

    public static synchronized void init(Activity activity) {
        sActivity = activity;
        if (sGLHandler == null || !sGLHandler.getLooper().getThread().isAlive()) {
            HandlerThread thread = new HandlerThread("GLThread");
            thread.start();
            sGLHandler = new Handler(thread.getLooper());
        }
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void runOnGLThread(Runnable runnable) {
        sGLHandler.post(runnable);
    }
}
