/*
 * Base activity of the engine: starts NorvanexEngine, makes the FrameLayout content view and
 * builds the video and canvas helpers on the main thread, whose looper their handlers use.
 */
package org.norvanex.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import org.norvanex.R;

public class NorvanexActivity extends Activity {
    protected FrameLayout mFrameLayout;
    protected EasyuiExoPlayerHelper mVideoHelper;
    protected EasyuiCanvasHelper mCanvasHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NorvanexEngine.init(this);
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout);
        mVideoHelper = new EasyuiExoPlayerHelper(this, mFrameLayout);
        mCanvasHelper = new EasyuiCanvasHelper(this, mFrameLayout);
        mCanvasHelper.setPenSrc(getResources().getDrawable(R.drawable.pen, getTheme()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoHelper.onActivityResume();
        mCanvasHelper.onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoHelper.onActivityPause();
        mCanvasHelper.onActivityPause();
    }

    @Override
    protected void onDestroy() {
        mVideoHelper.onActivityDestory();
        mCanvasHelper.onActivityDestory();
        super.onDestroy();
    }
}
