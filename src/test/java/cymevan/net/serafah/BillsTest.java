package cymevan.net.serafah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.stub.StubServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric tests of bills, currency exchange, records and printing against a stub server,
 * always with a signed-in client.
 */
@RunWith(RobolectricTestRunner.class)
public class BillsTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void adslQueryAndBillDebitTheClient() {
        AdslActivity a = TestSupport.open(AdslActivity.class, new Intent());
        // The stub's local-currency balance for client 1 is 250000.00.
        assertTrue(text(a, R.id.txtbalance).startsWith("250000.00 ريال يمني"));
        ((RadioButton) a.findViewById(R.id.radioadsl)).setChecked(true);
        type(a, R.id.numbertel, "1234567");
        click(a, R.id.btnquery);
        assertEquals("اسم المشترك: سالم محمد\nالمبلغ المستحق: 3500.00 ريال يمني", text(a, R.id.txtresult));

        type(a, R.id.amount, "1000");
        click(a, R.id.btnbill);
        // The bill is sent only once its confirmation dialog is accepted.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(text(a, R.id.txtresult).startsWith("تم تسديد مبلغ 1000.00 ريال يمني للرقم 1234567"));
        // 250000.00 - 1000 = 249000.00. The subscriber's due goes from 3500.00 to 2500.00.
        assertEquals("249000.00", balance("1"));
        assertEquals("2500.00", server.find("adslbills", "number", "1234567").get("due"));
        assertTrue(text(a, R.id.txtbalance).startsWith("249000.00 ريال يمني"));
        // The bill button is enabled again after the reply.
        assertTrue(a.findViewById(R.id.btnbill).isEnabled());

        // the number is no landline: the stub's failure is shown and the buttons come back
        ((RadioButton) a.findViewById(R.id.radiolocal)).setChecked(true);
        click(a, R.id.btnquery);
        assertEquals("الرقم 1234567 غير موجود في الهاتف الثابت", text(a, R.id.txtresult));
        assertTrue(a.findViewById(R.id.btnquery).isEnabled());
    }

    @Test
    public void pickedContactIsCleanedAndSevenDigitsAskTheName() {
        // Contacts stands in for the device contacts, so the picked data URI can be resolved.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        AdslActivity a = TestSupport.open(AdslActivity.class, new Intent());
        a.findViewById(R.id.btncontact).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        TestSupport.settle();
        // The contact's "+967 (1) 234-567" becomes "1234567": the country code and punctuation are
        // dropped.
        assertEquals("1234567", text(a, R.id.numbertel));
        // A seven-digit number is looked up on the server, which names the subscriber.
        assertEquals("سالم محمد", text(a, R.id.txtnametel));

        // a number the server does not know ("!") falls back to the device contacts
        type(a, R.id.numbertel, "7654321");
        assertEquals("جهة اتصال", text(a, R.id.txtnametel));
    }

    @Test
    public void billBySmsSendsTheSignedText() {
        AdslActivity a = TestSupport.open(AdslActivity.class, new Intent());
        ((RadioButton) a.findViewById(R.id.radiolocal)).setChecked(true);
        type(a, R.id.numbertel, "2345678");
        type(a, R.id.amount, "1500");
        click(a, R.id.btnsms);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The SMS goes to "7000". Its fields are separated by "@", and the second field is the
        // hash of the first followed by the client's token.
        assertEquals("7000", sms.getDestinationAddress());
        String[] parts = sms.getText().split("@");
        assertEquals(AppUtils.hash(parts[0] + server.find("clients", "id", "1").get("token")), parts[1]);
        // Next come the type ("L" for the landline choice), the number, the amount, "0" and "N".
        assertEquals(Arrays.asList("L", "2345678", "1500", "0", "N"), Arrays.asList(parts).subList(2, 7));
    }

    @Test
    public void billChecksRunInOrder() {
        AdslActivity a = TestSupport.open(AdslActivity.class, new Intent());
        // Checks run in order: amount missing, amount zero, no type, no number. None of them
        // debits the balance.
        assertEquals("من فضلك اكتب المبلغ !", message(a, R.id.btnbill));
        type(a, R.id.amount, "0");
        assertEquals("المبلغ غير صحيح!", message(a, R.id.btnbill));
        type(a, R.id.amount, "500");
        assertEquals("اختر من فضلك النوع!", message(a, R.id.btnbill));
        ((RadioButton) a.findViewById(R.id.radioadsl)).setChecked(true);
        assertEquals("اكتب رقم الهاتف من فضلك!", message(a, R.id.btnbill));
        assertEquals("250000.00", balance("1"));
    }

    @Test
    public void currencySaleExchangesAtTheStubAndItsPopupCopiesSendsAndPrints() {
        CurrBSActivity c = TestSupport.open(CurrBSActivity.class, new Intent().putExtra("opt", "0"));
        assertEquals(4, ((Spinner) c.findViewById(R.id.spintocurr)).getCount());
        // Position 3 is the currency with curid "3", of which client 1 holds 400.00.
        select(c, R.id.listcurrency, 3);
        assertEquals("400.00 دولار امريكي", text(c, R.id.txtbalance));
        select(c, R.id.spintocurr, 1);
        assertEquals("250000.00 ريال يمني", text(c, R.id.txtbalance));
        assertEquals("530", text(c, R.id.pb));
        type(c, R.id.amount, "10");
        // 10 x 530 = 5300.0.
        assertEquals("5300.0", text(c, R.id.amountyer));
        click(c, R.id.btnsubmit);
        // Selling 10 takes 400.00 down to 390.00 and adds 5300 to local: 250000.00 + 5300 =
        // 255300.00.
        assertEquals("390.00", balance("3"));
        assertEquals("255300.00", balance("1"));

        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        String note = ((TextView) popup.findViewById(R.id.txtnotepopup)).getText().toString();
        assertTrue(note.endsWith("رقم العملية: 5"));
        popup.findViewById(R.id.btncopy).performClick();
        assertEquals("تم النسخ", ShadowToast.getTextOfLatestToast());
        popup.findViewById(R.id.btnsend).performClick();
        assertEquals(note, shadowOf(c).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        popup.findViewById(R.id.btnprint).performClick();
        // The print URL carries the record id 5 and uid=1. The rest of the query is not checked
        // here.
        assertTrue(shadowOf(c).getNextStartedActivity().getStringExtra("url").startsWith(server.url() + "page/print?id=5&s=-1&j=1&uid=1&"));
    }

    @Test
    public void currencySubmitChecksRunInOrderAndAMissingPriceIsSaid() {
        CurrBSActivity c = TestSupport.open(CurrBSActivity.class, new Intent().putExtra("opt", "1"));
        assertEquals("من فضلك اختر من عمله", message(c, R.id.btnsubmit));
        select(c, R.id.listcurrency, 2);
        assertEquals("من فضلك اختر الى عمله", message(c, R.id.btnsubmit));
        select(c, R.id.spintocurr, 3);
        // A pair without a price is reported as soon as it is chosen, before any submit.
        assertEquals("لم يتم تحديد السعر للعملات التي اخترتها", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("المبلغ في العملة الاجنبية غير صحيح", message(c, R.id.btnsubmit));
        type(c, R.id.amount, "10");
        assertEquals("المبلغ في العملة المحلية غير صحيح", message(c, R.id.btnsubmit));
        // A sale price of "0.00" counts as invalid.
        type(c, R.id.ps, "0.00");
        assertEquals("سعر البيع غير صحيح", message(c, R.id.btnsubmit));
        type(c, R.id.ps, "3.7");
        assertEquals("سعر الشراء غير صحيح", message(c, R.id.btnsubmit));
        // Failed checks leave the button enabled and add no record, so there are still 4.
        assertTrue(c.findViewById(R.id.btnsubmit).isEnabled());
        assertEquals(4, server.table("records").size());
        // a purchase takes the sale price this mode shows, though the reply fills both
        select(c, R.id.listcurrency, 3);
        select(c, R.id.spintocurr, 1);
        // 10 units give 5350.0, against 5300.0 from the buy price in the sale test.
        assertEquals("5350.0", text(c, R.id.amountyer));
    }

    @Test
    public void currencyFormWaitsForNumbersAndForTheSubmitsOwnReply() {
        CurrBSActivity c = TestSupport.open(CurrBSActivity.class, new Intent().putExtra("opt", "0"));
        select(c, R.id.listcurrency, 3);
        select(c, R.id.spintocurr, 1);
        // an amount being typed is no number yet
        type(c, R.id.amount, ".");
        type(c, R.id.pb, "-");
        type(c, R.id.pb, "530");
        // amountyer stays empty while the amount is only ".".
        assertEquals("", text(c, R.id.amountyer));
        type(c, R.id.amount, "10");

        // a balance reply while the submit is out leaves its button off
        c.findViewById(R.id.btnsubmit).performClick();
        // A reply for getbalance arrives while the submit is pending. The button must stay
        // disabled until the submit's own reply.
        c.onResponse("{\"resultCode\":\"0\",\"resultDesc\":\"400.00 دولار امريكي\"}", "getbalance", "0");
        assertFalse(c.findViewById(R.id.btnsubmit).isEnabled());
        TestSupport.settle();
        assertTrue(c.findViewById(R.id.btnsubmit).isEnabled());

        // a done sale without its record id is said plainly, and the form is cleared
        type(c, R.id.amount, "10");
        // A currbsat reply without a record id shows its text in a plain dialog, not the note
        // popup.
        c.onResponse("{\"resultCode\":\"0\",\"resultDesc\":\"تمت العملية\"}", "currbsat", "0");
        assertEquals("تمت العملية", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", text(c, R.id.amount));
    }

    @Test
    public void recalculateAmountFloorsPriceTimesAmountToCents() {
        CurrBSActivity c = TestSupport.open(CurrBSActivity.class, new Intent().putExtra("opt", "0"));
        type(c, R.id.pb, "3.5");
        type(c, R.id.amount, "1.234");
        select(c, R.id.listcurrency, 3);
        // 3.5 x 1.234 = 4.319. Flooring gives 4.31, not the rounded 4.32.
        assertEquals("4.31", text(c, R.id.amountyer));
        // 3.76 x 2.5 is 9.4: a floor of the binary product gave 9.39
        type(c, R.id.pb, "3.76");
        type(c, R.id.amount, "2.5");
        select(c, R.id.listcurrency, 2);
        assertEquals("9.4", text(c, R.id.amountyer));
    }

    @Test
    public void recordsOfADateOpenTheirDetailWhichRefreshes() {
        // With no extras all 4 records are listed. Section "0" with a date lists only that day's
        // records.
        ListView list = TestSupport.open(GallaryActivity.class, new Intent()).findViewById(R.id.listgallary);
        assertEquals(4, list.getAdapter().getCount());
        GallaryActivity g = TestSupport.open(GallaryActivity.class, new Intent().putExtra("section", "0").putExtra("date", "2024-05-01"));
        list = g.findViewById(R.id.listgallary);
        // Each item is the title, a newline, then the date.
        assertEquals("تحويل الى عميل\n2024-05-01", list.getAdapter().getItem(0));
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(g).getNextStartedActivity();
        assertEquals("1", open.getStringExtra("id"));

        DetailActivity d = TestSupport.open(DetailActivity.class, open);
        // Money is shown with thousands separators and two decimals.
        assertEquals(Arrays.asList("رقم العملية: 1", "العملية: تحويل الى عميل", "التاريخ: 2024-05-01", "المبلغ: 15,000.00",
                "الرسوم: 150.00", "رقم حساب المستلم: 2", "ملاحظة: ايجار", "العملة: ريال يمني"), lines(d));
        server.find("records", "id", "1").put("note", "ايجار مايو");
        // The action bar's custom view reloads the detail from the server.
        d.getSupportActionBar().getCustomView().performClick();
        TestSupport.settle();
        assertEquals("ملاحظة: ايجار مايو", lines(d).get(6));
    }

    @Test
    public void detailLabelsOneAndZeroAndFormatsMoney() {
        List<String> bill = lines(TestSupport.open(DetailActivity.class, detail("2")));
        // Flag fields are shown as labels such as "نعم", "منفذة" and "معلقة" rather than raw
        // values.
        assertTrue(bill.containsAll(Arrays.asList("المبلغ: 3,000.00", "isyoug: نعم", "الحالة: منفذة")));
        List<String> sale = lines(TestSupport.open(DetailActivity.class, detail("3")));
        assertTrue(sale.containsAll(Arrays.asList("المبلغ: 100.00", "المبلغ المقابل: 53,000.00", "الحالة: معلقة")));
        // a zero fee and amount are left out
        assertEquals(Arrays.asList("رقم العملية: 4", "العملية: تم تحديث اسعار الصرف", "التاريخ: 2024-05-03", "العملة: ريال يمني"),
                lines(TestSupport.open(DetailActivity.class, detail("4"))));
    }

    @Test
    @Config(shadows = PrintShadow.class)
    public void printPageShowsTheRecordAndPrintOpensTheDialog() throws Exception {
        CurrBSActivity c = TestSupport.open(CurrBSActivity.class, new Intent().putExtra("opt", "0"));
        // Opens the popup for record 3 directly, without making a sale.
        c.showNotePopup("بيع عملة", "", "3");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnprint).performClick();
        WebActivity w = TestSupport.open(WebActivity.class, shadowOf(c).getNextStartedActivity());
        String url = shadowOf((WebView) w.findViewById(R.id.webView)).getLastLoadedUrl();
        String page = fetch(url);
        // fetch prefixes the HTTP status, so "200" is followed by the page body.
        assertTrue(page, page.startsWith("200") && page.contains("<h3>بيع عملة مباشر</h3>") && page.contains("المبلغ المقابل: 53000.00"));
        // A changed key must be refused with 403.
        assertTrue(fetch(url.replace("&key=", "&key=x")).startsWith("403"));

        w.findViewById(R.id.btnprint).performClick();
        w.findViewById(R.id.txtpdf).performClick();
        // The print button and txtpdf both send a job named "Payments تصدير".
        assertEquals(Arrays.asList("Payments تصدير", "Payments تصدير"), PrintShadow.jobs);
    }

    /** Records the print jobs the system print dialog was asked to open. */
    @Implements(PrintManager.class)
    public static class PrintShadow {
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            return null;
        }
    }

    /** The device contacts: one contact for every number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            c.addRow(new Object[]{"جهة اتصال", "+967 (1) 234-567"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Intent detail(String id) {
        // An empty title and section "0", with the record id to show.
        return new Intent().putExtra("title", "").putExtra("section", "0").putExtra("id", id);
    }

    private String balance(String curid) {
        // Balances are stored as strings such as "249000.00". Returns null if client 1 has no row
        // for that currency.
        for (Map<String, Object> b : server.table("balances")) {
            if (b.get("client_id").equals("1") && b.get("curid").equals(curid)) return (String) b.get("balance");
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
        // Settles after typing, because these forms react to text changes: the name lookup and the
        // amountyer recalculation.
        TestSupport.settle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        TestSupport.settle();
    }

    private static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        TestSupport.settle();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
    }

    private static String message(Activity a, int button) {
        click(a, button);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static List<String> lines(DetailActivity d) {
        ViewGroup box = d.findViewById(R.id.lindetail);
        List<String> lines = new ArrayList<>();
        // Every child of lindetail is taken to be a TextView.
        for (int i = 0; i < box.getChildCount(); i++) lines.add(((TextView) box.getChildAt(i)).getText().toString());
        return lines;
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        int code = c.getResponseCode();
        // For codes other than 200 the error stream is read, so the body of a 403 is returned as
        // well.
        try (InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream()) {
            return code + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
