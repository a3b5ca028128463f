package cymevan.net.serafah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;


import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.b.LocalDatabase;
import cymevan.net.serafah.b.SessionManager;
import cymevan.net.serafah.stub.StubServer;

import java.util.List;
import java.util.Map;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric tests of registering, changing the pass code, the agents list and the map, each run
 * against a fresh stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private StubServer server;

    @Before
    public void setUp() {
        // A new stub server per test; tearDown stops it so the next test starts from the stub's
        // own rows.
        server = TestSupport.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String dialogMessage() {
        // Reads the latest alert dialog. If an action shows no dialog, an earlier message is still
        // returned, so the order of asserts matters.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void type(RegisterActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static <T extends Activity> T open(Class<T> type) {
        return TestSupport.open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /**
     * Settles after the selection so that listeners, such as loading the places of a city, have
     * run before the next check.
     */
    private static void select(Activity a, int spinnerId, int position) {
        ((Spinner) a.findViewById(spinnerId)).setSelection(position);
        TestSupport.settle();
    }

    /** Every text field but fax and the date, as a user fills them. */
    private static void fill(RegisterActivity a, String user, String password, String confirm) {
        type(a, R.id.fullname, "سعيد ناصر علي صالح");
        type(a, R.id.tradename, "بقالة سعيد");
        type(a, R.id.mobile, "770000001");
        type(a, R.id.mline, "01234567");
        type(a, R.id.regn, "A123");
        type(a, R.id.pregn, "صنعاء");
        type(a, R.id.username, user);
        type(a, R.id.password, password);
        type(a, R.id.cpassword, confirm);
    }

    /**
     * The register button is found as the last child of linfields, so a view added after it would
     * be clicked instead.
     */
    private static void pressRegister(RegisterActivity a) {
        LinearLayout fields = a.findViewById(R.id.linfields);
        fields.getChildAt(fields.getChildCount() - 1).performClick();
        TestSupport.settle();
    }

    @Test
    public void registerFromSignInStoresAClientWhoCanThenSignIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnregister).performClick();
        RegisterActivity a = TestSupport.open(RegisterActivity.class, shadowOf(login).getNextStartedActivity());
        // The city spinner has one entry per stub city plus one more at position 0, which counts
        // as no city chosen.
        assertEquals(server.table("cities").size() + 1, ((Spinner) a.findViewById(R.id.cityid)).getCount());
        assertEquals(3, ((Spinner) a.findViewById(R.id.branchspin)).getCount());
        // Position 2 is stored as city_id "2", and its places then fill the place spinner.
        select(a, R.id.cityid, 2);
        Spinner places = a.findViewById(R.id.pid);
        assertEquals(3, places.getCount());
        assertEquals("كريتر", places.getItemAtPosition(1));

        fill(a, "saeed", "s3cret", "s3cret");
        a.findViewById(R.id.bd).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 2 becomes "1990-03-07".
        picker.updateDate(1990, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date is written to the field only once the main looper runs the dialog's posted
        // work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1990-03-07", ((EditText) a.findViewById(R.id.bd)).getText().toString());
        select(a, R.id.pid, 1);
        select(a, R.id.branchspin, 2);
        pressRegister(a);

        assertEquals("تم التسجيل بنجاح", dialogMessage());
        // A successful registration clears the form.
        assertEquals("", ((EditText) a.findViewById(R.id.fullname)).getText().toString());
        Map<String, Object> c = server.find("clients", "username", "saeed");
        assertEquals("1990-03-07", c.get("birth_date"));
        assertEquals("2", c.get("city_id"));
        assertEquals("3", c.get("place_id"));
        assertEquals("2", c.get("branch_id"));
        // Registering from the sign-in screen has no session, so parent_id is "0".
        assertEquals("0", c.get("parent_id"));
        // The new credentials must reach MainActivity through the normal sign-in.
        Intent next = shadowOf(TestSupport.typeLogin("saeed", "s3cret")).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void subAccountFromMoreSendsTheParentAndATakenNameKeepsTheForm() {
        MainActivity main = TestSupport.open(MainActivity.class, TestSupport.signIn());
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_more);
        TestSupport.settle();
        main.findViewById(R.id.btnregister).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The extra "new" with the value "new" marks a sub-account made from a session.
        assertEquals("new", intent.getStringExtra("new"));
        RegisterActivity a = TestSupport.open(RegisterActivity.class, intent);
        fill(a, "client2", "pw", "pw");
        type(a, R.id.bd, "2000-01-01");
        select(a, R.id.cityid, 1);
        select(a, R.id.branchspin, 1);
        int clients = server.table("clients").size();
        pressRegister(a);
        // A taken user name is refused by the server. The form keeps its values and no client row
        // is added.
        assertEquals("اسم الدخول مستخدم من قبل", dialogMessage());
        assertEquals("سعيد ناصر علي صالح", ((EditText) a.findViewById(R.id.fullname)).getText().toString());
        assertEquals(clients, server.table("clients").size());

        type(a, R.id.username, "client1sub");
        pressRegister(a);
        assertEquals("تم التسجيل بنجاح", dialogMessage());
        // parent_id carries the signed-in client's id, "1".
        assertEquals("1", server.find("clients", "username", "client1sub").get("parent_id"));
    }

    @Test
    public void registerShowsOnlyTheFirstFailingCheck() {
        RegisterActivity a = open(RegisterActivity.class);
        int clients = server.table("clients").size();
        pressRegister(a);
        // On an empty form the full-name check fails first. The message keeps its trailing space.
        assertEquals("من فضلك اكتب الاسم الرباعي ", dialogMessage());
        // no city chosen and a wrong confirmation: the city check comes first
        fill(a, "newone", "pw1", "pw2");
        type(a, R.id.tradename, "");
        type(a, R.id.bd, "2000-01-01");
        pressRegister(a);
        assertEquals("من فضلك اكتب الاسم التجاري ", dialogMessage());
        type(a, R.id.tradename, "بقالة");
        pressRegister(a);
        assertEquals("من فضلك اختر المدينة", dialogMessage());
        select(a, R.id.cityid, 1);
        select(a, R.id.branchspin, 1);
        pressRegister(a);
        assertEquals("تأكيد كلمة السر غير مطابقة", dialogMessage());
        assertEquals(clients, server.table("clients").size());
    }

    @Test
    public void registerNeedsABranchButNotAPlace() {
        RegisterActivity a = open(RegisterActivity.class);
        fill(a, "noplace", "pw", "pw");
        type(a, R.id.bd, "2000-01-01");
        // Position 3 is a city without places. Only the branch is then required.
        select(a, R.id.cityid, 3);
        pressRegister(a);
        assertEquals("من فضلك اختر الفرع", dialogMessage());
        assertNull(server.find("clients", "username", "noplace"));

        select(a, R.id.branchspin, 1);
        pressRegister(a);
        assertEquals("تم التسجيل بنجاح", dialogMessage());
        // With no place chosen, place_id is stored as "0".
        assertEquals("0", server.find("clients", "username", "noplace").get("place_id"));
    }

    private ChangePassCodeActivity change(ChangePassCodeActivity a, String curr, String next, String confirm) {
        ((EditText) a.findViewById(R.id.currpass)).setText(curr);
        ((EditText) a.findViewById(R.id.newpass)).setText(next);
        ((EditText) a.findViewById(R.id.cnewpass)).setText(confirm);
        // The submit button is the last child of the screen's root layout.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(root.getChildCount() - 1).performClick();
        TestSupport.settle();
        return a;
    }

    private ChangePassCodeActivity openChange() {
        TestSupport.signIn();
        return open(ChangePassCodeActivity.class);
    }

    @Test
    public void changePassCodeIsCheckedAndStoredByTheServer() {
        ChangePassCodeActivity a = openChange();
        // The server checks the current code. A wrong one leaves the stored "123456" unchanged.
        change(a, "111111", "246810", "246810");
        assertEquals("الرمز السري الحالي غير صحيح", dialogMessage());
        assertEquals("123456", server.find("clients", "id", "1").get("passcode"));
        change(a, "123456", "246810", "246810");
        assertEquals("تم تغيير الرمز السري بنجاح", dialogMessage());
        assertEquals("246810", server.find("clients", "id", "1").get("passcode"));
    }

    @Test
    public void changePassCodeChecksTheLengthsAndTheMatchBeforeSending() {
        // signed out, the screen closes: its fields are bound only for a session
        assertTrue(open(ChangePassCodeActivity.class).isFinishing());
        ChangePassCodeActivity a = openChange();
        // Each field must be six digits, checked in order: current, new, confirmation. The match
        // is checked last, and nothing reaches the server.
        change(a, "12345", "246810", "246810");
        assertEquals("كلمة السر الحالية يجب ان تكون ستة ارقام", dialogMessage());
        change(a, "123456", "24681", "246810");
        assertEquals("كلمة السر الجديدة يجب ان تكون ستة ارقام", dialogMessage());
        change(a, "123456", "246810", "2468100");
        assertEquals("تأكيد كلمة السر الجديدة يجب ان تكون ستة ارقام", dialogMessage());
        change(a, "123456", "246810", "246811");
        assertEquals("تأكيد كلمة السر الجديدة غير مطابقة", dialogMessage());
        assertEquals("123456", server.find("clients", "id", "1").get("passcode"));
    }

    private WakeelsActivity openWakeels() {
        TestSupport.signIn();
        return open(WakeelsActivity.class);
    }

    @Test
    public void agentsOfTheChosenCityAreListedWithTheirImages() {
        WakeelsActivity a = openWakeels();
        assertEquals(server.table("cities").size() + 1, ((Spinner) a.findViewById(R.id.cityid)).getCount());
        select(a, R.id.cityid, 1);
        LinearLayout list = a.findViewById(R.id.lindetail);
        // City 1 lists one agent and one branch. The branch text has no manager line.
        assertEquals(2, list.getChildCount());
        String first = ((TextView) list.getChildAt(0).findViewById(R.id.txtcontent)).getText().toString();
        assertEquals("علي حسن / وكالة السلام\nالمدير: علي حسن\nالعنوان: صنعاء، شارع الزبيري\nبيانات التواصل: 777111222", first);
        assertEquals("فرع صنعاء الرئيسي / الفرع الرئيسي\nالعنوان: صنعاء، التحرير\nبيانات التواصل: 01-222333",
                ((TextView) list.getChildAt(1).findViewById(R.id.txtcontent)).getText().toString());
        // A branch row gets no image at all, not even the placeholder.
        assertNull(((ImageView) list.getChildAt(1).findViewById(R.id.img)).getDrawable());

        // the image loader has its own threads: wait until the served image replaces the placeholder
        ImageView img = list.getChildAt(0).findViewById(R.id.img);
        // Drawables are compared by ConstantState because each getDrawable call builds a new
        // Drawable.
        Object placeholder = a.getDrawable(R.drawable.noimgn).getConstantState();
        // Wait at most 10 s. If the image has not come by then, the assert below fails.
        long end = System.currentTimeMillis() + 10000;
        while (img.getDrawable().getConstantState() == placeholder && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotEquals(placeholder, img.getDrawable().getConstantState());
    }

    @Test
    public void cityWithoutAgentsClearsTheList() {
        WakeelsActivity a = openWakeels();
        select(a, R.id.cityid, 2);
        LinearLayout list = a.findViewById(R.id.lindetail);
        // City 2 has one entry, which lets the next steps see the list being emptied.
        assertEquals(1, list.getChildCount());
        select(a, R.id.cityid, 3);
        // An empty city shows a toast and removes the rows of the previous city.
        assertEquals("لم يتم العثور على وكلاء وفروع في المدينة التي اخترتها!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getChildCount());

        // a refused request clears the list too
        select(a, R.id.cityid, 2);
        // A blank token makes the server refuse the request.
        server.find("clients", "id", "1").put("token", "");
        select(a, R.id.cityid, 1);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void mapShowsTheOwnMarkerAndTheOtherClientsButNotItselfAgain() {
        TestSupport.signIn();
        MapsActivity a = open(MapsActivity.class);
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        List<Marker> markers = map[0].getMarkers();
        // the own marker first, at the session's place, then client2 only: client1's row is left off
        assertEquals(2, markers.size());
        assertEquals("مؤسسة النور", markers.get(0).getTitle());
        assertEquals(15.35, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(44.20, map[0].getCameraTarget().longitude, 1e-9);
        assertEquals("محلات الأمل", markers.get(1).getTitle());
        assertEquals(12.80, markers.get(1).getPosition().latitude, 1e-9);

        ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        TestSupport.settle();
        assertEquals(3, map[0].getMarkers().size());
        assertEquals("محلات الأمل", map[0].getMarkers().get(2).getTitle());
        // The local database is per client: its name is dbPrefix + "db" + client_id.
        LocalDatabase db = new LocalDatabase(a, AppUtils.dbPrefix + "db" + new SessionManager(a).getValue("client_id"));
        assertNotNull(db.queryRows("SELECT * FROM " + LocalDatabase.locationsTable + " WHERE id = ?", new String[]{"2"}).get(0));

        // without a stored place of its own the map still shows the others
        new SessionManager(a).save("latitude", "");
        ((SupportMapFragment) open(MapsActivity.class).getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        assertEquals(1, map[0].getMarkers().size());
        assertEquals("محلات الأمل", map[0].getMarkers().get(0).getTitle());
    }
}
