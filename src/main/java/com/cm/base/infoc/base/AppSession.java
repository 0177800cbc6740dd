/*
 * Turns records into form-encoded bodies, queues them, and posts each body to the configured
 * server from the queue's consumer thread. Bodies that fail to post wait in unsent until a
 * PauseFlushTask queues them again. postTask runs tasks one at a time on one background thread.
 */
package com.cm.base.infoc.base;

import android.net.Uri;

import com.cm.base.infoc.InfocConfig;
import com.cm.base.infoc.model.InfocRecord;
import com.cm.base.infoc.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AppSession {
    private static final AppSession INSTANCE = new AppSession();

    /**
     * Not written by this class; send reads only sessionId, as it stands at the time of the call.
     */
    long resumeTime;
    long pauseTime;
    String sessionId;

    // Failed reports, sent again by PauseFlushTask.
    final List<String> unsent = new ArrayList<>();
    final ConsumerQueue<String> queue;
    private final ExecutorService tasks = Executors.newSingleThreadExecutor();

    private AppSession() {
        final ConsumerQueue.Builder<String> builder = new ConsumerQueue.Builder<>();
        builder.listener = this::post;
        queue = builder.build();
    }

    static AppSession getInstance() {
        return INSTANCE;
    }

    /**
     * Example: type 7 and region "86" give "type=7&region=86&session_id=<id>", followed by one
     * URL-encoded key=value pair for each entry in values.
     */
    void send(final InfocRecord record) {
        final Uri.Builder body = new Uri.Builder()
                .appendQueryParameter("type", String.valueOf(record.type))
                .appendQueryParameter("region", record.region)
                .appendQueryParameter("session_id", sessionId);
        for (final String key : record.values.keySet()) {
            body.appendQueryParameter(key, record.values.getAsString(key));
        }
        queue.enqueue(body.build().getEncodedQuery());
    }

    void postTask(final Runnable task) {
        tasks.execute(task);
    }

    /**
     * A body is kept in unsent when the server answers anything but 200 or the connection throws;
     * only the exception case is logged.
     */
    private void post(final String body) {
        try {
            final HttpURLConnection connection =
                    (HttpURLConnection) new URL(InfocConfig.getServerUrl()).openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes());
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return;
            }
        } catch (final IOException e) {
            Logger.log("report not sent: " + e);
        }
        // Locked because post runs on the queue's consumer thread while PauseFlushTask may run on
        // another thread.
        synchronized (unsent) {
            unsent.add(body);
        }
    }

    static final class PauseFlushTask implements Runnable {
        private final AppSession appSession;

        PauseFlushTask(final AppSession appSession) {
            this.appSession = appSession;
        }

        @Override
        public void run() {
            synchronized (appSession.unsent) {
                for (final String body : appSession.unsent) {
                    appSession.queue.enqueue(body);
                }
                // Clearing inside the same lock keeps a body that post adds meanwhile from being
                // dropped without a second try.
                appSession.unsent.clear();
            }
        }
    }
}
