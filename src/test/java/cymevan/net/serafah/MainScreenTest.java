package cymevan.net.serafah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cymevan.net.serafah.Services.OnClearFromRecentService;
import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.b.LocalDatabase;
import cymevan.net.serafah.fragments.DashboardFragment;
import cymevan.net.serafah.fragments.MoreFragment;
import cymevan.net.serafah.nagrat.NagratActivity;
import cymevan.net.serafah.stub.StubServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

/**
 * Home screen tests: ads, reference data, tabs, fingerprint offer and services.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainActivity signedIn() {
        return TestSupport.open(MainActivity.class, TestSupport.signIn());
    }

    private int rows(String table) {
        // The reference-data database, named from dbPrefix and "db1".
        LocalDatabase db = new LocalDatabase(app, AppUtils.dbPrefix + "db1");
        // -1 means the table does not exist, which differs from an empty table.
        int n = db.hasTable(table) ? db.queryRows("SELECT * FROM \"" + table + "\"", new String[0]).size() : -1;
        db.close();
        return n;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String reply(String desc) {
        // A successful reply with the given resultDesc and no data rows.
        return "{\"resultCode\":\"0\",\"resultDesc\":\"" + desc + "\",\"data\":[]}";
    }

    /**
     * Puts the started intent in out[0] so the caller can read its extras. Gives null when nothing
     * started.
     */
    private Class<?> started(MainActivity main, Intent[] out) {
        out[0] = shadowOf(main).getNextStartedActivity();
        return out[0] == null ? null : classOf(out[0]);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void serverAdPopsUpAsNoteAndClosingMarksItSeen() {
        MainActivity main = signedIn();
        // The trailing number is the ad id. Ad 7 is marked seen under the pref "adid7".
        String ad = "أهلا بكم في خدمة المدفوعات، رقم الاعلان 7";
        assertEquals(ad, ((TextView) main.findViewById(R.id.adswidget)).getText().toString());
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(note.isShowing());
        assertEquals(ad, text(note, R.id.txtnotepopup));
        assertEquals(View.GONE, note.findViewById(R.id.btnprint).getVisibility());
        note.findViewById(R.id.btnclose).performClick();
        assertFalse(note.isShowing());
        assertEquals("seen", AppUtils.getPref(app, "adid7"));
    }

    @Test
    public void newappAdShowsUpdatePromptAndUpdateMarksItSeen() {
        MainActivity main = signedIn();
        // A desc starting with "newapp" becomes an update prompt with the rest of the text,
        // leading space kept, and id 9.
        main.onResponse(reply("newapp نسخة جديدة متاحة 9"), "getads", "0");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(" نسخة جديدة متاحة 9", text(prompt, R.id.txtnotepopup));
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.btnclose).getVisibility());
        prompt.findViewById(R.id.btnupdate).performClick();
        assertFalse(prompt.isShowing());
        assertEquals("seen", AppUtils.getPref(app, "adid9"));
        assertEquals("market://details?id=cymevan.net.serafah", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void refreshNoteReloadsReferenceData() {
        MainActivity main = signedIn();
        Map<String, Object> group = server.table("groups").get(0);
        // The stub serves three groups. With the first added twice, a reload stores 4 rows.
        server.table("groups").add(group);
        main.onResponse(reply("refresh البيانات 12"), "getads", "0");
        TestSupport.settle();
        assertEquals(4, rows(LocalDatabase.groupsTable));
    }

    @Test
    public void referenceDataIsStoredWithEachFieldsValues() {
        signedIn();
        assertEquals(server.table("currencies").size(), rows(LocalDatabase.currenciesTable));
        // The bank table gets one row per served currency.
        assertEquals(server.table("currencies").size(), rows(LocalDatabase.bankTable));
        assertEquals(server.table("groups").size(), rows(LocalDatabase.groupsTable));
        assertEquals(server.table("services").size(), rows(LocalDatabase.servicesTable));
        assertEquals(server.table("fields").size(), rows(LocalDatabase.fieldsTable));
        // field values: a table field, an inline select and a table of a cascade child
        assertEquals(server.table("currencies").size(), rows("curid"));
        // The inline select of paytype has two options.
        assertEquals(2, rows("paytype"));
        assertEquals(server.table("places").size(), rows("placeid"));
        // amount has no values table.
        assertEquals(-1, rows("amount"));
    }

    @Test
    public void homeShowsGroupsThenServicesAndAServiceOpensItsForm() {
        MainActivity main = signedIn();
        GridView grid = main.findViewById(R.id.gridmain);
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("التحويلات", ((TextView) first.findViewById(R.id.textnote)).getText().toString());
        assertEquals(AppUtils.getIcon(main, "fa_exchange"), ((TextView) first.findViewById(R.id.txticon)).getText().toString());
        assertEquals(0xff333333, ((TextView) first.findViewById(R.id.textnote)).getCurrentTextColor());
        // The third group shows an image instead of an icon.
        View img = grid.getAdapter().getView(2, null, grid);
        assertEquals(View.GONE, img.findViewById(R.id.txticon).getVisibility());
        assertEquals(View.VISIBLE, img.findViewById(R.id.img).getVisibility());

        // Clicking a group swaps the grid to that group's services.
        grid.performItemClick(first, 0, 0);
        int inGroup = 0;
        for (Map<String, Object> row : server.table("services")) if (row.get("group_id").equals("1")) inGroup++;
        assertEquals(inGroup, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Intent submit = shadowOf(main).getNextStartedActivity();
        assertEquals(SubmitActivity.class, classOf(submit));
        Map<String, Object> service = server.find("services", "id", submit.getStringExtra("id"));
        assertEquals("1", service.get("group_id"));
        for (String extra : new String[]{"fields", "snetwork", "fields_sort"}) assertEquals(service.get(extra), submit.getStringExtra(extra));
        assertEquals(service.get("service_name"), submit.getStringExtra("title"));
    }

    @Test
    public void dashboardShowsBalancesAndOpensRecordsOfThePickedDate() {
        MainActivity main = signedIn();
        // a payment since sign-in: the tab shows the server's balance, not the stored one
        server.find("balances", "client_id", "1").put("balance", "249000.00");
        main.findViewById(R.id.navigation_dashboard).performClick();
        TestSupport.settle();
        assertTrue(main.currentFragment instanceof DashboardFragment);
        ListView list = main.findViewById(R.id.listbank);
        int mine = 0;
        for (Map<String, Object> row : server.table("balances")) if (row.get("client_id").equals("1")) mine++;
        assertEquals(mine, list.getAdapter().getCount());
        assertEquals("ريال يمني: " + server.find("balances", "client_id", "1").get("balance"), list.getAdapter().getItem(0));

        TextView date = main.findViewById(R.id.txtdate);
        date.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0 here, so month 2 is March: "2024-03-05".
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals("2024-03-05", date.getText().toString());
        main.findViewById(R.id.btnrecords).performClick();
        Intent records = shadowOf(main).getNextStartedActivity();
        assertEquals(GallaryActivity.class, classOf(records));
        assertEquals("2024-03-05", records.getStringExtra("date"));
    }

    @Test
    public void moreEntriesOpenTheirScreensAndRefreshReloads() {
        MainActivity main = signedIn();
        main.findViewById(R.id.navigation_more).performClick();
        TestSupport.settle();
        assertTrue(main.currentFragment instanceof MoreFragment);
        // ids and screens pair up by index. Sale and buy open the same screen, told apart by opt
        // "0" and "1".
        int[] ids = {R.id.btnchat, R.id.btnadsl, R.id.btnsale, R.id.btnbuy, R.id.btnpasscode, R.id.btnregister, R.id.btnmap};
        Class<?>[] screens = {NagratActivity.class, AdslActivity.class, CurrBSActivity.class, CurrBSActivity.class,
                ChangePassCodeActivity.class, RegisterActivity.class, MapsActivity.class};
        Intent[] out = new Intent[1];
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            assertEquals(screens[i], started(main, out));
            if (ids[i] == R.id.btnsale) assertEquals("0", out[0].getStringExtra("opt"));
            if (ids[i] == R.id.btnbuy) assertEquals("1", out[0].getStringExtra("opt"));
            if (ids[i] == R.id.btnregister) assertEquals("new", out[0].getStringExtra("new"));
        }
        // Removing one of the three served currencies leaves 2 after the refresh.
        server.table("currencies").remove(2);
        main.findViewById(R.id.btnrefresh).performClick();
        TestSupport.settle();
        assertEquals(2, rows(LocalDatabase.currenciesTable));
    }

    @Test
    public void bottomBarOpensEachTabAndANoteStartOpensRecords() {
        Intent signIn = TestSupport.signIn();
        MainActivity main = TestSupport.open(MainActivity.class, signIn);
        Intent[] out = new Intent[1];
        main.findViewById(R.id.navigation_map).performClick();
        assertEquals(WakeelsActivity.class, started(main, out));
        main.findViewById(R.id.navigation_data).performClick();
        assertEquals(GallaryActivity.class, started(main, out));
        main.findViewById(R.id.navigation_more).performClick();
        TestSupport.settle();
        assertTrue(main.currentFragment instanceof MoreFragment);
        main.findViewById(R.id.navigation_home).performClick();
        TestSupport.settle();
        assertNotNull(main.findViewById(R.id.gridmain));

        // The isnote extra "1" opens the records screen at section "3".
        MainActivity fromNote = TestSupport.open(MainActivity.class, new Intent(signIn).putExtra("isnote", "1"));
        assertEquals(GallaryActivity.class, started(fromNote, out));
        assertEquals("3", out[0].getStringExtra("section"));
    }

    @Test
    public void fingerprintOfferAfterSignInStoresTheToggle() {
        // The offer needs hardware, an enrolled fingerprint, a secure keyguard and the permission.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        signedIn();
        ToggleButton toggle = null;
        // The offer need not be the latest dialog, so all shown dialogs are searched.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.btnswitchfinger) != null) toggle = d.findViewById(R.id.btnswitchfinger);
        }
        assertNotNull(toggle);
        toggle.performClick();
        assertEquals("1", AppUtils.getPref(app, "isfinger"));
        toggle.performClick();
        assertEquals("0", AppUtils.getPref(app, "isfinger"));
    }

    @Test
    public void clearFromRecentServiceStartsAndStopsWhenTaskIsRemoved() {
        signedIn();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OnClearFromRecentService.class.getName(), started.getComponent().getClassName());
        ServiceController<OnClearFromRecentService> service = Robolectric.buildService(OnClearFromRecentService.class, started).create().startCommand(0, 1);
        service.get().onTaskRemoved(started);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void chatStatusGoesOutWithoutALoadingView() {
        MainActivity main = signedIn();
        assertEquals("1", server.find("clients", "id", "1").get("online"));
        ViewGroup content = main.findViewById(android.R.id.content);
        int views = content.getChildCount();
        // The status update adds no view, while requestAds adds one. The settle lets that request
        // finish before teardown.
        main.updateCidStatus();
        assertEquals(views, content.getChildCount());
        main.requestAds();
        assertEquals(views + 1, content.getChildCount());
        TestSupport.settle();
    }

    @Test
    public void seenAdStaysClosedAndRequiredUpdateHasNoClose() {
        // An ad already marked seen does not pop up again.
        AppUtils.setPref(app, "adid7", "seen");
        MainActivity main = signedIn();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // "required" hides the close button, so only update remains.
        main.onResponse(reply("newapp required تحديث اجباري 10"), "getads", "0");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, prompt.findViewById(R.id.btnclose).getVisibility());
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.btnupdate).getVisibility());
    }

    @Test
    public void replyWhoseArgsDoNotStartWithZeroStoresNothing() {
        MainActivity main = signedIn();
        String[] actions = {"getgroups", "getservices", "getdatacurrencies", "getmybank"};
        String[] tables = {LocalDatabase.groupsTable, LocalDatabase.servicesTable, LocalDatabase.currenciesTable, LocalDatabase.bankTable};
        int[] before = new int[tables.length];
        for (int i = 0; i < tables.length; i++) before[i] = rows(tables[i]);
        String reply = "{\"resultCode\":\"0\",\"resultDesc\":\"\",\"data\":[{\"id\":\"9\",\"group_name\":\"x\"}]}";
        // The same rows with args "1" instead of "0" leave every table unchanged.
        for (String action : actions) main.onResponse(reply, action, "1");
        for (int i = 0; i < tables.length; i++) assertEquals(tables[i], before[i], rows(tables[i]));
    }
}
