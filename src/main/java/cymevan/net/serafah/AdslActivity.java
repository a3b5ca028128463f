/*
 * Screen for paying or querying landline and ADSL numbers against the user's balance. onCreate
 * closes the screen when no session is logged in, binds the views, watches the number field and
 * asks for the balance. query and bill check the inputs and then call submitPayment. billWithSms
 * sends the same payment as a text message instead. Every server request runs as a
 * ServerRequestTask on the thread pool with this activity as listener, so all replies return
 * through onResponse, keyed by the action string given to the task. The number field can also be
 * filled from the contact picker through onActivityResult.
 */
package cymevan.net.serafah;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.b.SessionManager;
import cymevan.net.serafah.b.LocalDatabase;
import cymevan.net.serafah.nagrat.ServerRequestTask;
import cymevan.net.serafah.b.ResponseListener;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class AdslActivity extends AppCompatActivity implements ResponseListener {

    public TextView resultText;
    public EditText numberEdit;
    public EditText amountEdit;
    public Button queryButton, billButton;
    public RadioButton radioButtonADSL, radioButtonLocal;
    public TextView balanceText;
    public TextView nameText;
    private SessionManager session;
    /**
     * Name shown for the entered number, taken from the server reply or the phone's contacts; it
     * is empty when neither gives a name.
     */
    String customerName = "";
    private LocalDatabase mydatabase;
    /**
     * Flag sent with the next balance request. refreshMyData sets it to "1", and loadBalance
     * copies it into the request and then resets it to "0", so only that one request carries "1".
     */
    private String isserver = "0";
    private CheckBox isyoug;
    /**
     * Extra arguments of the latest reply, or null when there were none; onResponse reads the
     * first entry to decide whether to cache the balance.
     */
    private String[] responseArgs;
    /**
     * Request code for the contact picker; onActivityResult acts only on results that carry this
     * code.
     */
    public static int PICK_CONTACT = 409;

    /**
     * Requests the current balance under the action "getbalance"; onResponse writes the reply into
     * balanceText.
     */
    public void loadBalance() {
        String genericUrl = "getbalancebycurid";
        LinkedHashMap<String, String> data = new LinkedHashMap<>();
        data.put("isserver", isserver);
        // The reset comes right after the copy, so a refresh flag set by refreshMyData applies to
        // this one request only.
        isserver = "0";
        String[] address = AppUtils.buildRequest(genericUrl, "POST");
        ServerRequestTask rt = new ServerRequestTask(this, data, null, null, "getbalance");
        rt.listener = this;
        rt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);
    }

    /** Asks the server for the name of the customer that owns the number ("getnametel"). */
    public void loadName(String number) {
        LinkedHashMap<String, String> data = new LinkedHashMap<>();
        data.put("mobile", number);
        String[] address = AppUtils.buildRequest("getnametel", "POST");
        ServerRequestTask rt = new ServerRequestTask(this, data, null, null, "getnametel");
        rt.listener = this;
        rt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);
    }


    /**
     * Sends the amount and number from the text fields to "postadsl" under the action "post".
     * action is "bill" or "query", and numbertype is "5" for ADSL or "4" for a landline, as the
     * callers choose it. The isyoug box is sent as "1" or "0". Each caller disables its own button
     * first, and onResponse enables both buttons again.
     */
    public void submitPayment(String action, String numbertype) {
        String amount = amountEdit.getText().toString();
        String mobile = numberEdit.getText().toString();
        final String genericUrl = "postadsl";
        LinkedHashMap<String, String> data = new LinkedHashMap<>();
        data.put("action", action);
        data.put("mobile", mobile);
        data.put("amount", amount);
        data.put("numtype", numbertype);
        data.put("isyoug", isyoug.isChecked() ? "1" : "0");
        final String[] address = AppUtils.buildRequest(genericUrl, "POST");
        ServerRequestTask rt = new ServerRequestTask(this, data, null, null, "post");
        rt.listener = this;
        rt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);
    }

    /**
     * Handles three actions. "getnametel" only fills the customer name and returns before the
     * buttons are re-enabled. "post" and "getbalance" update the result or balance text. A reply
     * that cannot be read shows the generic read-error toast, and both buttons are still
     * re-enabled afterwards.
     */
    @Override
    public void onResponse(String result, String actionget, String... args) {
        responseArgs = args.length > 0 ? args : null;
        if (actionget.equals("getnametel")) {
            try {
                JSONObject joe = new JSONObject(result);
                String name = joe.getString("Name");
                // A name that contains "!" is treated as no name, so the phone's contacts are
                // tried instead; if they give nothing too, the field is cleared.
                if (!name.contains("!")) {
                    nameText.setText(name);
                } else {
                    name = AppUtils.getContactName(numberEdit.getText().toString().trim(), AdslActivity.this);
                    if (!name.isEmpty())
                        nameText.setText(name);
                    else {
                        nameText.setText("");
                        name = "";
                    }
                }
                customerName = name;
            } catch (Exception ex) {
                // A reply that is not JSON, or that lacks "Name", falls back to the contacts in
                // the same way.
                String name = AppUtils.getContactName(numberEdit.getText().toString().trim(), AdslActivity.this);
                if (!name.isEmpty())
                    nameText.setText(name);
                else {
                    nameText.setText("");
                    name = "";
                }
                customerName = name;
            }
            return;
        } else {
            try {
                JSONObject joe = new JSONObject(result);
                String r = joe.getString("resultCode");
                String msg = joe.getString("resultDesc");
                // Only resultCode "0" counts as success. Any other code just shows resultDesc in
                // the text for that action, without changing the balance or the cache.
                if (r.equals("0")) {
                    if (actionget.equals("post")) {
                        resultText.setText(msg);
                        if (joe.getString("balance") != null) {
                            balanceText.setText(joe.getString("balance"));
                            // The balance is cached in the local database only when the first
                            // extra argument is "0"; a reply without extra arguments is not.
                            if (responseArgs != null && responseArgs[0].equals("0")) {
                                mydatabase.insertAll(mydatabase.balanceTable, AppUtils.parseData(joe));
                                mydatabase.close();
                            }
                        }
                    }
                    if (actionget.equals("getbalance")) {
                        // For a balance reply, resultDesc itself is the text shown as the balance.
                        balanceText.setText(msg);
                        if (responseArgs != null && responseArgs[0].equals("0")) {
                            mydatabase.insertAll(mydatabase.balanceTable, AppUtils.parseData(joe));
                            mydatabase.close();
                        }
                    }
                } else {
                    if (actionget.equals("post"))
                        resultText.setText(msg);
                    if (actionget.equals("getbalance"))
                        balanceText.setText(msg);
                }
            } catch (Exception e) {
                Toast.makeText(this, "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
            }
        }
        billButton.setEnabled(true);
        queryButton.setEnabled(true);
    }

    /**
     * Checks run in order: amount present, amount valid, a type chosen, number present. The first
     * failure becomes the message shown at the end. When all pass, a confirmation dialog names the
     * type, number and amount, and only its positive button disables billButton and submits a
     * "bill" request.
     */
    public void bill(View view) {
        String amount = amountEdit.getText().toString();
        String number = numberEdit.getText().toString();
        String msgt = "";
        if (amount.isEmpty())
            msgt = "من فضلك اكتب المبلغ !";
        else if (!AppUtils.isValidAmount(amount)) {
            msgt = "المبلغ غير صحيح!";
        } else if (!radioButtonADSL.isChecked() && !radioButtonLocal.isChecked())
            msgt = "اختر من فضلك النوع!";
        else if (number.isEmpty()) {
            msgt = "اكتب رقم الهاتف من فضلك!";
        } else {
            String numtype = "";
            String title = "";
            // ADSL maps to numtype "5". Otherwise the landline button must be checked, since the
            // checks above passed, and it maps to "4".
            if (radioButtonADSL.isChecked()) {
                numtype = "5";
                title = "تسديد الانترنت الارضي ADSL";
            } else {
                numtype = "4";
                title = "تسديد الهاتف الثابت";
            }
            // Copied into a final local so the dialog's click listener can capture it.
            final String finalnumbertype = numtype;
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage("   سيتم تسديد  الرقم " + number + " مبلغ: " + amount + " ريال يمني "
                            + " ريال من رصيدك! هل توافق؟")
                    .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            billButton.setEnabled(false);
                            resultText.setText("جاري التنفيذ...");
                            submitPayment("bill", finalnumbertype);
                        }
                    })
                    .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            // Returning skips the error dialog below, which is reached only when a check failed.
            return;
        }
        AppUtils.showMessage(this, "خطأ", msgt);
    }

    /**
     * Makes the same checks as bill, but the confirmed payment goes out as an SMS through
     * AppUtils.sendSms. No server request is made and no button changes, so onResponse is not
     * involved.
     */
    public void billWithSms(View view) {
        String amount = amountEdit.getText().toString();
        String number = numberEdit.getText().toString();
        String msgt = "";
        if (amount.isEmpty())
            msgt = "من فضلك اكتب المبلغ !";
        else if (!AppUtils.isValidAmount(amount)) {
            msgt = "المبلغ غير صحيح!";
        } else if (!radioButtonADSL.isChecked() && !radioButtonLocal.isChecked())
            msgt = "اختر من فضلك النوع!";
        else if (number.isEmpty()) {
            msgt = "اكتب رقم الهاتف من فضلك!";
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage("سيتم تسديد"
                            + " مبلغ: " + amount + "  ريال من رصيدك!"
                            + " للرقم " + number
                            + " هل توافق؟ ")
                    .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A seven-character random key is joined with the session token and
                            // hashed. The message carries the key and the hash but not the token
                            // itself.
                            String imkey = AppUtils.randomString(7);
                            String s = imkey + session.getValue("token");
                            String md5 = AppUtils.hash(s);
                            String flag = "";
                            if (radioButtonADSL.isChecked())
                                flag = "A";
                            else if (radioButtonLocal.isChecked())
                                flag = "L";
                            // Fields are joined by "@": key, hash, type flag ("A" for ADSL, "L"
                            // for landline), number, amount, then the fixed "0" and "N". With key
                            // k, hash h, ADSL checked, number 1234567 and amount 500, the text is
                            // k@h@A@1234567@500@0@N.
                            String msg = imkey + "@" + md5 + "@" + flag + "@" + number + "@" + amount + "@0@N";
                            Toast.makeText(AdslActivity.this, "جاري التنفيذ", Toast.LENGTH_SHORT).show();
                            AppUtils.sendSms(AdslActivity.this, msg);
                        }
                    })
                    .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            return;
        }
        AppUtils.showMessage(this, "خطأ", msgt);
    }

    /**
     * Hides the keyboard when a touch lifts or moves outside the focused EditText; every event is
     * still passed on to the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();
        if (v == null)
            return super.dispatchTouchEvent(event);

        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) &&
                v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Converts the raw screen touch into the parent's coordinates, the same space as
            // getLeft and getTop. Example: a view at screen x 100 with left 20, touched at raw x
            // 90, gives x = 90 + 20 - 100 = 10, which is below 20, so the keyboard is hidden.
            float x = event.getRawX() + v.getLeft() - scrcoords[0];
            float y = event.getRawY() + v.getTop() - scrcoords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                AppUtils.hideKeyboard(this);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Fills the number field from the picked contact's phone number and looks up that number's
        // name in the contacts.
        if (resultCode == Activity.RESULT_OK && reqCode == PICK_CONTACT) {
            Uri contactData = data.getData();
            Cursor c = managedQuery(contactData, null, null, null, null);
            c.moveToFirst();
            String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Strips dashes, brackets, the +967 and 00967 prefixes and then spaces, so "+967
            // 1-234-567" becomes "1234567".
            id = id.replace("-", "");
            id = id.replace(")", "");
            id = id.replace("(", "");
            id = id.replace("+967", "");

            id = id.replace("00967", "");
            id = id.replace(" ", "");
            // Setting the text fires the number watcher, so a seven-character result also starts a
            // server name lookup. That reply can overwrite the name set just below.
            numberEdit.setText(id);
            String name = AppUtils.getContactName(id, AdslActivity.this);
            this.nameText.setText(name);
            this.customerName = name;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adsl);
        session = new SessionManager(this);
        // Without a session the screen closes: the fields its button handlers use are bound only
        // below.
        if (!session.isLoggedIn()) {
            finish();
            return;
        }
        isyoug = findViewById(R.id.isyoug);
        AppUtils.setupToolbar(AdslActivity.this, "الهاتف الثابت والنت الارضي", "adsl");
        // The local database is kept per client: its name is the prefix, then "db", then the
        // session's client_id.
        String dbname = AppUtils.dbPrefix + "db" + session.getValue("client_id");
        mydatabase = new LocalDatabase(this, dbname);
        resultText = findViewById(R.id.txtresult);
        numberEdit = findViewById(R.id.numbertel);
        amountEdit = findViewById(R.id.amount);
        queryButton = findViewById(R.id.btnquery);
        billButton = findViewById(R.id.btnbill);
        radioButtonADSL = findViewById(R.id.radioadsl);
        radioButtonLocal = findViewById(R.id.radiolocal);
        balanceText = findViewById(R.id.txtbalance);
        nameText = findViewById(R.id.txtnametel);

        // Each change whose trimmed text is exactly seven characters starts a name lookup. Other
        // lengths do nothing, and typing the same seven characters again starts another lookup.
        numberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (numberEdit.getText().toString().trim().length() == 7)
                    loadName(numberEdit.getText().toString().trim());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The balance is requested on every creation, with isserver still "0".
        loadBalance();
    }

    /**
     * Checks only the type and the number, because a query sends the amount field as it stands. It
     * then disables queryButton and sends a "query" request with the same type codes as bill.
     */
    public void query(View view) {
        String numberText = numberEdit.getText().toString();
        String msgt = "";
        if (!radioButtonADSL.isChecked() && !radioButtonLocal.isChecked()) {
            msgt = "اختر من فضلك النوع!";
        } else if (numberText.isEmpty()) {
            msgt = "اكتب رقم الهاتف من فضلك!";
        } else {
            String numtype = "";
            if (radioButtonADSL.isChecked())
                numtype = "5";
            else
                numtype = "4";
            queryButton.setEnabled(false);
            resultText.setText("جاري التنفيذ...");
            submitPayment("query", numtype);
            return;
        }
        AppUtils.showMessage(this, "خطأ", msgt);
    }

    /**
     * Requests the balance once with isserver "1"; loadBalance resets the flag for later calls.
     */
    public void refreshMyData() {
        this.isserver = "1";
        loadBalance();
    }


    /**
     * Opens the phone-number picker; the chosen number comes back in onActivityResult under
     * PICK_CONTACT.
     */
    public void selectContactNumber(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, PICK_CONTACT);
    }
}
