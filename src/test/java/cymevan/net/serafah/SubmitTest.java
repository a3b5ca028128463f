package cymevan.net.serafah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.stub.StubServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SubmitTest {
    private StubServer server;
    private Intent main;
    private SubmitActivity a;

    /** The device's media and contacts: one picked image file, one contact. */
    public static class Device extends ContentProvider {
        /**
         * A relative path, resolved against the working directory; the tests must run where
         * stubs/server/img exists.
         */
        static final String IMAGE = new File("stubs/server/img/101.png").getAbsolutePath();

        public boolean onCreate() {
            return true;
        }

        /**
         * One row whatever the URI, projection or selection: authority media gives the image path
         * in _data, any other authority gives one contact.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            boolean media = uri.getAuthority().equals("media");
            MatrixCursor c = new MatrixCursor(media ? new String[]{"_data"} : new String[]{"display_name", "data1"});
            c.addRow(media ? new Object[]{IMAGE} : new Object[]{"سالم", "+967 77-123-4567"});
            return c;
        }

        public Uri insert(Uri uri, ContentValues v) {
            // Any insert succeeds with id 7 and stores nothing.
            return Uri.withAppendedPath(uri, "7");
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Every URI opens the same image read-only; mode is ignored.
            return ParcelFileDescriptor.open(new File(IMAGE), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public String getType(Uri uri) { return null; }

        public int delete(Uri uri, String s, String[] a) { return 0; }

        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        server = TestSupport.server();
        main = TestSupport.signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The form of a service, opened with the extras the home screen gives it. */
    private void form(String id) {
        Map<String, Object> s = server.find("services", "id", id);
        // Each extra is cast to String, so a non-string value in the service row throws
        // ClassCastException; a missing key gives a null extra.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SubmitActivity.class).putExtra("title", (String) s.get("service_name"));
        for (String k : new String[]{"fields", "id", "snetwork", "fields_sort"}) i.putExtra(k, (String) s.get(k));
        a = TestSupport.open(SubmitActivity.class, i);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T field(String name) {
        // Fields are found by a tag equal to their name; null if absent, and the unchecked cast
        // fails only where the caller uses the view.
        return (T) a.findViewById(R.id.linfields).findViewWithTag(name);
    }

    private void type(String name, String text) {
        ((EditText) field(name)).setText(text);
        TestSupport.settle();
    }

    private void pick(String name, int pos) {
        ((Spinner) field(name)).setSelection(pos);
        // Advances the paused main looper one second, so work the selection posts with a delay up
        // to that runs before settle() waits for requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.settle();
    }

    private List<String> rows(String name) {
        Spinner s = field(name);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < s.getAdapter().getCount(); i++) rows.add((String) s.getAdapter().getItem(i));
        return rows;
    }

    private String info() {
        // Child 1 is the view after the first field's row; in form 1, tocid's row is at index 0.
        return ((TextView) ((ViewGroup) a.findViewById(R.id.linfields)).getChildAt(1)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
    }

    /** Types the pass code into the prompt the submit opened and confirms it. */
    private void passcode(String code) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(code);
        ok(prompt);
    }

    private void submit(String code) {
        a.findViewById(R.id.btnsubmit).performClick();
        TestSupport.settle();
        // Null when no passcode prompt should open, because validation or another dialog comes
        // first.
        if (code != null) passcode(code);
    }

    /** The done dialog's message; OK opens the records. */
    private String done() {
        // The done dialog is an androidx AlertDialog, which is not an android.app.AlertDialog, so
        // ShadowAlertDialog cannot return it; it is read through ShadowDialog.
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        // Pressing OK is part of reading it: it starts the records screen that tests take from
        // getNextStartedActivity.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        return text;
    }

    private String balance(String client, String curid) {
        // Ids and balances are strings; null when no row matches.
        for (Map<String, Object> b : server.table("balances"))
            if (b.get("client_id").equals(client) && b.get("curid").equals(curid)) return (String) b.get("balance");
        return null;
    }

    private Map<String, Object> lastRecord() {
        // The most recently added record; throws when the table is empty.
        return server.table("records").get(server.table("records").size() - 1);
    }

    private void result(Activity from, Intent data) {
        // Consumes the last started intent, so the request must be the one just opened by studio,
        // camera or the contact picker.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivity(), Activity.RESULT_OK, data);
    }

    @Test
    public void aServiceOnHomeOpensItsFormWithTheBalance() {
        MainActivity home = TestSupport.open(MainActivity.class, main);
        GridView grid = home.findViewById(R.id.gridmain);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        a = TestSupport.open(SubmitActivity.class, shadowOf(home).getNextStartedActivity());
        assertEquals("اسم المستلم", ((EditText) field("rname")).getHint().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) field("amount")).getInputType());
        assertEquals(Arrays.asList("اختر العملة", " - ريال يمني", " - ريال سعودي", " - دولار امريكي"), rows("curid"));
        assertTrue(a.findViewById(R.id.imageslayout) instanceof GridView);
        String shown = text(R.id.txtbalance);
        assertTrue(shown.startsWith("250000.00 ريال يمني | 1500.00"));
        assertEquals(shown, AppUtils.getPref(a, "balance"));
    }

    @Test
    public void selectsDateAndCheckboxOfAForm() {
        form("6");
        assertEquals(View.VISIBLE, a.findViewById(R.id.isyoug).getVisibility());
        assertEquals(Arrays.asList("طريقة الدفع", " - نقدا", " - من الرصيد"), rows("paytype"));
        assertEquals("اختر المدينة", rows("cityid").get(0));
        assertEquals(5, rows("cityid").size());
        pick("cityid", 2);
        assertEquals(Arrays.asList("اختر المنطقة", " - كريتر", " - المنصورة"), rows("placeid"));
        field("paydate").performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero here: 2 is March, so the field shows 2024-03-05.
        date.updateDate(2024, 2, 5);
        ok(date);
        assertEquals("2024-03-05", ((EditText) field("paydate")).getText().toString());
    }

    @Test
    public void requiredFieldsAndEmptySelectsStopTheSubmit() {
        form("1");
        submit(null);
        assertEquals("اكتب رقم حساب المستلم", message());
        form("6");
        submit(null);
        assertEquals("اختر المدينة", message());
        pick("cityid", 4);
        // City 4 has no places, so placeid holds only its prompt row.
        assertEquals(1, rows("placeid").size());
        submit(null);
        assertEquals("البيانات المطلوبة غير صحيحة", message());
        pick("cityid", 1);
        submit(null);
        assertEquals("اختر طريقة الدفع", message());
        pick("paytype", 2);
        submit("123456");
        assertTrue(done().startsWith("تمت العملية بنجاح"));
        // An empty place select is sent as 0.
        assertEquals("0", lastRecord().get("placeid"));
        assertEquals("2", lastRecord().get("paytype"));
    }

    @Test
    public void selectWhoseOptionsDidNotComeStopsTheSubmit() {
        TestSupport.open(MainActivity.class, main);
        // Home is opened first so the form's fields come from what it stored; with the server
        // stopped, the city options never load.
        server.stop();
        form("6");
        submit(null);
        assertEquals("اختر المدينة", message());
    }

    @Test
    public void cardImagesAndTheFeeConfirmationOfNetwork55() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(Device.class, "media");
        form("2");
        type("rname", "سالم");
        type("mobileno", "771234567");
        type("amount", "10000");
        pick("curid", 1);
        submit(null);
        assertEquals("يجب تحميل صور البطاقة الشخصية", message());
        // The gallery gives a media URI served by Device; the camera returns no data intent, yet a
        // second image is still added.
        a.studio(null);
        result(a, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
        a.camera(null);
        result(a, null);
        assertEquals(2, ((GridView) a.findViewById(R.id.imageslayout)).getAdapter().getCount());
        submit(null);
        // 10000 plus a fee of 150 is 10150.
        assertEquals("عمولة الارسال 150.00، المبلغ مع العمولة 10150.00", message());
        // OK on the fee question; the passcode prompt opens after it.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        passcode("123456");
        done();
        // 250000 minus 10150.
        assertEquals("239850.00", balance("1", "1"));
        assertEquals(2, ((String) lastRecord().get("images")).split(",").length);
    }

    @Test
    public void bankFeeIsAskedOnceBankCurrencyAndAmountAreSet() {
        form("5");
        pick("bankid", 2);
        pick("curid", 1);
        // No fee question while the amount is still empty.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        type("amount", "20000");
        // With bank 2: 20000 plus a fee of 200 is 20200.
        assertEquals("عمولة الارسال 200.00، المبلغ مع العمولة 20200.00", message());

        // currencies that come from the server after the form is built
        server.find("services", "id", "5").put("fields", "11,3,2,13");
        form("5");
        pick("bankid", 1);
        pick("curid", 1);
        type("amount", "1000");
        // With bank 1: 1000 plus a fee of 5 is 1005.
        assertEquals("عمولة الارسال 5.00، المبلغ مع العمولة 1005.00", message());
    }

    @Test
    public void transferNamesTheClientAndSubmitShowsBalanceThenRecords() {
        form("1");
        type("tocid", "2");
        assertEquals("خالد سعيد", info());
        type("amount", "1000");
        pick("curid", 1);
        submit("123456");
        // 250000 minus 1000; recipient 2 goes from 80000 to 81000.
        assertEquals("249000.00 ريال يمني", text(R.id.txtbalance));
        assertEquals("249000.00 ريال يمني", AppUtils.getPref(a, "balance"));
        assertEquals("81000.00", balance("2", "1"));
        assertEquals("تمت العملية بنجاح، رقم العملية " + lastRecord().get("id"), done());
        assertEquals("2", lastRecord().get("tocid"));
        Intent records = shadowOf(a).getNextStartedActivity();
        assertEquals(GallaryActivity.class.getName(), records.getComponent().getClassName());
        assertEquals("0", records.getStringExtra("section"));
        assertEquals("1", records.getStringExtra("isserver"));
    }

    @Test
    public void failedSubmitShowsTheReasonAndEnablesTheButtonAgain() {
        form("1");
        type("tocid", "99");
        assertEquals("لا يوجد عميل بهذا الرقم", info());
        type("amount", "1000");
        pick("curid", 1);
        int records = server.table("records").size();
        View button = a.findViewById(R.id.btnsubmit);
        submit(null);
        // Disabled while the passcode prompt is open; every failure below enables it again.
        assertFalse(button.isEnabled());
        passcode("000000");
        assertEquals("الرمز السري غير صحيح", message());
        assertTrue(button.isEnabled());
        submit("123456");
        assertEquals("رقم حساب المستلم غير موجود", message());
        type("tocid", "2");
        type("amount", "9999999");
        submit("123456");
        assertEquals("الرصيد غير كاف لاجراء العملية", message());
        assertTrue(button.isEnabled());
        // Failed submits change no balance and add no record.
        assertEquals("250000.00", balance("1", "1"));
        assertEquals(records, server.table("records").size());
    }

    @Test
    public void smsBillNeedsANineDigitMobileAndACategory() {
        form("3");
        View sms = a.findViewById(R.id.btnbillwsms);
        assertEquals(View.VISIBLE, sms.getVisibility());
        type("mobileno", "77123");
        sms.performClick();
        assertEquals("قم بكتابة رقم التلفون بشكل صحيح", message());
        type("mobileno", "771234567");
        sms.performClick();
        assertEquals("اختر الفئة", message());
        pick("category", 2);
        sms.performClick();
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("7000", sent.getDestinationAddress());
        String[] parts = sent.getText().split("@");
        // The second part must equal the app's hash of the first part joined to the stored token.
        assertEquals(AppUtils.hash(parts[0] + AppUtils.getPref(a, "token")), parts[1]);
        // The text is parts[0]@hash@rest; the +2 skips both separators, leaving what follows the
        // hash.
        assertEquals("Y@771234567@0@2@N", sent.getText().substring(parts[0].length() + parts[1].length() + 2));
    }

    @Test
    public void paidPrintPopupOpensThePrintPage() {
        form("3");
        type("mobileno", "771234567");
        pick("category", 1);
        type("amount", "500");
        submit("123456");
        String id = (String) lastRecord().get("id");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnprint).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The record id is in the query and the token comes last, so only the prefix is compared.
        assertTrue(web.getStringExtra("url").startsWith(server.url() + "page/print?id=" + id + "&s=2&j=1&uid=1&token="));
        // 250000 minus 500.
        assertEquals("249500.00", balance("1", "1"));
    }

    @Test
    public void contactPickerFillsTheMobileAndTheName() {
        Robolectric.setupContentProvider(Device.class, "com.android.contacts");
        form("3");
        a.selectContactNumber(null);
        result(a, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        assertEquals("771234567", ((EditText) field("mobileno")).getText().toString());
        assertEquals("سالم", text(R.id.txtmobilename));
    }

    @Test
    public void wifiNetworksMatchTheScanOrAreAllListed() {
        form("7");
        assertEquals(View.VISIBLE, a.findViewById(R.id.linwifi).getVisibility());
        shadowOf((WifiManager) a.getApplicationContext().getSystemService(Activity.WIFI_SERVICE)).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Star(5)", "", "", -50, 2412),
                ShadowScanResult.newInstance("يمن نت", "", "", -60, 2437)));
        ViewGroup buttons = a.findViewById(R.id.linwifi);
        buttons.getChildAt(0).performClick();
        // Button 0 keeps the networks the scan matches: here one, plus the prompt row.
        assertEquals(Arrays.asList("اختر الشبكة", " - Star-Net"), rows("wifinetwork"));
        buttons.getChildAt(1).performClick();
        // Button 1 lists all of them: the prompt plus three networks.
        assertEquals(4, rows("wifinetwork").size());
    }

    @Test
    public void toolbarRefreshReloadsFieldsSelectsAndBalance() {
        form("1");
        server.find("fields", "id", "14").put("field_placeholder", "ملاحظة للمستلم");
        server.table("currencies").add(new java.util.HashMap<String, Object>(Map.of("id", "4", "curr_name", "يورو")));
        server.find("balances", "curid", "1").put("balance", "1000.00");
        // The server rows changed after the form was built, so these checks pass only if the
        // toolbar refresh fetches them again.
        a.getSupportActionBar().getCustomView().performClick();
        TestSupport.settle();
        assertEquals("ملاحظة للمستلم", ((EditText) field("note")).getHint().toString());
        // The prompt row plus four currencies, the added one included.
        assertEquals(5, rows("curid").size());
        assertTrue(text(R.id.txtbalance).startsWith("1000.00 ريال يمني"));
    }

    @Test
    public void cachedFieldsServeTheFormUntilOneIsMissing() {
        TestSupport.open(MainActivity.class, main);
        Map<String, Object> note = server.find("fields", "id", "14");
        String cached = (String) note.get("field_placeholder");
        note.put("field_placeholder", "ملاحظة للمستلم");
        form("1");
        // Home's stored fields serve the form while every listed id is among them, so the new hint
        // is not seen.
        assertEquals(cached, ((EditText) field("note")).getHint().toString());
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.linfields)).indexOfChild((View) field("tocid").getParent()));

        Map<String, Object> added = new java.util.HashMap<>(note);
        added.put("id", "99");
        added.put("field_name", "note2");
        server.table("fields").add(added);
        // Field 99 is not stored, so the form fetches its fields again and note gets the new hint
        // too.
        server.find("services", "id", "1").put("fields", "10,2,3,14,99");
        form("1");
        assertEquals("ملاحظة للمستلم", ((EditText) field("note2")).getHint().toString());
        assertEquals("ملاحظة للمستلم", ((EditText) field("note")).getHint().toString());
    }
}
