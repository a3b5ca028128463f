/*
 * Builds a service form at run time and submits it. The field definitions are requested under the
 * tag "getfields", and each definition becomes a text input, a spinner, the checkbox or an image
 * grid inside fieldsContainer. Every request is a ServerRequestTask whose reply comes back to
 * onResponse tagged with a string: a fixed tag, or a field name for the option lists of a select.
 * fieldsByName and optionsByField are shared by rendering, the spinner listeners, checkPercent and
 * postForm. Each spinner's row 0 is a placeholder, so spinner position p maps to option index p-1.
 * isServerFlag is read, and reset to "0", by whichever request reads it next.
 */
package cymevan.net.serafah;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cymevan.net.serafah.a.ImageGridAdapter;
import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.b.SessionManager;
import cymevan.net.serafah.b.LocalDatabase;
import cymevan.net.serafah.nagrat.ServerRequestTask;
import cymevan.net.serafah.b.ResponseListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class SubmitActivity extends  AppCompatActivity implements ResponseListener {
    /**
     * Set by camera() just before the capture intent starts; read back when request code 2
     * returns.
     */
    private Uri photoUri;
    /**
     * Comma-separated ids from the "fields" extra. renderFields compares how many ids there are
     * with how many definitions came back.
     */
    private String fieldsSpec = "";
    private TextView balanceView;
    /**
     * Sent as "isserver" by loadFields, loadBalance and loadDataTable, and each resets it to "0"
     * right after reading it. A "1" therefore applies only to the very next of those requests.
     */
    private String isServerFlag = "0";
    private LocalDatabase database;
    /**
     * Last currency id picked in the "curid" spinner; "0" until a pick is made. Used by
     * checkPercent(String) and by the balance reload in refreshMyData.
     */
    private String currencyId = "0";
    /**
     * Taken from the "snetwork" extra. It picks the SMS button, the letter used in billWSms, the
     * "501" commission checks and the "55" check done before submitting.
     */
    private String networkType = "";
    private String title = "";
    private String fieldsSort = "";
    /**
     * Set only when a field named "mobileno" is rendered and null otherwise; the contact picker
     * and billWSms read it.
     */
    private EditText mobileInput;
    private TextView mobileNameView;
    private LinearLayout fieldsContainer,wifiContainer;
    private EditText amountInput;
    /**
     * Shown only when a definition named "isyoug" arrives; postForm sends its state as "1" or "0".
     */
    private CheckBox isYougCheckBox;
    private String serviceId;
    private Button submitButton;
    /**
     * Request code for the gallery pick; the camera uses the literal 2 and the contact pick uses
     * contactRequestCode.
     */
    private int imageRequestCode = 1;
    public static int contactRequestCode = 409;
    /**
     * Holds the option rows of each select, keyed by field name, in spinner order without the
     * placeholder.
     */
    LinkedHashMap<String, ArrayList<LinkedHashMap<String, Object>>> optionsByField;
    /**
     * Holds each definition by field_name in arrival order; a repeated name replaces the earlier
     * entry. postForm walks it to build the request. onResponse uses its keys to tell option-list
     * replies apart, because loadDataTable tags each request with the field name.
     */
    LinkedHashMap<String, LinkedHashMap<String, Object>> fieldsByName;
    private Button billWsmsButton;
    /**
     * Prepared image paths in the order they were added; they are shown in the grid and uploaded
     * as files on submit.
     */
    private ArrayList<String> imagePaths;
    /**
     * Category picked in a select for SMS-bill networks. "0" means none, and billWSms refuses to
     * send in that case.
     */
    private String categoryId = "0";
    /**
     * For these network codes the SMS button is shown and renderOptions tracks categoryId.
     */
    private String[] networkCodes= { "77", "777", "73", "17", "70", "93", "62", "95"} ;
    private TextView infoView;
    private SessionManager session;
   private Spinner currencySpinner,bankSpinner;
    /**
     * Choose between the two letters billWSms uses for the matching networks; both start false.
     */
    private boolean isFirstOption = false, isSecondOption = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view lookup below needs this layout to be set first.
        setContentView(R.layout.activity_submit);
        session = new SessionManager(this);
        // With no session the screen closes; none of the views or fields below are set up, and
        // its button handlers need them.
        if(!session.isLoggedIn()) {
            finish();
            return;
        }
        // The checkbox comes from the layout itself, not from a definition, so it is found before
        // any field is rendered.
        isYougCheckBox=findViewById(R.id.isyoug);
        initViews();
        // getExtras() must not be null, and the starting intent must carry "fields", "title",
        // "id", "snetwork" and "fields_sort".
        fieldsSpec = getIntent().getExtras().getString("fields");
        title = getIntent().getExtras().getString("title");
        serviceId = getIntent().getExtras().getString("id");
        networkType = getIntent().getExtras().getString("snetwork");
        fieldsSort = getIntent().getExtras().getString("fields_sort");

        // Only starts the request; the views are built later, when the "getfields" reply reaches
        // renderFields.
        loadFields(fieldsSpec);
        AppUtils.setupToolbar(this,title, "submit");
        // Shows the balance for currency "0" until a currency is picked in a "curid" select.
        loadBalance("0");
        if(Arrays.asList(networkCodes).contains(networkType)) {
            billWsmsButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Creates the shared maps and lists, plus a local database named from AppUtils.dbPrefix, "db"
     * and the session's client_id. It must run before loadFields, because renderFields and
     * onResponse write into these objects.
     */
    public void initViews(){
        session = new SessionManager(this);
        dynamicFieldNames = new ArrayList<>();
        database = new LocalDatabase(this,AppUtils.dbPrefix+"db"+session.getValue("client_id"));
        optionsByField = new LinkedHashMap<>();
        fieldsContainer = findViewById(R.id.linfields);
        fieldsByName = new LinkedHashMap<>();
        imagePaths = new ArrayList<>();
        balanceView = findViewById(R.id.txtbalance);
        wifiContainer = findViewById(R.id.linwifi);
        billWsmsButton = findViewById(R.id.btnbillwsms);
    }

    /**
     * Sends the ids, the service id, the sort order and the current isServerFlag under the tag
     * "getfields". The flag goes back to "0" once it is put in the map, so later requests default
     * to "0".
     */
    public void loadFields(String ids){
        LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
        hashMap.put("ids",ids);
        hashMap.put("srvcid",serviceId);
        hashMap.put("getfields","1");
        hashMap.put("fields_sort",fieldsSort);
        hashMap.put("isserver",isServerFlag);
        isServerFlag = "0";
        String[] addressArr = AppUtils.buildRequest("getfields", "POST");
        ServerRequestTask apiRequestTask = new ServerRequestTask(this, hashMap, null, null, "getfields");
        apiRequestTask.listener = this;
        apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addressArr);

    }

    ArrayList<LinkedHashMap<String, Object>> fieldDefinitions;
    /**
     * Extra values from the latest reply. When the first one is "0", the rows that came back are
     * written into the local database. The local replays in this file pass "1", so their rows are
     * not written back.
     */
    private String[] extraArgs;
    // code is the tag the request was started with
    @Override
    public void onResponse(String response,String code, String... params){
        // An empty array becomes null, so each later check guards against null before reading
        // extraArgs[0].
        extraArgs= params.length>0?params:null;
        try {
            JSONObject jsonObject  = new JSONObject(response);
            String resultCode = jsonObject.getString("resultCode");
            String resultDesc = jsonObject.getString("resultDesc");
            if(resultCode.equals("0")){
                if(code.equals("getfields")){
                    fieldDefinitions = AppUtils.parseData(jsonObject);
                    // The definitions are kept in fieldDefinitions as well as being rendered.
                    renderFields(fieldDefinitions);
                    return;
                }

                if(fieldsByName.containsKey(code)){
                    // Replies from loadDataTable and the local "wifinetwork" replay land here, but
                    // the replay lands here only if a field named "wifinetwork" exists.
                    renderOptions(AppUtils.parseData(jsonObject), code);
                    return;
                }

                if(code.equals("submit") ){

                    // Re-enables the button that postForm disabled while the request was running.
                    submitButton.setEnabled(true);
                    // update balance
                    if(jsonObject.getString("balance")!=null) {
                        // The new balance replaces both the shown value and the saved one.
                        balanceView.setText(jsonObject.getString("balance"));
                        AppUtils.saveBalance(this,jsonObject.getString("balance"));
                        if(extraArgs!=null && extraArgs[0].equals("0")){
                            database.insertAll(database.balanceTable,AppUtils.parseData(jsonObject));
                            database.close();
                        }

                    }
                    // Saved in the session under "isserversubmit".
                    session.save("isserversubmit","1");
                    // A print id turns the result into the note popup and keeps this screen open.
                    // "idpaidprint" is checked first and passes 2 as livePrint; "iddailyprint"
                    // passes 3.
                    if(jsonObject.has("idpaidprint") && jsonObject.get("idpaidprint")!=null){
                        showNotePopup(resultDesc,jsonObject.getString("idpaidprint"), 2);
                        return;

                    }

                    if(jsonObject.has("iddailyprint") && jsonObject.get("iddailyprint")!=null){
                        showNotePopup(resultDesc,jsonObject.getString("iddailyprint"), 3);
                        return;

                    }

                    // With no print id, the only way out of this dialog opens GallaryActivity with
                    // section "0" and isserver "1", then closes this screen.
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                    builder.setMessage(resultDesc).setCancelable(false).setTitle(title).
                            setPositiveButton("تم", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    Intent intent = new Intent();
                                    intent.setClass(SubmitActivity.this,GallaryActivity.class);
                                    intent.putExtra("section","0");
                                    intent.putExtra("isserver","1");
                                    startActivity(intent);
                                    finish();
                                }
                            });
                    androidx.appcompat.app.AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }

                if(code.equals("getbalance")){
                    // For this tag, resultDesc carries the balance text.
                    balanceView.setText(resultDesc);
                    AppUtils.saveBalance(this,resultDesc);
                    if(extraArgs!=null && extraArgs[0].equals("0")){
                        database.insertAll(database.balanceTable,AppUtils.parseData(jsonObject));
                        database.close();
                    }
                    return;
                }

                if(code.equals("checkpercent")){

                    // Shows the commission from resultDesc. OK calls postForm(null): with no view
                    // the "55" pre-check is skipped and the form is sent, the button is not
                    // disabled and submitButton is not replaced. Cancel sends nothing.
                    new AlertDialog.Builder(this)
                            .setTitle("عمولة الارسال")
                            .setMessage(resultDesc)

                            // Specifying a listener allows you to take an action before dismissing the dialog.
                            // The dialog is automatically dismissed when a dialog button is clicked.
                            .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    postForm(null);
                                }
                            })
                            .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                    return;
                }

                if(code.equals("getclient")){
                    // infoView exists only after a text field with the onblur/showInfoCleint
                    // events was rendered.
                    if(infoView==null) return;
                    infoView.setText(resultDesc);
                    return;
                }

                if(code.equals("checkpercent")){
                    AppUtils.showMessage(this,"عمولة الارسال", resultDesc);

                    return;
                }
                // Any other success tag is ignored, for example "wifinetwork" when no field has
                // that name.
                return;

            }

            // On failure a submit shows the server message and re-enables the button, so the user
            // can try again.
            if(code.equals("submit")){
                AppUtils.showMessage(this, title, resultDesc);
                submitButton.setEnabled(true);
                return;
            }

            if(code.equals("getbalance")){
                // The failure text is shown in place of the balance, but it is not saved.
                balanceView.setText(resultDesc);
                return;
            }
            if(code.equals("getclient")){
                if(infoView==null) return;
                infoView.setText(resultDesc);
                return;
            }

            // Every other failed tag, including option lists and "checkpercent", ends in a short
            // toast.
            Toast.makeText(this,""+resultDesc,Toast.LENGTH_SHORT).show();

        }catch (Exception e){
            // Logs the raw reply under "mdata", then shows a generic toast. Errors thrown inside
            // the handlers above land here too.
            Log.w("mdata",response);
            e.printStackTrace();
            Toast.makeText(this,"خطاء اثنا معالجة البيانات",Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Names of the selects whose options are loaded from the server; refreshMyData reloads these.
     */
    private ArrayList<String> dynamicFieldNames;
    /**
     * Builds one view per definition in list order and adds it to fieldsContainer. Each input is
     * tagged with its field name, and that tag is how postForm and renderOptions find it again. A
     * null list returns without touching the form.
     */
    public void renderFields(ArrayList<LinkedHashMap<String, Object>> fields){
        if(fields==null) return;

        if(fields.size()>0) {
            // Definitions marked with "0" are cached locally. Definitions from any other source
            // are checked for completeness: for example, fieldsSpec "4,7,9" with only 2 rows back
            // asks again with isserver "1" and renders nothing for now. An empty list skips both
            // checks.
            if(extraArgs!=null && extraArgs[0].equals("0")){
                database.insertAll(database.fieldsTable,fields);
                database.close();
            }else {
                String[] fieldNames = fieldsSpec.split(",");
                if (fields.size() < fieldNames.length) {
                    isServerFlag = "1";
                    loadFields(fieldsSpec);
                    return;
                }
            }
        }
        // Cleared because refreshMyData renders the form again from scratch.
        dynamicFieldNames.clear();
        LayoutInflater inflater = getLayoutInflater();
        for(int i=0;i<fields.size();i++){

            LinkedHashMap<String, Object> fieldHashMap = fields.get(i);
            String name = fieldHashMap.get("field_name").toString();
            fieldsByName.put(name,fieldHashMap);
            // No view is added for this name; the checkbox from the layout is made visible
            // instead.
            if(name.equals("isyoug")){
                isYougCheckBox.setVisibility(View.VISIBLE);

            }else if(fieldHashMap.get("field_type").toString().equals("text")||fieldHashMap.get("field_type").toString().equals("number")||fieldHashMap.get("field_type").toString().equals("date")){
                View view1;
                // The mobile layout adds a view for the contact name, and both views are kept for
                // the contact picker and billWSms.
                if(name.equals("mobileno")) {
                    view1 = inflater.inflate(R.layout.input_layout_mobile, null);
                    mobileInput =view1.findViewById(R.id.text_input);
                    mobileNameView =view1.findViewById(R.id.txtmobilename);
                } else view1 = inflater.inflate(R.layout.input_layout, null);
                final EditText text = view1.findViewById(R.id.text_input);
                text.setHint(fieldHashMap.get("field_placeholder").toString());
                text.setTag(name);
                if(fieldHashMap.get("field_type").toString().equals("number")) text.setInputType(InputType.TYPE_CLASS_NUMBER);
                else if(fieldHashMap.get("field_type").toString().equals("date")) {
                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectDate(text);
                        }
                    });
                }
                // amountInput is set only by a text-type field named "amount"; checkPercent and
                // the "501" watcher read it.
                if(name.equals("amount")){
                    amountInput = text;
                }
                fieldsContainer.addView(view1);
                // Every definition must carry "events", or toString() throws into onResponse's
                // catch.
                String events = fieldHashMap.get("events").toString();
                // Every change to a valid id looks up the client name, and the reply is written
                // into the TextView added here. If several fields have this event, infoView keeps
                // only the last one.
                if(!events.equals("") && events.contains("onblur") && events.contains("showInfoCleint")){
                    // on blur
                    TextView infoText = new TextView(this);
                    infoText.setGravity(Gravity.CENTER);
                    infoText.setTextSize(16f);
                    infoText.setPadding(4,4,4,4);
                    infoView =infoText;
                    fieldsContainer.addView(infoText);
                    text.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            String value = text.getText().toString();
                            if(value.equals("")|| !AppUtils.isValidId(value)) return;

                            loadClientName(value);

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }

                // For network "501", every non-empty change to the amount asks for the commission.
                // checkPercent() returns early until a currency, a bank and a numeric amount are
                // all set.
                if(networkType.equals("501") && name.equals("amount")){
                    text.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            String s = amountInput.getText().toString();

                            if (s.equals("")) return;
                            checkPercent();


                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });
                }
            }else if(fieldHashMap.get("field_type").equals("select")){
                View view2 = inflater.inflate(R.layout.select_layou, null);
                Spinner spinner = view2.findViewById(R.id.sinput_select);
                spinner.setTag(name);
                fieldsContainer.addView(view2);

                // Inline options are one option per line in the form "id,value". For example,
                // "1,Cash\n2,Bank" gives ids 1 and 2, and they are rendered at once. A select
                // without a comma here has its options fetched instead.
                if(fieldHashMap.get("field_data").toString().contains(",")) {
                    String dataString = fieldHashMap.get("field_data").toString();
                    ArrayList<LinkedHashMap<String, Object>> options = new ArrayList<>();
                    for (String opt : dataString.split("\n")) {
                        LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>();
                        String[] itemKeyVal = opt.split(",");
                        linkedHashMap.put("id",itemKeyVal[0]);
                        linkedHashMap.put("value",itemKeyVal[1]);
                        options.add(linkedHashMap);
                    }

                    renderOptions(options,name);

                }else {
                    // The field id and parent "0" fetch the top-level rows; the reply comes back
                    // tagged with this field's name.
                    dynamicFieldNames.add(name);
                    loadDataTable(fieldHashMap.get("id").toString(),name,"0","","");
                }
                if(name.equals("curid")){
                    currencySpinner= spinner;
                    // Picking a currency records it, reloads the balance for it and, for "501",
                    // asks for the commission again. Position 0 is the placeholder and is ignored.
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            if(pos<=0) return;

                            String selectedItem  = optionsByField.get("curid").get(pos-1).get("id").toString();
                            currencyId=selectedItem;
                            loadBalance(selectedItem);
                            if(networkType.equals("501")){
                                checkPercent();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                }

                if(name.equals("bankid")){
                    bankSpinner=spinner;
                    // For "501", picking a bank asks for the commission again. checkPercent()
                    // returns early until the amount and the currency are also valid.
                    if(networkType.equals("501")) {


                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                if (pos <= 0) return;

                                checkPercent();

                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });

                    }

                }


                String events = fieldHashMap.get("events").toString();
                // A cascade is given as "fieldId,childName,keyField". For example,
                // "12,cityid,regionid" with a picked option of id 5 calls
                // loadDataTable("12","cityid","5","regionid", this field's id) to refill the child
                // select. setOnItemSelectedListener keeps only one listener, so this one replaces
                // the curid or bankid listener set above.
                if(!events.equals("") && events.length()>3){
                    final String[] eventParams = events.split(",");

                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            if(pos<=0) return;

                            int selectedItemPos = pos -1;
                            ArrayList<LinkedHashMap<String, Object>> items = optionsByField.get(name);
                            // The options may not have arrived yet, in which case the pick is
                            // ignored.
                            if(items==null || items.size()<=0) return;
                            String selectedItem  = items.get(selectedItemPos).get("id").toString();
                            loadDataTable(eventParams[0],eventParams[1],selectedItem,eventParams[2],fieldHashMap.get("id").toString());
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                }

                // A select named "wifinetwork" also shows the buttons that fill it from the Wi-Fi
                // scan or from the local table.
                if(fieldHashMap.get("field_name").equals("wifinetwork")) {
                    wifiContainer.setVisibility(View.VISIBLE);
                }


            }else if(fieldHashMap.get("field_type").equals("images")){
                // The layout holds the grid "imageslayout", which onActivityResult fills after
                // each pick or photo.
                View view2 = inflater.inflate(R.layout.image_select_layout, null);
                fieldsContainer.addView(view2);
            }
        }
    }

    /**
     * Stores the rows as this field's options and fills its spinner: a placeholder first, then one
     * label per row. Callers must make sure fieldsByName already holds fieldName; onResponse
     * checks this and renderFields puts the field first.
     */
    public void renderOptions(ArrayList<LinkedHashMap<String, Object>> items,String fieldName){
        // A null list still yields a spinner with only the placeholder, and makes optionsByField
        // hold an empty list, which postForm reports as invalid data.
        if(items==null) items = new ArrayList<>();
        optionsByField.put(fieldName,items);
        // extraArgs is the value from the reply now being handled. Inline options rendered during
        // "getfields" are therefore cached under the field's name when the definitions were marked
        // "0".
        if(items.size()>0 && extraArgs!=null && extraArgs[0].equals("0")){
            database.insertAll(fieldName,items);
            database.close();
        }
        ArrayList<String> rows = new ArrayList<>();
        String placeholder = fieldsByName.get(fieldName).get("field_placeholder").toString();
        rows.add(placeholder);
        // The first column is skipped and each remaining column is prefixed with " - ". For
        // example, columns "id,name,code" and a row with name A and code B give " - A - B". A
        // column the row lacks prints "null".
        String fieldColumn = fieldsByName.get(fieldName).get("field_columns").toString();
        String[] columnNames = fieldColumn.split(",");
        for(int i=0;i<items.size();i++){
            String dataItem = "";
            int index = 0;
            for(String colName : columnNames){
                index++;
                if(index==1) continue;
                dataItem +=" - "+ items.get(i).get(colName);
            }
            rows.add(dataItem);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_expandable_list_item_1, rows);

        final Spinner sItems = fieldsContainer.findViewWithTag(fieldName);
        sItems.setAdapter(adapter);

        // For SMS-bill networks the picked id is kept as categoryId, which billWSms requires. The
        // placeholder resets it to "0".
        // A select that already has its own listener (currency, cascade) keeps it.
        if(Arrays.asList(networkCodes).contains(networkType) && sItems.getOnItemSelectedListener()==null){
            sItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Position p is option p-1, so position 0 resets categoryId to "0".
                    categoryId= (pos>0)?optionsByField.get(fieldName).get(pos-1).get("id").toString():"0";

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * Turns the names of nearby Wi-Fi networks into a where clause for the local "wifinetwork"
     * table. Each SSID has the listed symbols turned into spaces and is split into words. Empty
     * words and the words in unwanted are dropped, and each remaining word adds a LIKE test joined
     * by "or". For example, "Home-Net 5" gives three tests, for Home, Net and 5. The result goes
     * through onResponse with extra "1", so it is not cached again.
     */
    public void loadWifiNetworks(){
        List<ScanResult> list = AppUtils.scanWifi(this);
        if(list==null)
            return;

        String query = "";
        String[] unwanted = new String[]{ "نت", "يمن", "شبكة", "" };
        for (ScanResult single : list) {
            String name = ""+single.SSID.trim();
            if(name.isEmpty()) continue;

            String prog = AppUtils.replaceAll(name," ", new String[]{ "(", ")", "-", "@", "#", "$", "&", "!" });

            String[] nameParts= prog.split(" ");

            for(String namePart : nameParts ) {
                namePart = namePart.trim();
                String partName = AppUtils.replaceAll(namePart, "", new String[]{"(", ")", "-", "@", "#", "$", "&", "!"});
                if(partName.isEmpty() || Arrays.asList(unwanted).contains(partName)) continue;
                // network names are untrusted, escape quotes before putting them in the query
                String safePart = partName.replace("'", "''");

                if (query.equals("")) query += " where name like '%" + safePart + "%'";
                else query += " or name like '%" + safePart + "%'";
            }
        }

        LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
        hashMap.put("wifinetworksquery",query);

        // Without a local table, nothing is shown.
        if(database.hasTable("wifinetwork")) {
            onResponse(database.loadJson("wifinetwork", hashMap), "wifinetwork", new String[]{"1"});
        }
    }

    /**
     * Asks for the client name by id under the tag "getclient"; onResponse writes it into
     * infoView.
     */
    public void loadClientName(String mobile){
        LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
        hashMap.put("tocid",mobile);
        String[] addressArr = AppUtils.buildRequest("getclientnamebyid", "POST");
        ServerRequestTask apiRequestTask = new ServerRequestTask(this, hashMap, null, null, "getclient");
        apiRequestTask.listener = this;
        apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addressArr);
    }

    public void billWSms(View view) {
        String mobileNumber = mobileInput.getText().toString();
        if(mobileNumber.equals("") || !AppUtils.isNumeric(mobileNumber) || mobileNumber.length()!=9){
            AppUtils.showMessage(this,"","قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        if(!AppUtils.isNumeric(categoryId) || categoryId.equals("0")) {
            AppUtils.showMessage(this,"","اختر الفئة");
            return;
        }

        String netType = "";
        if (networkType.equals("77") || networkType.equals("777")) netType= isFirstOption? "B":"Y";
        else if (networkType.equals("17")) netType =  "S";
        else if (networkType.equals("73")) {
            netType= isSecondOption?"T":"M";
        } else if (networkType.equals("70")) netType =  "W";
        else if (networkType.equals("62") || networkType.equals("93")) netType =  "C";

        String key = AppUtils.randomString(7);
        String code = key + "@" + AppUtils.hash(key + session.getValue("token")) + "@"+netType+"@"+mobileNumber+"@"+"0@"+categoryId+"@N";
        Toast.makeText(this,"جاري التنفيذ",Toast.LENGTH_SHORT).show();
        AppUtils.sendSms(this,code);
    }

    /**
     * Asks for the balance of the given currency under the tag "getbalance" and consumes
     * isServerFlag.
     */
    public void loadBalance(String currencyId){
        LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
        hashMap.put("curid",currencyId);
        hashMap.put("isserver",isServerFlag);
        isServerFlag = "0";
        String[] addressArr = AppUtils.buildRequest("getbalancebycurid", "POST");
        ServerRequestTask apiRequestTask = new ServerRequestTask(this, hashMap, null, null, "getbalance");
        apiRequestTask.listener = this;
        apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addressArr);
    }

    /**
     * Without camera permission it explains why, asks for it and returns, so the user has to tap
     * again once it is granted. Otherwise it creates an empty MediaStore image entry and passes
     * its Uri as EXTRA_OUTPUT; the photo is written there and read back under request code 2.
     */
    public void camera(View view){

        List<String> permissionList = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CAMERA);
            AppUtils.showMessage(this,"اذونات","هذه الميزة تتطلب اذن لاستخدام الكامير٫ لذالك يجب منح التطبيق صلاحية استخدام الكاميرا لالتقاط صور البطاقة الشخصية للزبون");
        }

        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1);
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "صورة جديدة");
        values.put(MediaStore.Images.Media.DESCRIPTION, "من الكاميرا");
        photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 2);
    }

    /**
     * Commission check for "501". It needs both the currency and bank spinners with their options
     * loaded, a currency picked, a numeric amount and a bank picked. Both ids are read at
     * position-1. It always sends isserver "1" without touching isServerFlag. Every reply that
     * passes these checks opens the confirmation dialog, and its OK submits the form.
     */
    public void checkPercent(){
        // The options as rendered now: server-loaded ones come after the spinners are built.
        ArrayList<LinkedHashMap<String, Object>> currencyOptions =optionsByField.get("curid");
        ArrayList<LinkedHashMap<String, Object>> bankOptions =optionsByField.get("bankid");
        if(currencySpinner ==null || bankSpinner==null
                || bankOptions ==null || currencyOptions ==null) return;


        if(currencySpinner.getSelectedItemPosition()<=0)
            return;
        String amount = amountInput.getText().toString();
        if(!AppUtils.isNumeric(amount))
            return;

        if(bankSpinner.getSelectedItemPosition()<=0)
            return;

        String selectedCur  = currencyOptions.get(currencySpinner.getSelectedItemPosition()-1).get("id").toString();
        String transNameId  = bankOptions.get(bankSpinner.getSelectedItemPosition()-1).get("id").toString();
        LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
        hashMap.put("curid",selectedCur);
        hashMap.put("amount",amount);
        hashMap.put("isserver","1");
        hashMap.put("transnameid",transNameId);
        String[] addressArr = AppUtils.buildRequest("getpercenttosendmanuallybank", "POST");

        ServerRequestTask apiRequestTask = new ServerRequestTask(this, hashMap, null, null, "checkpercent");
        apiRequestTask.listener = this;
        apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addressArr);


    }

    /**
     * Commission check used by postForm for network "55". It sends the currency stored by the
     * curid listener, or "0" if none was picked, with the amount taken from the form.
     */
    public void checkPercent(String amount){
        LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
        hashMap.put("curid",currencyId);
        hashMap.put("amount",amount);
        hashMap.put("isserver","1");
        String[] addressArr = AppUtils.buildRequest("getpercenttosendmanually", "POST");

        ServerRequestTask apiRequestTask = new ServerRequestTask(this, hashMap, null, null, "checkpercent");
        apiRequestTask.listener = this;
        apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addressArr);


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == imageRequestCode) {
                // Reads the file path of the picked image from the DATA column. No row or no such
                // column means no image is added.
                Uri selectedImage = data.getData();
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);
                if(c==null) return;
                if(c.getCount()<1) { c.close(); return; }
                c.moveToFirst();
                // column index
                int colno = c.getColumnIndex(filePath[0]);
                if (colno < 0) { c.close(); return; }
                String path = AppUtils.prepareImage(c.getString(colno));
                c.close();

                // The adapter is rebuilt over the whole list on each addition. The grid exists
                // only after an "images" field was rendered.
                imagePaths.add(path);
                ImageGridAdapter imgAdapter= new ImageGridAdapter(this,imagePaths);
                GridView gridView = fieldsContainer.findViewById(R.id.imageslayout);
                gridView.setAdapter(imgAdapter);
                AppUtils.fitGridHeight(gridView,3);
            }
            if(requestCode==2){

                String filePath = "";

                // A photo that can't be read or found adds no image.
                try {
                    // Decoding the bitmap checks that the photo can be read before its path is
                    // resolved.
                    MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri);
                    filePath = AppUtils.getPath(photoUri, this);
                }catch (Throwable th){
                    return;
                }
                String path = AppUtils.prepareImage(filePath);
                imagePaths.add(path);
                ImageGridAdapter imgAdapter= new ImageGridAdapter(this,imagePaths);
                GridView gridView = fieldsContainer.findViewById(R.id.imageslayout);
                gridView.setAdapter(imgAdapter);
                AppUtils.fitGridHeight(gridView,3);
            }

            if (requestCode == contactRequestCode) {
                // The cursor must have a NUMBER column, which the phone-number pick in
                // selectContactNumber provides.
                Uri contactData = data.getData();
                Cursor c = managedQuery(contactData, null, null, null, null);
                c.moveToFirst();
                int column = c
                        .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String number = c.getString(column);
                // Removes separators and the country prefix. For example, "+967 77-123 4567"
                // becomes "771234567". "+967" is removed before the spaces are, so it only matches
                // when written without spaces.
                number = number.replace("-","");
                number = number.replace(")","");
                number = number.replace("(","");
                number = number.replace("+967","");
                number = number.replace("00967","");
                number = number.replace(" ","");
                if (mobileInput != null) mobileInput.setText(number);
                if(mobileNameView!=null){
                    // The name field shows the contact name looked up by the cleaned number, not
                    // the number itself.
                    number = AppUtils.getContactName(number,this);
                    mobileNameView.setText(number);
                }
            }

        }
    }

    /**
     * Collects every field in fieldsByName order and sends it as "submit". A required field that
     * is empty stops at the first one, shows its field_msg and takes focus. The view is non-null
     * only when the submit button was tapped; it is then kept so the reply can re-enable it.
     */
    public void postForm(View view) {
        if(view!=null)
            submitButton = (Button)view;

        LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();

        String value;
        // Click event postform
        File[] images= null;
        String key,amount="0";
        for (Map.Entry<String, LinkedHashMap<String, Object>> entry : fieldsByName.entrySet()) {
            key  = entry.getKey();
            LinkedHashMap<String, Object> fieldData = entry.getValue();
            // This entry is always sent as "1" or "0" from the checkbox, whatever its type.
            if(fieldData.get("field_name").equals("isyoug")){
                value = isYougCheckBox.isChecked()?"1":"0";
                key="isyoug";
            }else {
                if (fieldData.get("field_type").toString().equals("text") || fieldData.get("field_type").toString().equals("number") || fieldData.get("field_type").toString().equals("date")) {
                    final EditText text = fieldsContainer.findViewWithTag(key);
                    value = text.getText().toString();
                    if (fieldData.get("field_required").equals("1") && (value.equals("") || value.isEmpty())) {
                        AppUtils.showMessage(this, title, fieldData.get("field_msg").toString());
                        text.requestFocus();
                        return;
                    }
                    hashMap.put(key, value);
                    // Keeps the amount for the "55" commission check; it is also sent with the
                    // form.
                    if(fieldData.get("field_column").equals("item_amount") && fieldData.get("field_name").equals("amount")){
                        amount = value;
                    }
                    continue;

                } else if (fieldData.get("field_type").equals("select")) {
                    final Spinner sitems = fieldsContainer.findViewWithTag(key);
                    // A select whose options have not come has no item: "null", position -1.
                    value = String.valueOf(sitems.getSelectedItem());
                    int selectedItemPos = sitems.getSelectedItemPosition();
                    if ((fieldData.get("field_required").equals("1")) &&
                            (value.equals(fieldData.get("field_placeholder")) || selectedItemPos<=0)) {
                        AppUtils.showMessage(this, title, fieldData.get("field_msg").toString());
                        sitems.requestFocus();
                        return;
                    }
                    selectedItemPos=selectedItemPos-1;
                    ArrayList<LinkedHashMap<String, Object>> items = optionsByField.get(key);
                    // Missing or empty options stop the submit even for an optional select.
                    if(items==null || items.size()<=0){
                        AppUtils.showMessage(this, title,"البيانات المطلوبة غير صحيحة");
                        sitems.requestFocus();
                        return;
                    }
                    // An optional select left on the placeholder is sent as "0"; otherwise the
                    // option id is sent, not its label.
                    value  = selectedItemPos<0 ? "0" : items.get(selectedItemPos).get("id").toString();

                } else if (fieldData.get("field_type").equals("images")) {

                    if(fieldData.get("field_required").equals("1") && imagePaths.size()<=0){
                        AppUtils.showMessage(this, title,"يجب تحميل صور البطاقة الشخصية");
                        return;
                    }
                    // Images are sent as files, not as a map entry. A required images field with
                    // no image stops the submit.
                    images = AppUtils.toFiles(imagePaths);
                    continue;
                } else continue;
            }
            hashMap.put(key,value);
        }

        // For "55" a button tap only asks for the commission. The dialog's OK calls
        // postForm(null), which skips this branch and submits.
        if(networkType.equals("55") && view!=null) {
            checkPercent(amount);
        }else {

            // An empty map sends nothing and leaves the button enabled.
            if (hashMap.size() > 0) {
                hashMap.put("srvcid", serviceId);
                // Disabled until the "submit" reply re-enables it, so the form cannot be sent
                // twice while a request is pending.
                if (view != null) view.setEnabled(false);
                if (session.getValue("ispasscode").equals("1")) {
                    // A local variable captured by an anonymous class must be effectively final,
                    // and images is reassigned above, so a final copy is taken.
                    File[] finalFiles = images;

                    // With a passcode required, AppUtils.requestPasscode gets the map and this
                    // Callable, which performs the same submit as the branch below.
                    AppUtils.requestPasscode(this, hashMap, new Callable<Void>() {
                        @Override
                        public Void call() {

                            String[] addressArr = AppUtils.buildRequest("submit", "POST");
                            ServerRequestTask apiRequestTask = new ServerRequestTask(SubmitActivity.this, hashMap, finalFiles, null, "submit");
                            apiRequestTask.listener = SubmitActivity.this;
                            apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addressArr);
                            return null;
                        }
                    });
                } else {
                    String[] addressArr = AppUtils.buildRequest("submit", "POST");
                    ServerRequestTask apiRequestTask = new ServerRequestTask(this, hashMap, images, null, "submit");
                    apiRequestTask.listener = this;
                    apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addressArr);

                }

            }

        }

    }

    /**
     * Rebuilds the form from the server. It clears the views, asks for the definitions with
     * isserver "1", clears and refetches each server-loaded select, then reloads the balance. The
     * flag is set again before each request because each request resets it. The loop uses names
     * from the previous render, because the "getfields" reply arrives later. fieldsByName is not
     * cleared, so old entries stay until new definitions with the same names replace them.
     */
    public void refreshMyData(){

        fieldsContainer.removeAllViews();
        isServerFlag="1";
        loadFields(fieldsSpec);
        for(String name : dynamicFieldNames){
            if(fieldsByName.get(name).get("id")!=null){

                isServerFlag="1";
                database.clearTable(name);
                loadDataTable(fieldsByName.get(name).get("id").toString(),name,"0","","");

            }
        }

        isServerFlag="1";
        loadBalance(currencyId);

    }

    /**
     * Picks from phone numbers so the result row has the NUMBER column read in onActivityResult.
     */
    public void selectContactNumber(View v){//number contacts

        Intent i = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(i, contactRequestCode);
    }

    /**
     * Opens a date picker on today's date and writes the pick as year-MM-DD. The month comes back
     * zero-based, so month index 2 and day 5 become "-03-05" after the year.
     */
    public void selectDate(final EditText dateInput){
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int pickedYear, int pickedMonth, int pickedDay) {

                pickedMonth++;
                String monthText = ""+pickedMonth;
                if(pickedMonth<10) monthText = "0"+pickedMonth;
                String dayText = ""+pickedDay;
                if(pickedDay<10) dayText = "0"+pickedDay;

                dateInput.setText(pickedYear+"-"+monthText+"-"+dayText);

            }

        },
        year,
        month,
        day);
        dialog.show();

    }

    /**
     * Without storage permission it explains why, asks for it and returns. Otherwise it opens the
     * gallery with imageRequestCode.
     */
    public void studio(View view) {
        List<String> permissionList = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            AppUtils.showMessage(this,"اذونات","هذه الميزات تتطلب اذن لاستخدام ذاكرة الهاتف للقراءة والكتابة٫ يتم استخدام ذاكرة الهاتف لقراء صور البطايق الشخصية للزبون التي تختارها للتحميل، وكذالك يتم تخزين صور البطايق الشخصية المعالجة للزبون التي تختارها من الذاكرة");
        }

        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1);
            return;
        }




        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, imageRequestCode);
    }

    /**
     * Shows every row of the local "wifinetwork" table, with no filter, through the same path as a
     * reply marked "1".
     */
    public void showAllWifiNetwork(View view){
        if(database.hasTable("wifinetwork")) {
            onResponse(database.loadJson("wifinetwork", null), "wifinetwork", new String[]{"1"});
        }
    }

    public void showAvailableWifiNetwork(View v){
        loadWifiNetworks();
    }

    /**
     * Shows the result text in a custom popup with its copy and send buttons hidden. Print opens
     * WebActivity on the print page with the id, livePrint as "s" and the client id. The page also
     * gets the hash of a fresh 8-character key plus the token, and that key; the token itself is
     * not in the link.
     */
    public void showNotePopup(final String body, final String id, final int livePrint){

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        LayoutInflater li=this.getLayoutInflater();
        View view2=li.inflate(R.layout.custom_popup_note, null);
        final TextView note=view2.findViewById(R.id.txtnotepopup);
        note.setText(body);

        alert.setCancelable(true);
        alert.setView(view2);
        alert.create();
        final AlertDialog alertDialog=alert.show();
        Button sClose=view2.findViewById(R.id.btnclose);
        sClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // hide some button
        view2.findViewById(R.id.btncopy).setVisibility(View.GONE);
        view2.findViewById(R.id.btnsend).setVisibility(View.GONE);
        // print button
        Button print=view2.findViewById(R.id.btnprint);
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String token = session.getValue("token");
                String randomKey = AppUtils.randomString(8);
                String hashToken = AppUtils.hash(randomKey+token);
                String clientId = session.getValue("client_id");
                String url = AppUtils.baseUrl+"page/print?id="+id+"&s="+livePrint+"&j=1&uid="+clientId+"&token="+hashToken+"&key="+randomKey+"&sap=1&sm=";

                Intent intent = new Intent();
                intent.setClass(SubmitActivity.this, WebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("sm", "");
                startActivity(intent);

            }
        });

    }

    /**
     * Fetches the option rows of a select. Requests tagged with fieldName come back to onResponse,
     * which sends them to renderOptions for that field. parentId, keyField and fieldIdParent are
     * "0", "" and "" for top-level lists; the select cascade sets them. Consumes isServerFlag.
     */
    public void loadDataTable(String fieldId, String fieldName, String parentId, String keyField, String fieldIdParent){

        LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
        hashMap.put("fieldid",fieldId);
        hashMap.put("columnname",fieldName);
        hashMap.put("parentid",parentId);
        hashMap.put("keyfield",keyField);
        hashMap.put("fieldidp",fieldIdParent);
        hashMap.put("isserver",isServerFlag);
        isServerFlag = "0";
        String[] addressArr = AppUtils.buildRequest("getdatatable", "POST");
        ServerRequestTask apiRequestTask = new ServerRequestTask(this, hashMap, null, null, fieldName);
        apiRequestTask.listener = this;
        apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addressArr);

    }


}
