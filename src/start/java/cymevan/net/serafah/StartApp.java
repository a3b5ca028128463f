package cymevan.net.serafah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cymevan.net.serafah.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app in its host, Robolectric, against the stub server. It signs in with a
 * seeded client, walks through the screens, prints what each one shows and saves a screenshot of
 * each under the build folder (target/screens).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {
    /**
     * Set the buildDir system property to move the screenshots. The default is target.
     */
    private final File screens = new File(System.getProperty("buildDir", "target"), "screens");
    /**
     * Numbers the screenshots in the order they are taken.
     */
    private int count = 0;

    @Test
    public void run() throws Exception {
        StubServer server = TestSupport.server();
        System.out.println("Stub server at " + server.url());
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            show("login", login);
            ((EditText) login.findViewById(R.id.username)).setText("client1");
            ((EditText) login.findViewById(R.id.password)).setText("pass1234");
            login.findViewById(R.id.btnlogin).performClick();
            // Lets the sign-in reply be handled before the started activity is looked up.
            settle();
            // Robolectric only records started activities. open builds the recorded one.
            MainActivity main = open(shadowOf(login).getNextStartedActivity());
            show("home", main);
            // An ad dialog may show over home. It is dismissed so later clicks reach the main
            // screen.
            Dialog ad = ShadowDialog.getLatestDialog();
            if (ad != null && ad.isShowing()) {
                print("ad popup", ad.getWindow().getDecorView());
                ad.dismiss();
            }
            GridView grid = main.findViewById(R.id.gridmain);
            // Needs at least one seeded group. The click opens the first one.
            grid.performItemClick(grid.getChildAt(0), 0, 0);
            settle();
            show("services of the first group", main);
            // The grid now holds services, and this click opens the first one's form.
            grid.performItemClick(grid.getChildAt(0), 0, 0);
            show("service form", open(shadowOf(main).getNextStartedActivity()));
            // The dashboard's onResume asks for the balances, and settle lets their reply be
            // stored.
            main.findViewById(R.id.navigation_dashboard).performClick();
            settle();
            show("dashboard", main);
            main.findViewById(R.id.navigation_data).performClick();
            GallaryActivity records = open(shadowOf(main).getNextStartedActivity());
            show("records", records);
            ListView list = records.findViewById(R.id.listgallary);
            list.performItemClick(list.getChildAt(0), 0, 0);
            show("record detail", open(shadowOf(records).getNextStartedActivity()));
            main.findViewById(R.id.navigation_map).performClick();
            WakeelsActivity agents = open(shadowOf(main).getNextStartedActivity());
            ((Spinner) agents.findViewById(R.id.cityid)).setSelection(1);
            settle();
            show("agents of the first city", agents);
            main.findViewById(R.id.navigation_more).performClick();
            settle();
            show("more", main);
            // entries and buttons pair by index, so both must keep the same length and order.
            String[] entries = {"chat", "landline and ADSL", "currency sale", "currency purchase",
                    "change pass code", "register a sub-account", "clients map"};
            int[] buttons = {R.id.btnchat, R.id.btnadsl, R.id.btnsale, R.id.btnbuy, R.id.btnpasscode,
                    R.id.btnregister, R.id.btnmap};
            for (int i = 0; i < entries.length; i++) {
                main.findViewById(buttons[i]).performClick();
                Activity screen = open(shadowOf(main).getNextStartedActivity());
                // Runs only for the chat, at index 0.
                for (int round = 0; i == 0 && round < 2; round++) {
                    // the chat's loop: one round asks for the staff messages, the next shows them
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                    settle();
                }
                show(entries[i], screen);
            }
        } finally {
            server.stop();
        }
        System.out.println("Screenshots: " + screens.getAbsolutePath());
    }

    private <T extends Activity> T open(Intent intent) {
        @SuppressWarnings("unchecked")
        T activity = (T) Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        settle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the screen's texts and saves its screenshot. */
    private void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        print(name + " (" + activity.getClass().getSimpleName() + ")", root);
        screens.mkdirs();
        // createBitmap throws for a zero width or height, so the root must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example "03-services of the first group.png".
        File file = new File(screens, String.format("%02d-%s.png", ++count, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(String title, View root) {
        System.out.println("==== " + title);
        texts(root);
    }

    private static void texts(View view) {
        // A hidden view and all its children are skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty field prints its hint in brackets. A missing hint prints as "[null]".
            if (view instanceof EditText && text.length() == 0) text = "[" + ((EditText) view).getHint() + "]";
            if (text != null && text.toString().trim().length() > 0) {
                // Multi-line texts print on one line joined by " / ".
                System.out.println("  " + text.toString().trim().replace("\n", " / "));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i));
        }
    }

    private static void settle() {
        TestSupport.settle();
    }
}
