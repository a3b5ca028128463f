package cymevan.net.serafah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import cymevan.net.serafah.stub.StubServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the stub server, signs in through LoginActivity and waits for the app's requests. */
public final class TestSupport {
    private static final AtomicInteger RUNNING = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        // Daemon threads, so a stuck request cannot keep the JVM running after the tests.
        t.setDaemon(true);
        return t;
    });

    private TestSupport() {
    }

    /**
     * A fresh stub server with the app's three addresses pointed at it. The app's request tasks
     * run on a pool that counts them, so that settle() knows when they are done.
     */
    public static StubServer server() {
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            // Counted on the submitting thread before the hand-off, so settle() cannot see zero
            // between submit and start.
            RUNNING.incrementAndGet();
            POOL.execute(() -> {
                try {
                    command.run();
                } finally {
                    RUNNING.decrementAndGet();
                }
            });
        });
        return StubServer.start().point();
    }

    /** Runs the main looper until no request task is running and their replies are handled. */
    public static void settle() {
        // A cap of 20 seconds: a request that never ends makes settle() return instead of hanging
        // the test.
        long end = System.currentTimeMillis() + 20000;
        // Idle before waiting so posted work can start its requests, and after so their replies
        // are handled; loop because a reply may start another request.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while (RUNNING.get() > 0 && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (RUNNING.get() > 0 && System.currentTimeMillis() < end);
    }

    /** Types the user name and password into the sign-in screen and presses sign in. */
    public static LoginActivity typeLogin(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnlogin).performClick();
        settle();
        return login;
    }

    /** Signs in as client1 and returns the screen the sign-in started, not yet created. */
    public static Intent signIn() {
        // Null if the sign-in started no screen.
        return shadowOf(typeLogin("client1", "pass1234")).getNextStartedActivity();
    }

    /** Builds the activity of the intent (set up and resumed) and lets its first requests finish. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }
}
