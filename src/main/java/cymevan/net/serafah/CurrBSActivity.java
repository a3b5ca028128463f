/*
 * Runs a direct currency sale or buy. The opt extra picks the mode, both spinners share one
 * currency list, and every server reply comes back through onResponse, dispatched on the request
 * type. onCreate reads opt, wires the views and listeners in initViews, then asks for the balance
 * and the currency list. Picking a currency in either spinner fetches that currency's balance,
 * asks for the pair's prices once both spinners hold a choice, and recomputes the local amount
 * from the price field the mode uses. submit checks every field, disables its button and posts the
 * deal; the reply shows a note popup, clears the form and enables the button again.
 */
package cymevan.net.serafah;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.b.SessionManager;
import cymevan.net.serafah.b.LocalDatabase;
import cymevan.net.serafah.nagrat.ServerRequestTask;
import cymevan.net.serafah.b.ResponseListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class CurrBSActivity extends AppCompatActivity implements ResponseListener{
    private TextView balanceText;
    private Spinner currencySpinner;
    private Spinner toCurrencySpinner;
    private EditText amountInput;
    private EditText amountYerInput;
    private EditText salePriceInput;
    private EditText buyPriceInput;
    /**
     * Shared lookup for both spinners: spinner position p (p of 1 or more) maps to
     * currencies.get(p - 1), because position 0 of each spinner is a prompt row. It stays null
     * until the currency reply arrives, and the spinners have no items before then.
     */
    private ArrayList<LinkedHashMap<String, Object>> currencies;
    private SessionManager sm;
    private String[] responseArgs;
    private LocalDatabase db;
    private String fromServer = "0";
    /**
     * Mode from the opt extra: "0" makes the buy price field drive the local amount, and any other
     * value makes the sale price field drive it. Only "0" and "1" also set a title and switch
     * which price field is shown.
     */
    private String opt = "";
    /**
     * Toolbar title, also used as the title of most message boxes; it stays empty when opt is
     * neither "0" nor "1".
     */
    private String title = "";
    /**
     * The submit button last pressed; null until submit runs, which is why onResponse checks it
     * before enabling it.
     */
    private Button btnpress;

    /**
     * Must run before any request, because it creates sm and db, which the spinner fillers use for
     * caching. The database name carries the session's client_id, so each client_id gets its own
     * local store.
     */
    public void initViews() {
        sm = new SessionManager(this);
        db = new LocalDatabase(this, AppUtils.dbPrefix + "db" + sm.getValue("client_id"));
        balanceText = findViewById(R.id.txtbalance);
        currencySpinner = findViewById(R.id.listcurrency);
        amountInput = findViewById(R.id.amount);
        amountYerInput = findViewById(R.id.amountyer);
        // Disabled because only the watchers and recalculateAmount write this field.
        amountYerInput.setEnabled(false);
        salePriceInput = findViewById(R.id.ps);
        buyPriceInput = findViewById(R.id.pb);
        toCurrencySpinner = findViewById(R.id.spintocurr);

        // Each price watcher fills the local amount only when its field is the one the mode uses (as
        // recalculateAmount picks it), without rounding. recalculateAmount floors to two
        // decimals, so the same inputs can show 12.345 here and 12.34 after a spinner change. A
        // price or amount that is no number yet, such as "." or "-", leaves the local amount as
        // it is.
        salePriceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String pricestr = salePriceInput.getText().toString();
                String amtstr = amountInput.getText().toString();
                // For opt "0" this watcher does nothing, because the buy price drives the amount
                // then. Example: price "0.1" and amount "3" give 0.1 * 3 = 0.30000000000000004 in
                // double arithmetic, and that is shown as is.
                if (opt.equals("0") || !AppUtils.isNumeric(pricestr) || !AppUtils.isNumeric(amtstr)) {
                    return;
                }
                Double sp = Double.parseDouble(pricestr);
                Double sa = Double.parseDouble(amtstr);
                Double tc = sp * sa;
                amountYerInput.setText(String.valueOf(tc));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        buyPriceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String pricestr = buyPriceInput.getText().toString();
                String amtstr = amountInput.getText().toString();
                // Mirror of the sale watcher: it acts only when opt is "0".
                if (!opt.equals("0") || !AppUtils.isNumeric(pricestr) || !AppUtils.isNumeric(amtstr)) {
                    return;
                }
                Double sp = Double.parseDouble(pricestr);
                Double sa = Double.parseDouble(amtstr);
                Double tc = sp * sa;
                amountYerInput.setText(String.valueOf(tc));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike the price watchers it needs no opt check, because the ternary already
                // picks the buy price for opt "0" and the sale price otherwise.
                EditText e = opt.equals("0") ? buyPriceInput : salePriceInput;
                String pricestr = e.getText().toString();
                String amtstr = amountInput.getText().toString();
                if (!AppUtils.isNumeric(pricestr) || !AppUtils.isNumeric(amtstr)) {
                    return;
                }
                Double sp = Double.parseDouble(pricestr);
                Double sa = Double.parseDouble(amtstr);
                Double tc = sp * sa;
                amountYerInput.setText(String.valueOf(tc));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 is the prompt row, so a reset to it, as submit does with
                // setSelection(0), requests nothing.
                if (pos <= 0) {
                    return;
                }
                amountYerInput.setVisibility(View.VISIBLE);
                // With opt neither "0" nor "1" both stay null, and the price fields keep the
                // visibility the layout gives them.
                EditText hide = null, show = null;
                if (opt.equals("0")) {//بيع
                    hide = salePriceInput;
                    show = buyPriceInput;
                } else if (opt.equals("1")) {
                    hide = buyPriceInput;
                    show = salePriceInput;
                }
                if (hide != null) {
                    hide.setVisibility(View.GONE);
                    show.setVisibility(View.VISIBLE);
                }

                LinkedHashMap<String, Object> hm = currencies.get(pos - 1);
                String curid = hm.get("id").toString();
                // The balance shown follows the spinner touched last, since each listener asks for
                // the balance of its own pick. loadPrices is asynchronous, so recalculateAmount
                // below still uses the prices already in the fields. When the price reply later
                // sets the fields, the watchers recompute the amount again, unrounded.
                loadBalance(curid);
                loadPrices();
                recalculateAmount();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Same steps as the source spinner, except that the balance requested is that of the
        // target currency.
        toCurrencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos <= 0) {
                    return;
                }
                amountYerInput.setVisibility(View.VISIBLE);
                EditText hide = null, show = null;
                if (opt.equals("0")) {//بيع
                    hide = salePriceInput;
                    show = buyPriceInput;
                } else if (opt.equals("1")) {
                    hide = buyPriceInput;
                    show = salePriceInput;
                }
                if (hide != null) {
                    hide.setVisibility(View.GONE);
                    show.setVisibility(View.VISIBLE);
                }

                LinkedHashMap<String, Object> hm = currencies.get(pos - 1);
                String curid = hm.get("id").toString();
                loadBalance(curid);
                loadPrices();
                recalculateAmount();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Asynchronous. The result comes back through onResponse with type "getbalance". A curid
     * of "0" is used at startup, before any currency is picked.
     */
    public void loadBalance(String curid) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("curid", curid);
        String[] urls = AppUtils.buildRequest("getbalancebycurid", "POST");
        ServerRequestTask task = new ServerRequestTask(CurrBSActivity.this, params, null, null, "getbalance");
        task.listener = this;
        // THREAD_POOL_EXECUTOR runs this alongside the currency and price requests instead of
        // queuing it behind them, so replies may come back in any order.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Shows the submit result text with close, copy, share and print buttons; id is the inserted
     * record id, used only to build the print link. setCancelable(true) lets the back key close it
     * too.
     */
    public void showNotePopup(final String content, String date, final String id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CurrBSActivity.this);
        View view = getLayoutInflater().inflate(R.layout.custom_popup_note, null);
        final TextView txtcontent = view.findViewById(R.id.txtnotepopup);
        txtcontent.setText(content);
        builder.setCancelable(true);
        builder.setView(view);
        // builder.show() both creates and displays the dialog; its result is kept so the close
        // button can dismiss it.
        final AlertDialog show = builder.show();

        Button bclose = view.findViewById(R.id.btnclose);
        bclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show.dismiss();
            }
        });

        Button bcopy = view.findViewById(R.id.btncopy);
        bcopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The text serves as both the clip label and the clip content. Any failure,
                    // such as a missing clipboard service, is swallowed and no toast appears.
                    ClipData clip = ClipData.newPlainText(content, content);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(CurrBSActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            }
        });
        Button bsend = view.findViewById(R.id.btnsend);
        bsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                sendIntent.setType("text/plain");
                // Started without a chooser wrapper, so the system's default handling of
                // ACTION_SEND applies.
                startActivity(sendIntent);
            }
        });

        Button bprint = view.findViewById(R.id.btnprint);
        bprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String token = sm.getValue("token");
                String k = AppUtils.randomString(8);
                // The session token itself never enters the link. The link carries the hash of k
                // followed by the token, plus k itself, with k taken from
                // AppUtils.randomString(8).
                String token2 = AppUtils.hash(k + token);
                String uid = sm.getValue("client_id");
                String purl = AppUtils.baseUrl + "page/print?id=" + id + "&s=-1&j=1&uid=" + uid + "&token=" + token2 + "&key=" + k + "&sap=1&sm=";
                Intent i = new Intent();
                i.setClass(CurrBSActivity.this, WebActivity.class);
                i.putExtra("url", purl);
                i.putExtra("sm", "");
                startActivity(i);

            }
        });
    }

    /**
     * Single callback for every request on this screen, dispatched on type. Any non-"0" resultCode
     * shows resultDesc whatever the type. Any parse error ends in a generic toast. The submit
     * button is enabled again by the submit's own reply, whatever it holds.
     */
    @Override
    public void onResponse(String response, String type, String... args) {
        // args[0] is later read as "0" to decide whether the currency list gets cached.
        responseArgs = args.length > 0 ? args : null;
        try {
            JSONObject jObj = new JSONObject(response);
            String resultCode = jObj.getString("resultCode");
            String resultDesc = jObj.getString("resultDesc");
            if (!resultCode.equals("0")) {
                AppUtils.showMessage(CurrBSActivity.this, title, resultDesc, 1, null, null);
            } else if (type.equals("getbalance")) {
                balanceText.setText(resultDesc);
            } else if (type.equals("getcurrencies")) {
                // The same reply is parsed once for each spinner, and currencies ends up as the
                // list handed to fillToSpinner.
                fillFromSpinner(AppUtils.parseData(jObj));
                fillToSpinner(AppUtils.parseData(jObj));
            } else if (type.equals("currbsat")) {
                // A reply without inserted_id shows resultDesc in a plain message instead of the
                // popup.
                if (jObj.opt("inserted_id") != null) {
                    showNotePopup(resultDesc, "", jObj.getString("inserted_id"));
                } else {
                    AppUtils.showMessage(CurrBSActivity.this, title, resultDesc, 1, null, null);
                }
                // The form is cleared after either message. Only the source spinner goes back to
                // its prompt; the target currency stays picked, so picking a new source currency
                // asks for prices at once.
                amountYerInput.setText("");
                amountInput.setText("");
                salePriceInput.setText("");
                buyPriceInput.setText("");
                currencySpinner.setSelection(0);
            } else if (type.equals("getcurrbsnprice")) {
                ArrayList<HashMap<String, String>> data = AppUtils.jsonToList(jObj);
                if (data != null && data.size() > 0) {
                    // Only the first row counts. Setting both price fields fires both price
                    // watchers, and the one whose field the mode uses rewrites the local amount
                    // unrounded.
                    String curr_price = data.get(0).get("curr_price");
                    String curr_buy = data.get(0).get("curr_buy");
                    salePriceInput.setText(curr_price);
                    buyPriceInput.setText(curr_buy);
                } else {
                    // With no rows, the old prices stay in the fields and the amount stays
                    // computed from them.
                    AppUtils.showMessage(CurrBSActivity.this, "", "لم يتم تحديد السعر للعملات التي اخترتها");
                }
            }
        } catch (Exception e) {
            // Reached for a body that is not JSON, for a missing resultCode or resultDesc, and for
            // any error thrown by the fill and display steps above.
            Toast.makeText(this, "" + "خطأ اثناء قراءة البيانات", Toast.LENGTH_SHORT).show();
        }

        if (btnpress != null && type.equals("currbsat")) {
            btnpress.setEnabled(true);
        }
    }

    /**
     * Stores the list as the shared lookup for both spinners. When responseArgs[0] is "0" it is also
     * cached locally, and the database is closed right after.
     */
    public void fillFromSpinner(ArrayList<LinkedHashMap<String, Object>> listObjects) {
        this.currencies = listObjects;
        if (listObjects != null && listObjects.size() > 0 && responseArgs != null && responseArgs[0].equals("0")) {
            db.insertAll(db.currenciesTable, listObjects);
            db.close();
        }
        ArrayList<String> list = new ArrayList<>();
        list.add("اختر من عمله");
        // Each row needs a curr_name; a missing one throws, and onResponse's catch turns that into
        // its generic toast.
        for (int i = 0; i < listObjects.size(); i++) {
            list.add(listObjects.get(i).get("curr_name").toString());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, list);
        currencySpinner.setAdapter(dataAdapter);
    }

    /**
     * Computes the same product as the watchers, but in BigDecimal from the raw strings, floored
     * to two decimals. Example: price "250.5" and amount "3.333" give 834.9165, floored to 834.91.
     * FLOOR goes toward negative infinity, so -1.005 becomes -1.01. The result is printed through
     * String.valueOf of a double, so 834.90 shows as "834.9" and 12345678.0 as "1.2345678E7".
     */
    public void recalculateAmount() {
        EditText e = opt.equals("0") ? buyPriceInput : salePriceInput;
        String pricestr = e.getText().toString();
        String amtstr = amountInput.getText().toString();
        if (!AppUtils.isNumeric(pricestr) || !AppUtils.isNumeric(amtstr)) {
            return;
        }

        Double tc = new BigDecimal(pricestr).multiply(new BigDecimal(amtstr)).setScale(2, RoundingMode.FLOOR).doubleValue();
        amountYerInput.setText(String.valueOf(tc));
    }

    /**
     * Fills the target spinner from the same reply as fillFromSpinner, with the same caching rule
     * and its own prompt row. It also replaces currencies, so both spinners index into this list.
     */
    public void fillToSpinner(ArrayList<LinkedHashMap<String, Object>> listObjects) {
        this.currencies = listObjects;
        if (listObjects != null && listObjects.size() > 0 && responseArgs != null && responseArgs[0].equals("0")) {
            db.insertAll(db.currenciesTable, listObjects);
            db.close();
        }
        ArrayList<String> list = new ArrayList<>();
        list.add("اختر الى عمله");
        for (int i = 0; i < listObjects.size(); i++) {
            list.add(listObjects.get(i).get("curr_name").toString());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, list);
        toCurrencySpinner.setAdapter(dataAdapter);
    }

    /**
     * Always asks with isserver "1"; the reply, typed "getcurrencies", fills both spinners.
     */
    public void loadCurrencies() {
        LinkedHashMap<String, String> params = new LinkedHashMap();
        params.put("isserver", "1");
        fromServer = "0";
        String[] urls = AppUtils.buildRequest("getcurrencies", "POST");
        ServerRequestTask task = new ServerRequestTask(CurrBSActivity.this, params, null, null, "getcurrencies");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    public void loadPrices() {
        // Prices belong to a pair, so nothing is asked until both spinners hold a real currency;
        // the first pick alone loads only the balance.
        if (currencySpinner.getSelectedItemPosition() <= 0 || toCurrencySpinner.getSelectedItemPosition() <= 0) {
            return;
        }
        String mcrid = currencies.get(currencySpinner.getSelectedItemPosition() - 1).get("id").toString();
        String tocurr = currencies.get(toCurrencySpinner.getSelectedItemPosition() - 1).get("id").toString();
        LinkedHashMap<String, String> params = new LinkedHashMap();
        params.put("isserver", "1");
        params.put("mcrid", mcrid);
        params.put("tocurr", tocurr);

        fromServer = "0";
        String[] urls = AppUtils.buildRequest("getcurrbsnprice", "POST");
        ServerRequestTask task = new ServerRequestTask(CurrBSActivity.this, params, null, null, "getcurrbsnprice");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_curr_bs);
        // Without extras or an opt extra, opt stays "". That acts like "1" for the amount math,
        // but it sets no title and hides no price field.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.get("opt") != null) {
                opt = extras.getString("opt");
            }
        }
        // initViews comes first because the replies to the requests below write into the views and
        // db it sets up.
        initViews();
        if (opt.equals("0")) {
            title = "بيع عملة مباشر";
        } else if (opt.equals("1")) {
            title = "شراء عملة مباشر";
        }
        AppUtils.setupToolbar(this, title, "currbs");
        loadBalance("0");
        loadCurrencies();
    }

    /**
     * Reloads the currency list, so both spinners get new adapters from the reply, and asks for
     * the balance again with curid "0".
     */
    public void refreshMyData() {
        fromServer = "1";
        loadCurrencies();
        fromServer = "1";
        loadBalance("0");
    }

    /**
     * Keeps the pressed button so onResponse can enable it again. It is disabled only after
     * every check passes, so a second tap cannot send a duplicate request while one is in flight.
     */
    public void submit(View v) {
        btnpress = (Button) v;
        String amt = amountInput.getText().toString();
        String amtyer = amountYerInput.getText().toString();
        String psale = salePriceInput.getText().toString();
        String pbuy = buyPriceInput.getText().toString();
        // Checks run in a fixed order and stop at the first failure: source currency, target
        // currency, foreign amount, local amount, sale price, buy price.
        if (currencySpinner.getSelectedItemPosition() <= 0) {
            AppUtils.showMessage(CurrBSActivity.this, title, "من فضلك اختر من عمله", 1, null, null);
            return;
        }

        if (toCurrencySpinner.getSelectedItemPosition() <= 0) {
            AppUtils.showMessage(CurrBSActivity.this, title, "من فضلك اختر الى عمله", 1, null, null);
            return;
        }

        String tocurr = currencies.get(toCurrencySpinner.getSelectedItemPosition() - 1).get("id").toString();
        String crid = currencies.get(currencySpinner.getSelectedItemPosition() - 1).get("id").toString();
        if (amt.equals("") || amt.equals("0") || !AppUtils.isNumeric(amt)) {
            AppUtils.showMessage(CurrBSActivity.this, title, "المبلغ في العملة الاجنبية غير صحيح", 1, null, null);
            return;
        }

        if (amtyer.equals("") || amtyer.equals("0") || !AppUtils.isNumeric(amtyer)) {
            AppUtils.showMessage(CurrBSActivity.this, title, "المبلغ في العملة المحلية غير صحيح", 1, null, null);
            return;
        }
        // Both prices are required whatever the mode, since both are sent.
        if (psale.equals("") || psale.equals("0") || psale.equals("0.00") || !AppUtils.isNumeric(psale)) {
            AppUtils.showMessage(CurrBSActivity.this, title, "سعر البيع غير صحيح", 1, null, null);
            return;
        }
        if (pbuy.equals("") || pbuy.equals("0") || pbuy.equals("0.00") || !AppUtils.isNumeric(pbuy)) {
            AppUtils.showMessage(CurrBSActivity.this, title, "سعر الشراء غير صحيح", 1, null, null);
            return;
        }
        btnpress.setEnabled(false);
        LinkedHashMap<String, String> params = new LinkedHashMap();
        params.put("crid", crid);
        params.put("amt", amt);
        // amtyer is sent as shown, so its rounding depends on whether a watcher or
        // recalculateAmount wrote it last.
        params.put("amtyer", amtyer);
        params.put("psale", psale);
        params.put("pbuy", pbuy);
        // opt carries the mode; crid is the source currency and tocurr the target currency.
        params.put("opt", opt);
        params.put("tocurr", tocurr);
        String[] urls = AppUtils.buildRequest("currbsat", "POST");
        ServerRequestTask task = new ServerRequestTask(CurrBSActivity.this, params, null, null, "currbsat");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }
}
