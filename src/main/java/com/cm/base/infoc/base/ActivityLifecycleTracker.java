/*
 * Keeps a shared session on the AppSession singleton up to date as activities resume and pause. On
 * resume it records the resume time and issues a new session id when the app was away for more
 * than 30 seconds. On pause it records the pause time and, when reporting is enabled, sends a
 * record with both times and the activity name. It then posts a task that flushes cached data. The
 * other lifecycle callbacks do nothing.
 */
package com.cm.base.infoc.base;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;

import com.cm.base.infoc.InfocConfig;
import com.cm.base.infoc.model.InfocRecord;
import com.cm.base.infoc.util.Logger;
import com.cm.base.infoc.util.SessionIdUtil;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private long lastPausedAt;


    @Override
    public final void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityStarted(final Activity activity) {

    }

    @Override
    public final void onActivityResumed(final Activity activity) {
        Logger.log(" onActivityResumed name:" + activity.getLocalClassName());
        final AppSession appSession = AppSession.getInstance();
        Logger.log("======== onResume name:" + activity.getLocalClassName());
        appSession.resumeTime = System.currentTimeMillis();
        // The gap is measured from the last pause of any activity. For example, a pause at 100000
        // ms and a resume at 131000 ms gives 31000, which starts a new session; a gap of exactly
        // 30000 keeps the current id.
        if (appSession.resumeTime - appSession.pauseTime > 30 * 1000) {
            // 两次相差超过30s，是一次新的session
            appSession.sessionId = SessionIdUtil.newSessionId();
            Logger.log("setSessionid:" + appSession.sessionId);
        }

    }

    @Override
    public final void onActivityPaused(final Activity activity) {
        Logger.log(" onActivityPaused name:" + activity.getLocalClassName());
        lastPausedAt = System.currentTimeMillis();
        final AppSession appSession = AppSession.getInstance();
        final String name = activity.getLocalClassName();
        Logger.log("======== onPause name:" + name);
        // The pause time must be set before the record is built so that the record carries this
        // pause and not the previous one, and the next resume compares against it.
        appSession.pauseTime = System.currentTimeMillis();

        if (InfocConfig.isEnabled()) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("resume_time", appSession.resumeTime);
            contentValues.put("pause_time", appSession.pauseTime);
            contentValues.put("activity_name", name);
            final InfocRecord infocRecord = new InfocRecord();
            infocRecord.type = 7;
            infocRecord.values = contentValues;
            infocRecord.region = "86";
            // The record pairs the latest resume time with this pause, which gives the time spent
            // in this activity.
            appSession.send(infocRecord);
        }

        Logger.log("onPause 事件尝试检查缓存数据:" + name);
        // The flush task is posted even when reporting is disabled, so cached data is still
        // checked on every pause.
        appSession.postTask(new AppSession.PauseFlushTask(appSession));
    }


    @Override
    public final void onActivityStopped(final Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(final Activity activity, final Bundle outState) {
    }

    @Override
    public final void onActivityDestroyed(final Activity activity) {
    }
}
