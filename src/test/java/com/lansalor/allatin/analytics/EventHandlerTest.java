package com.lansalor.allatin.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.lansalor.allatin.ClientConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.admin.can.core.Bootstrap;

/** The analytics kit as App starts it. */
@RunWith(RobolectricTestRunner.class)
public class EventHandlerTest {
    private Application app;
    private File workingFile;
    private File toSend;
    private File server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        workingFile = new File(app.getFilesDir(), "session_analytics.tap");
        toSend = new File(app.getFilesDir(), "session_analytics_to_send");
        server = new File(app.getFilesDir(), "analytics_server");
    }

    /** Start, resume, pause and stop land in the working file; five seconds in the background send it. */
    @Test
    public void lifecycleIsWrittenAndSentAfterFiveSecondsInTheBackground() throws Exception {
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        idleAnalytics(0);
        List<String> events = types(workingFile);
        assertEquals(List.of("FIRST_LAUNCH", "START", "RESUME", "PAUSE", "STOP"), events);

        idleAnalytics(4900);
        assertFalse(server.exists());
        idleAnalytics(100);
        assertFalse(workingFile.exists());
        assertEquals(0, toSend.list().length);
        File[] arrived = server.listFiles();
        assertEquals(1, arrived.length);
        assertEquals(events, types(arrived[0]));
    }

    /** The first launch is recorded once: a later run writes no FIRST_LAUNCH and sends what the last one left. */
    @Test
    public void firstLaunchIsKept() throws Exception {
        idleAnalytics(0);
        assertTrue(LaunchStateStore.create(app).isLaunched());

        Bootstrap.init(app, new EventHandler());
        idleAnalytics(0);
        assertFalse(workingFile.exists());
        File[] left = toSend.listFiles();
        assertEquals(1, left.length);
        assertEquals(List.of("FIRST_LAUNCH"), types(left[0]));
    }

    /** Files that cannot be opened turn sessions off: events are dropped and nothing is sent. */
    @Test
    @Config(application = Application.class)
    public void filesThatCannotBeOpenedTurnSessionsOff() throws Exception {
        assertTrue(toSend.createNewFile());
        Bootstrap.init(app, new ClientConfig(), new EventHandler());
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        idleAnalytics(5000);
        assertFalse(workingFile.exists());
        assertFalse(server.exists());
    }

    /** A failed upload is not retried before its delay; a success resets the delay. */
    @Test
    public void failedUploadWaitsForItsDelayAndSuccessResetsIt() throws Exception {
        File event = File.createTempFile("event", ".tap");
        assertTrue(server.createNewFile()); // the server cannot take files where a file stands
        FileSendGate gate = FileSendGate.create(new FileUploader(new AnalyticsServer(server)));
        assertFalse(gate.send(Collections.singletonList(event)));
        assertTrue(server.delete());
        assertFalse(gate.send(Collections.singletonList(event)));
        assertFalse(server.exists());

        // After its delay (about a second) the upload goes, and the success resets the delay: a new
        // failure waits about a second again, not the 8 s of a second failure in a row.
        Thread.sleep(1200);
        assertTrue(gate.send(Collections.singletonList(event)));
        assertTrue(new File(server, event.getName()).delete() && server.delete() && server.createNewFile());
        assertFalse(gate.send(Collections.singletonList(event)));
        assertTrue(server.delete());
        Thread.sleep(1200);
        assertTrue(gate.send(Collections.singletonList(event)));
    }

    /** Runs the analytics thread's work that is due once the clock has moved on by the given time. */
    private static void idleAnalytics(long millis) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("Answers")) {
                shadowOf(looper).idleFor(millis, TimeUnit.MILLISECONDS);
            }
        }
    }

    private static List<String> types(File file) throws Exception {
        List<String> types = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath())) {
            types.add(new JSONObject(line).getString("type"));
        }
        return types;
    }
}
