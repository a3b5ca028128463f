package cymevan.net.serafah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import cymevan.net.serafah.stub.StubServer;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;

/** Starts the stub server, signs in through LoginActivity and waits for the app's requests. */
public final class TestSupport {

    private TestSupport() {
    }

    /** A fresh stub server with the app's three addresses pointed at it. */
    public static StubServer server() {
        return StubServer.start().point();
    }

    /** Runs the main looper until no request task is queued or running, and its replies are handled. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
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
        return shadowOf(typeLogin("client1", "pass1234")).getNextStartedActivity();
    }

    /** Builds the activity of the intent (set up and resumed) and lets its first requests finish. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }
}
