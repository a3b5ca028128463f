/*
 * Drives a registration form. On creation it asks the server for cities and branches through
 * ServerRequestTask, and every reply comes back to onResponse, which routes it by its tag string
 * to a populate method that fills one spinner. Choosing a city starts a places request, so the
 * place spinner depends on the city list loaded first. Each spinner shows a prompt at position 0
 * ahead of the rows kept in its matching list field, so spinner position p maps to list index p-1.
 * register checks the form, turns the chosen spinner rows into ids and posts them, and clears the
 * inputs when the reply reports success.
 */
package cymevan.net.serafah;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.b.SessionManager;
import cymevan.net.serafah.nagrat.ServerRequestTask;
import cymevan.net.serafah.b.ResponseListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Acts as the ResponseListener for every request it starts, so all server replies arrive at
 * onResponse on this same instance.
 */
public class RegisterActivity extends AppCompatActivity implements ResponseListener {


    /**
     * Rows from the last non-empty categories reply; stays null until such a reply arrives.
     */
    private ArrayList<LinkedHashMap<String,Object>> categories;
    /**
     * Rows from the last non-empty branches reply, read by register at the branch spinner position
     * minus one.
     */
    private ArrayList<LinkedHashMap<String,Object>> branches;
    private EditText fullName, tradeName, mobile, landline, fax, birthDate, cardNumber, issuePlace,
            username, password, confirmPassword;
    private Spinner categorySpinner, branchSpinner, citySpinner, placeSpinner;
    /**
     * Hold the last non-null city and place replies, in the same order as their spinner entries
     * after the prompt.
     */
    private ArrayList<LinkedHashMap<String,Object>> cities, places;
    /**
     * Empty unless the launching intent carries a "new" extra; it is sent as the new parameter,
     * and when it equals "new" register also sends the session's client_id as parentcid.
     */
    private String mode = "";

    /**
     * Binds the form widgets; it has to run before any request is sent, because the populate
     * methods set adapters on these spinners.
     */
    private void initViews() {
    branchSpinner = findViewById(R.id.branchspin);
    categorySpinner = findViewById(R.id.brid);
    confirmPassword = findViewById(R.id.cpassword);
        fullName = findViewById(R.id.fullname);
        tradeName = findViewById(R.id.tradename);
        mobile = findViewById(R.id.mobile);
        landline = findViewById(R.id.mline);
        fax = findViewById(R.id.fax);
        birthDate = findViewById(R.id.bd);
        cardNumber = findViewById(R.id.regn);
        issuePlace = findViewById(R.id.pregn);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        citySpinner = findViewById(R.id.cityid);
        placeSpinner = findViewById(R.id.pid);

        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // Position 0 is the prompt and triggers nothing; for i=3 the city id is taken from
                // cities index 2.
                if(i>0) {
                    String cityID = cities.get(i-1).get("id").toString();
                    // Resets the place spinner to only its prompt before the new request, so
                    // places from the previous city cannot be picked while the reply is pending.
                    populatePlaces(new ArrayList<LinkedHashMap<String,Object>>());
                    loadPlaces(cityID);
                    placeSpinner.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    // Recursively empties every EditText inside the given layout
    private void clearFields(ViewGroup lv){
        int count = lv.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = lv.getChildAt(i);
            if (child instanceof EditText)   {
                ((EditText)child).setText("");
            }
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0)
                clearFields((ViewGroup) child);
        }
    }

    private void populateBranches(ArrayList<LinkedHashMap<String,Object>> data){
        // A null or empty reply leaves the earlier branches list and adapter unchanged and only
        // shows a toast.
        if(data != null && data.size()>0) {
            branches = data;
        }
        else{
            Toast.makeText(RegisterActivity.this,"لم يتم العثور على فروع",Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<String> catStrings = new ArrayList<>();
        catStrings.add("اختر الفرع");
        for(int i=0;i<data.size();i++){
            // A row lacking full_name throws here, and the exception is caught in onResponse.
            catStrings.add(data.get(i).get("full_name").toString());
        }
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, catStrings);
        branchSpinner.setAdapter(cityAdapter);

    }

    private void loadBranches(){
        LinkedHashMap<String,String> paramsMap = new LinkedHashMap<>();
        // No parameters are sent; the reply is matched back to populateBranches by the same
        // getbranches tag.
        String[] address = AppUtils.buildRequest("getbranches","POST");
        ServerRequestTask tsk = new ServerRequestTask(RegisterActivity.this, paramsMap, null, null, "getbranches");
        // The listener is assigned before the task is started so its reply is delivered to
        // onResponse.
        tsk.listener = RegisterActivity.this;
        tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);
    }

    /**
     * The tag string passed to ServerRequestTask must match a branch in onResponse, or the reply is
     * silently dropped.
     */
    private void loadCities(String catID){
        LinkedHashMap<String,String> paramsMap = new LinkedHashMap<>();
        paramsMap.put("catid",catID);
        String[] address = AppUtils.buildRequest("getcities","POST");
        ServerRequestTask tsk = new ServerRequestTask(RegisterActivity.this, paramsMap, null, null, "getcities");
        tsk.listener = RegisterActivity.this;
        tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);
    }

    private void populateCategories(ArrayList<LinkedHashMap<String,Object>> data){
        // As with branches, a null or empty reply keeps the previous categories and adapter.
        if(data != null && data.size()>0) {
            categories = data;
        }
        else{
            Toast.makeText(RegisterActivity.this,"لم يتم العثور على بيانات",Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<String> catStrings = new ArrayList<>();
        catStrings.add("اختر الجهة");
        for(int i=0;i<data.size();i++){
            catStrings.add(data.get(i).get("cat_name").toString());
        }
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, catStrings);
        categorySpinner.setAdapter(cityAdapter);

    }


    private void populateCities(ArrayList<LinkedHashMap<String,Object>> data){

        // Unlike branches, an empty list is accepted: the spinner then holds only the prompt,
        // which register rejects as no city chosen.
        if(data != null){
            cities = data;
        }
        else{
            Toast.makeText(RegisterActivity.this,"لم يتم العثور على بيانات",Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<String> catStrings = new ArrayList<>();
        catStrings.add("اختر المدينة");
        for(int i=0;i<data.size();i++){
            catStrings.add(data.get(i).get("city_name").toString());
        }
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, catStrings);
        citySpinner.setAdapter(cityAdapter);

    }

    private void populatePlaces(ArrayList<LinkedHashMap<String,Object>> data){

        // An empty list is accepted, which is how the city listener clears this spinner; with no
        // places chosen register sends place id 0.
        if(data != null){
            places = data;
        }
        else{
            Toast.makeText(RegisterActivity.this,"لم يتم العثور على بيانات",Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<String> catStrings = new ArrayList<>();
        catStrings.add("اختر المنطقة");
        for(int i=0;i<data.size();i++){
            catStrings.add(data.get(i).get("place_name").toString());
        }
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, catStrings);
        placeSpinner.setAdapter(cityAdapter);
    }

    /**
     * Sends the chosen city id as cityid; the reply refills the place spinner through onResponse.
     */
    public  void loadPlaces(String cityID){
        LinkedHashMap<String,String> paramsMap = new LinkedHashMap<>();
        paramsMap.put("cityid",cityID);
        String[] address = AppUtils.buildRequest("getplaces","POST");
        ServerRequestTask tsk = new ServerRequestTask(RegisterActivity.this, paramsMap, null, null, "getplaces");
        tsk.listener = this;
        tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);
    }


    @Override
    public void onResponse(String response, String tag, String... args) {

        try{

            JSONObject resObj = new JSONObject(response);
            // getString throws if either key is missing, which sends control to the catch below.
            String resCode = resObj.getString("resultCode");
            String resDesc = resObj.getString("resultDesc");

            // Only the string 0 counts as success; any other code shows resultDesc, as a dialog
            // for register and as a toast for the lookup requests.
            if(resCode.equals("0")){
                if(tag.equals("getcities")){
                    ArrayList<LinkedHashMap<String,Object>> data = AppUtils.parseData(resObj);
                    populateCities(data);
                }
                else if (tag.equals("getplaces")){
                    ArrayList<LinkedHashMap<String,Object>> data = AppUtils.parseData(resObj);
                    populatePlaces(data);
                }
                else if (tag.equals("getcats")){
                    ArrayList<LinkedHashMap<String,Object>> data = AppUtils.parseData(resObj);
                    populateCategories(data);
                }
                else if (tag.equals("getbranches")){
                    ArrayList<LinkedHashMap<String,Object>> data = AppUtils.parseData(resObj);
                    populateBranches(data);
                }
                else if (tag.equals("register")) {
                    // After a successful registration every EditText under the fields layout is
                    // emptied; spinner selections stay as they were.
                    ViewGroup lv = findViewById(R.id.linfields);
                    clearFields(lv);
                    AppUtils.showMessage(this,"التسجيل",resDesc);
                }
            }
            else {
                if(!tag.equals("register"))
                Toast.makeText(RegisterActivity.this, resDesc, Toast.LENGTH_SHORT).show();
                else AppUtils.showMessage(this,"التسجيل",resDesc);
            }


        }
        catch (Exception e){
            // Any failure lands here with one generic toast, including unparsable JSON, a missing
            // result key, or a missing column inside a populate method.
            Toast.makeText(RegisterActivity.this, "خطأ اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        AppUtils.setupToolbar(this, "تسجيل", "");


        Bundle args = getIntent().getExtras();
        // The extra is checked with get first, so mode keeps its empty default when the launching
        // intent has no "new" extra.
        if (args != null) {
            if (args.get("new") != null)
                mode = args.getString("new");
        }
        // Views are bound before the two requests start because their replies fill these spinners;
        // the replies may arrive in either order, since each one is routed by its own tag.
        initViews();
        loadCities("");
        loadBranches();
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure with a single dialog, so
     * only one problem is reported at a time; fax and place are optional.
     */
    public void register(View view){

        String fullNameStr = fullName.getText().toString();
        String tradeNameStr = tradeName.getText().toString();
        String mobileStr = mobile.getText().toString();
        String landlineStr = landline.getText().toString();
        String faxStr = fax.getText().toString();
        String birthDateStr = birthDate.getText().toString();
        String cardNumberStr = cardNumber.getText().toString();
        String issuePlaceStr = issuePlace.getText().toString();
        String usernameStr = username.getText().toString();
        String passwordStr = password.getText().toString();
        String confirmPasswordStr = confirmPassword.getText().toString();

        if(fullNameStr.equals("")){
            AppUtils.showMessage(this,"تسجيل","من فضلك اكتب الاسم الرباعي ");
            return;
        }
        if(tradeNameStr.equals("")){
            AppUtils.showMessage(this,"تسجيل","من فضلك اكتب الاسم التجاري ");
            return;
        }
        if(mobileStr.equals("")){
            AppUtils.showMessage(this,"تسجيل","من فضلك اكتب رقم الموبايل");
            return;
        }

        if(landlineStr.equals("")){
            AppUtils.showMessage(this,"تسجيل","من فضلك اكتب رقم الهاتف الثابت");
            return;
        }

        if(birthDateStr.equals("")){
            AppUtils.showMessage(this,"تسجيل","من فضلك اختر تاريخ الميلاد");
            return;
        }
        if(cardNumberStr.equals("")){
            AppUtils.showMessage(this,"تسجيل","من فضلك اكتب رقم البطاقة");
            return;
        }
        if(issuePlaceStr.equals("")){
            AppUtils.showMessage(this,"تسجيل","من فضلك اكتب محل الاصدار");
            return;
        }
        if(usernameStr.equals("")){
            AppUtils.showMessage(this,"تسجيل","من فضلك اكتب اسم الدخول");
            return;
        }
        if(passwordStr.equals("")){
            AppUtils.showMessage(this,"تسجيل","من فضلك اكتب كلمة السر");
            return;
        }
        // Position 0 is the prompt, and -1 means the spinner has no entries, so both count as no
        // city chosen.
        if(citySpinner.getSelectedItemPosition()<=0){
            AppUtils.showMessage(this,"تسجيل","من فضلك اختر المدينة");
            return;
        }
        // Runs after the emptiness checks, so an empty confirmation against a filled password
        // fails here.
        if(!confirmPasswordStr.equals(passwordStr)){
            AppUtils.showMessage(this,"تسجيل","تأكيد كلمة السر غير مطابقة");
            return;
        }

        // 0 is sent when only the place prompt is selected.
        String placeID = "0";
        if( placeSpinner.getSelectedItemPosition()>0)
            placeID = places.get(placeSpinner.getSelectedItemPosition()-1).get("id").toString();

        String branchID ="0";
        if(branchSpinner.getSelectedItemPosition()>0)
            branchID=branches.get(branchSpinner.getSelectedItemPosition()-1).get("id").toString();
        // The branch id stays 0 when only the prompt is chosen, and an id that is empty or not
        // numeric is rejected the same way, so a branch is required.
        if(branchID.equals("") ||branchID.equals("0") || !AppUtils.isNumeric(branchID)) {
            AppUtils.showMessage(this,"تسجيل","من فضلك اختر الفرع");
            return;
        }



        LinkedHashMap<String,String> paramsMap = new LinkedHashMap<>();
        paramsMap.put("fname",fullNameStr);
        paramsMap.put("tn",tradeNameStr);
        paramsMap.put("mbl",mobileStr);
        paramsMap.put("ln",landlineStr);
        paramsMap.put("fn",faxStr);
        // The city check above ensures the position is at least 1, so index position-1 exists in
        // cities.
        paramsMap.put("cid",cities.get(citySpinner.getSelectedItemPosition()-1).get("id").toString());
        paramsMap.put("pid",placeID);
        paramsMap.put("bd",birthDateStr);
        paramsMap.put("rn",cardNumberStr);
        paramsMap.put("rp",issuePlaceStr);
        paramsMap.put("username",usernameStr);
        paramsMap.put("password",passwordStr);
        paramsMap.put("new",mode);
        // Category is always sent as 0, whatever categorySpinner holds.
        paramsMap.put("catid","0");
        paramsMap.put("brid",branchID);
        // When launched with new set to "new", the client_id stored in the current session is sent
        // as parentcid.
        if(mode.equals("new")) {
            String clientID = new SessionManager(this).getValue("client_id");
            paramsMap.put("parentcid",clientID);
        }
        String[] address = AppUtils.buildRequest("register","POST");
        ServerRequestTask tsk = new ServerRequestTask(RegisterActivity.this, paramsMap, null, null, "register");
        tsk.listener = this;
        tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);



    }


    public void selectDate(View v){
        // Local copy so the anonymous listener below refers to a final variable.
        final EditText birthDate =  this.birthDate;
        Calendar myCalendar = Calendar.getInstance();
        int year = myCalendar.get(Calendar.YEAR);
        int month = myCalendar.get(Calendar.MONTH);
        int day = myCalendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                // DatePicker months are zero-based, so 1 is added, and month and day are padded to
                // two digits; y=1990, m=0, d=5 gives 1990-01-05.
                String mStr = "" + (m+1);
                if(m+1<10) mStr = "0"+(m+1);
                String dStr = "" + (d);
                if(d<10) dStr = "0"+(d);
                birthDate.setText(y+"-"+mStr+"-"+dStr);
            }
        }, year, month, day);
        // The dialog opens on today's date, taken from the Calendar fields read above.
        datePickerDialog.show();
    }
}
