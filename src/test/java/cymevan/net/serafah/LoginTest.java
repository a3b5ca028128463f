package cymevan.net.serafah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;

import cymevan.net.serafah.stub.StubServer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Sign-in tests against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signInShowsTheServedGroupsOnHome() {
        // signIn returns the intent the login screen started.
        Intent next = TestSupport.signIn();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The username travels in the "un" extra.
        assertEquals("client1", next.getStringExtra("un"));

        MainActivity main = TestSupport.open(MainActivity.class, next);
        ListAdapter adapter = ((GridView) main.findViewById(R.id.gridmain)).getAdapter();
        List<Map<String, Object>> groups = server.table("groups");
        assertEquals(groups.size(), adapter.getCount());
        // Home lists the groups in the server's order.
        for (int i = 0; i < groups.size(); i++) {
            LinkedHashMap<?, ?> row = (LinkedHashMap<?, ?>) adapter.getItem(i);
            assertEquals(groups.get(i).get("group_name"), row.get("group_name"));
        }
    }

    @Test
    public void wrongPasswordKeepsTheSignInScreen() {
        LoginActivity login = TestSupport.typeLogin("client1", "wrong");
        // A refused sign-in starts nothing and shows the error dialog.
        assertNull(shadowOf(login).getNextStartedActivity());
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("اسم المستخدم او كلمة المرور غير صحيحة", shadowOf(dialog).getMessage().toString());
    }
}
