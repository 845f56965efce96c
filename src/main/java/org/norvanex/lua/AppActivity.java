/*
 * The program's start and launcher activity; it gives PlatformHelper the running activity and
 * tells it of the lifecycle.
 */
package org.norvanex.lua;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.norvanex.lib.NorvanexActivity;

public class AppActivity extends NorvanexActivity {
    /**
     * Set in onCreate only. All three getters return this same instance, and they give null before
     * the first onCreate.
     */
    private static AppActivity sActivity;

    public static Activity getActivity() {
        return sActivity;
    }

    public static Context getContext() {
        return sActivity;
    }

    public static Activity getCurrentActivity() {
        return sActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned after super.onCreate, so NorvanexActivity has already started the engine and
        // built the helpers before PlatformHelper.init runs.
        sActivity = this;
        PlatformHelper.init();
    }

    @Override
    protected void onResume() {
        // Calling super first resumes the video and canvas helpers before PlatformHelper is told.
        super.onResume();
        PlatformHelper.setOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PlatformHelper.setOnPause();
    }
}
