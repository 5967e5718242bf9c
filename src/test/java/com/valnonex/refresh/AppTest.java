/*
 * Sets up a base for Robolectric tests. Each test gets a MockWebServer whose dispatcher answers
 * "info.0.json" and "<n>/info.0.json" with generated JSON, and any ".png" path with the same stub
 * image. The app's comic_server preference points at this server before any activity starts.
 * AsyncTasks run on a paused executor, so their work happens only inside settle, which alternates
 * between running queued background tasks and idling the main looper. waitFor adds real sleeps for
 * work that does not run on that executor, and restart drops the FavoritesManager singleton as a
 * new process would.
 */
package com.valnonex.refresh;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.Buffer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against a MockWebServer that answers as the comic site does, for
 * comics 1 to newest but those missing, each with a PNG image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    final Application app = RuntimeEnvironment.getApplication();
    final MockWebServer server = new MockWebServer();
    /**
     * Holds AsyncTask work until settle runs it, so tests control when downloads happen.
     */
    final PausedExecutorService background = new PausedExecutorService();
    /**
     * Subclasses may change this before startMain. Numbers above it are answered with 404.
     */
    int newest = 25;
    /**
     * Comic numbers in this set get a 404, as an unreachable comic would.
     */
    final Set<Integer> missing = new HashSet<>();

    @Before
    public void startServer() throws Exception {
        // This must happen before any activity starts a task, or that task would escape the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        // The path is resolved against the working directory, so the tests must run from the
        // project root.
        final byte[] png = Files.readAllBytes(Paths.get("stubs/comics/1.png"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Matches "/info.0.json", where group 1 is null and the newest comic is answered,
                // and "/24/info.0.json", where group 1 is "24".
                Matcher json = Pattern.compile("/(?:(\\d+)/)?info\\.0\\.json").matcher(request.getPath());
                if (request.getPath().endsWith(".png"))
                    return new MockResponse().setBody(new Buffer().write(png));
                if (!json.matches())
                    return new MockResponse().setResponseCode(404);
                int n = json.group(1) == null ? newest : Integer.parseInt(json.group(1));
                if (n > newest || missing.contains(n))
                    return new MockResponse().setResponseCode(404);
                // For n = 24 the body has title "Title 24", alt "Alt 24", transcript "Transcript
                // 24", and an img URL on this server ending in "/24.png".
                return new MockResponse().setBody("{\"num\": " + n + ", \"title\": \"Title " + n + "\", \"alt\": \"Alt "
                        + n + "\", \"img\": \"" + server.url("/" + n + ".png") + "\", \"transcript\": \"Transcript " + n + "\"}");
            }
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("comic_server", server.url("/").toString()).commit();
        // Each test starts without a held manager, even if an earlier test in the same JVM created
        // one.
        restart();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** A new process: no favorites manager is held. */
    void restart() throws Exception {
        // This reads FavoritesManager's private static field named "instance" by reflection and
        // fails if the field does not exist.
        Field instance = FavoritesManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the background tasks and what they post to the main thread until none is left. */
    void settle() {
        do {
            background.runAll();
            // Advancing the paused main looper's clock by 100 ms runs the onPostExecute calls just
            // posted and any delayed messages due by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } while (background.hasQueuedTasks());
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms sleeps, about five seconds, then the condition is asserted so
        // a timeout fails the test.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        settle();
        return main;
    }

    RecyclerView list(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.comic_list);
    }

    RecyclerAdapter adapter(MainActivity main) {
        return (RecyclerAdapter) list(main).getAdapter();
    }

    /** Starts the activity that the last startActivity call asked for. */
    <T extends Activity> T startNext(Class<T> type) {
        // The recorded intent is consumed, so each startActivity call can be followed only once.
        // With none recorded, next is null and the test fails.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().equals(type.getName()));
        // The activity is built from the recorded intent so that it receives the extras the caller
        // put in.
        T activity = Robolectric.buildActivity(type, next).setup().get();
        settle();
        return activity;
    }
}
