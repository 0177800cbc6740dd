/*
 * Robolectric tests drive activities through their lifecycle and check the session id rules and
 * the bodies posted to a local stub server, whose printed lines land in received. AppSession is
 * one shared instance, so its session fields and unsent list carry over between tests. The last
 * test checks ConsumerQueue alone: order, skipped nulls, and a consumer thread that ends when
 * idle.
 */
package com.cm.base.infoc.base;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.app.Activity;

import com.cm.base.infoc.InfocConfig;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.io.*;
import java.net.ServerSocket;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class InfocTest {
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final AppSession session = AppSession.getInstance();
    private Process server;
    private String url;

    @Before
    public void setUp() throws IOException {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        try (ServerSocket socket = new ServerSocket(0)) {
            url = "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        InfocConfig.setServerUrl(null);
        if (server != null) server.destroy();
    }

    private void startServer() throws IOException {
        server = new ProcessBuilder("java", "stubs/ReportServer.java", url.split(":")[2]).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        assertTrue(out.readLine().startsWith("listening"));
        // Each line the server prints after startup is one posted body, and this thread copies it
        // into received.
        new Thread(() -> out.lines().forEach(received::add)).start();
    }

    @Test
    public void newSessionOnlyAfterMoreThan30sPaused() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        String first = session.sessionId;
        assertNotNull(first);
        activity.pause().resume();
        assertEquals(first, session.sessionId);
        activity.pause();
        // Backdating the pause by 30,001 ms makes the gap just over 30 s, so the next resume must
        // start a new session.
        session.pauseTime -= 30_001;
        activity.resume();
        assertNotEquals(first, session.sessionId);
    }

    @Test
    public void pauseReportsVisitWithCurrentSession() throws Exception {
        startServer();
        InfocConfig.setServerUrl(url);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        long resumed = session.resumeTime;
        activity.pause();
        // Splitting on '&' into a set makes the check ignore the order of the parameters.
        assertEquals(Set.of("type=7", "region=86", "session_id=" + session.sessionId,
                "resume_time=" + resumed, "pause_time=" + session.pauseTime,
                "activity_name=" + activity.get().getLocalClassName()),
                Set.of(received.poll(10, SECONDS).split("&")));
    }

    @Test
    public void nothingIsSentWhileReportingIsOff() throws Exception {
        startServer();
        Robolectric.buildActivity(Activity.class).setup().pause();
        InfocConfig.setServerUrl(url);
        // The test expects that a report made while no URL was set is not held back and sent
        // later.
        assertNull(received.poll(4, SECONDS));
    }

    @Test
    public void failedReportIsKeptAndSentAgainOnNextPause() throws Exception {
        InfocConfig.setServerUrl(url);
        // No server listens yet, so the post fails and its body lands in unsent; the loop waits up
        // to 100 × 100 ms for that.
        Robolectric.buildActivity(Activity.class).setup().pause();
        for (int i = 0; i < 100 && session.unsent.isEmpty(); i++) Thread.sleep(100);
        String kept = session.unsent.get(0);
        startServer();
        Robolectric.buildActivity(Activity.class).setup().pause();
        // Expects the kept body plus the new visit, the two distinct, and then nothing more, so
        // the flushed body is posted only once.
        List<String> both = List.of(received.poll(10, SECONDS), received.poll(10, SECONDS));
        assertTrue(both.contains(kept));
        assertNotEquals(both.get(0), both.get(1));
        assertNull(received.poll(1, SECONDS));
    }

    @Test
    public void consumerQueueConsumesInOrderOnOneThreadThatEndsWhenIdle() throws Exception {
        List<String> consumed = new Vector<>();
        ConsumerQueue.Builder<String> builder = new ConsumerQueue.Builder<>();
        builder.listener = consumed::add;
        ConsumerQueue<String> queue = builder.build();
        queue.waitMillis = 200;
        long start = System.currentTimeMillis();
        // The test expects the null item not to reach the listener.
        for (String item : new String[] {"a", null, "b", "c"}) queue.enqueue(item);
        Thread first = queue.consumerThread;
        first.join(10_000);
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertEquals(List.of("a", "b", "c"), consumed);
        assertNull(queue.consumerThread);

        start = System.currentTimeMillis();
        queue.enqueue("d");
        Thread second = queue.consumerThread;
        assertNotSame(first, second);
        second.join(10_000);
        assertTrue(System.currentTimeMillis() - start < 3000);
        assertEquals(List.of("a", "b", "c", "d"), consumed);
    }
}
