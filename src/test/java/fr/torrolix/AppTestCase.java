package fr.torrolix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import fr.torrolix.beans.App;
import fr.torrolix.helpers.StorageHelper;

import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Runs each test against a fresh stand-in server on the port the app's settings name, with the
 * app's process-wide state cleared, as after a new install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(8780, new File("stubs/server-data"));
    }

    @After
    public void stopServer() throws Exception {
        if (server != null)
            server.stop();
        Field singleton = StorageHelper.class.getDeclaredField("storageHelper");
        singleton.setAccessible(true);
        singleton.set(null, null);
        App.config = null;
        App.feed = null;
        App.user = null;
        App.activeEdition = null;
        App.firstLaunch = true;
        App.listeners.clear();
        App.onUserStateChanged = PublishSubject.create();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the activity starts another one, and returns that intent. */
    protected static Intent waitForStarted(Activity from) {
        final Intent[] started = new Intent[1];
        waitFor("an activity start", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Creates, starts and resumes the activity that the intent names. */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }
}
