/*
 * Serves as the home screen. A bottom navigation bar swaps fragments or opens other activities,
 * and a set of request methods fetch currencies, bank balances, groups, services, field
 * definitions and ads from the server. Each request names an action string that comes back in
 * onResponse, which parses the JSON, checks resultCode and routes the rows to a matching save
 * method. Save methods write rows into the client's local database when the first response
 * argument is "0", then redraw the visible fragment. Field definitions fan out into one more
 * request per field, matched back through fieldNames, and the shared serverFlag is consumed by
 * whichever request is built next.
 */
package cymevan.net.serafah;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cymevan.net.serafah.Services.OnClearFromRecentService;
import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.b.SessionManager;
import cymevan.net.serafah.b.LocalDatabase;
import cymevan.net.serafah.nagrat.ServerRequestTask;
import cymevan.net.serafah.b.ResponseListener;
import cymevan.net.serafah.fragments.DashboardFragment;
import cymevan.net.serafah.fragments.HomeFragment;
import cymevan.net.serafah.fragments.MoreFragment;
import cymevan.net.serafah.nagrat.NagratActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Sets itself as the listener on each ServerRequestTask it starts, so every reply for this screen
 * arrives in onResponse.
 */
public class MainActivity extends AppCompatActivity implements ResponseListener {
    private SessionManager store;
    private LocalDatabase localDb;
    /**
     * Holds the definitions from the latest getfields reply, assigned in onResponse just before
     * saveFields runs on them.
     */
    private ArrayList<LinkedHashMap<String, Object>> fieldList;
    /**
     * Names of fields whose values were requested. onResponse treats any action found here as a
     * field-values reply and also uses it as the table name. Names are appended on every getfields
     * reply, so repeats can appear.
     */
    private ArrayList<String> fieldNames = new ArrayList<>();
    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    /**
     * Set by showFragment so the save methods can tell whether Home or Dashboard is showing and
     * redraw it after new rows are stored.
     */
    public Fragment currentFragment;
    /**
     * Home, Dashboard and More replace the fragment in place, while the map and data items start
     * separate activities. Returning true lets the bar mark the item as selected, and an unknown
     * id returns false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.navigation_home:
                            showFragment(new HomeFragment());
                            return true;
                        case R.id.navigation_map:
                            Intent intent3 = new Intent();
                            intent3.setClass(MainActivity.this, WakeelsActivity.class);
                            startActivity(intent3);
                            return true;
                        case R.id.navigation_data:
                            Intent intent = new Intent();
                            intent.setClass(MainActivity.this, GallaryActivity.class);
                            startActivity(intent);
                            return true;
                        case R.id.navigation_dashboard:
                            showFragment(new DashboardFragment());
                            return true;
                        case R.id.navigation_more:
                            showFragment(new MoreFragment());
                            return true;
                    }
                    return false;
                }
            };
    /**
     * Sent as "isserver" by the request builders. Each builder resets it to "0" right after
     * reading it, so a value of "1" applies only to the next request built.
     */
    private String serverFlag = "0";
    /**
     * Extra arguments of the most recent reply, or null if it had none. It is overwritten on every
     * onResponse and read by the save methods, which store rows only when its first entry is "0".
     */
    private String[] responseArgs;


    /**
     * Collects the permissions not yet granted and asks for all of them at once with request code
     * 1. Returns true only when nothing had to be asked; a pending request returns false without
     * waiting for the user's answer.
     */
    private boolean checkPermissions() {
        int result = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result0 = ContextCompat.checkSelfPermission(this,
                Manifest.permission.INTERNET);
        int result2 = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_NETWORK_STATE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (result != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (result0 != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }
        if (result2 != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray
                    (new String[listPermissionsNeeded.size()]), 1);
            return false;
        }
        return true;
    }



    /**
     * Each request method resets serverFlag to "0" after reading it, so the flag is set to "1"
     * again before every call; without the repeats only the currency request would carry "1". All
     * five tasks go to the thread pool executor, so nothing orders their replies.
     */
    public void refreshData() {
        serverFlag = "1";
        requestCurrencies();
        serverFlag = "1";
        requestBank();
        serverFlag = "1";
        requestGroups();
        serverFlag = "1";
        requestServices();
        serverFlag = "1";
        requestFields();
    }

    /**
     * Null input is ignored. The fragment replaces whatever sits in rootLayout, and
     * currentFragment is updated whenever a FragmentManager exists, even if no transaction was
     * started.
     */
    protected void showFragment(Fragment fragment) {
        if (fragment == null)
            return;
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (fragmentTransaction != null) {
                fragmentTransaction.replace(R.id.rootLayout, fragment);
                fragmentTransaction.commit();
            }
            currentFragment = fragment;
        }
    }



    /**
     * Shows an app-update notice built from the ad text with the "newapp" marker removed. Both
     * buttons record the ad as seen under "adid" plus the last space-separated word of the text,
     * so the same ad is not offered again. The update button also opens the app's store page.
     */
    public void showNewAppDialog(Context ctx, String message, String msgId) {
        final String msg = message.replace("newapp", "");
        Activity activity = (Activity) ctx;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.item_app_update, null);
        TextView textView = dialogView.findViewById(R.id.txtnotepopup);
        Button btnprint = dialogView.findViewById(R.id.btnprint);
        btnprint.setVisibility(View.GONE);
        dialogBuilder.setCancelable(true);
        textView.setText(msg);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.show();
        Button btnclose = dialogView.findViewById(R.id.btnclose);
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                String[] msgSplit = msg.split(" ");
                // For a message ending in " 42" the key saved is "adid42", the same form of key
                // onResponse checks before showing an ad.
                String adId = msgSplit[msgSplit.length - 1];
                store.save("adid" + adId, "seen");
            }
        });
        // A message containing "required" hides the close button, leaving the update button as the
        // only one shown.
        if (msg.contains("required")) {
            btnclose.setVisibility(View.GONE);
        }
        Button btnupdate = dialogView.findViewById(R.id.btnupdate);
        btnupdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
                String[] msgSplit = msg.split(" ");
                String adId = msgSplit[msgSplit.length - 1];
                store.save("adid" + adId, "seen");
                // The market scheme hands the request to an installed store app; startActivity
                // throws ActivityNotFoundException if nothing can handle it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=cymevan.net.serafah"));
                startActivity(intent);
            }
        });


    }

    /**
     * Single entry point for every reply started here, with the action string given to
     * ServerRequestTask picking the branch. Only resultCode "0" is handled as data; any other code
     * shows resultDesc as a toast. Any exception, from missing JSON keys or from a save method,
     * ends in a fixed error toast, so a partly stored reply gives no other sign.
     */
    @Override
    public void onResponse(String res, String action,String... args) {
        // Stored before parsing so the save methods called below see this reply's arguments.
        responseArgs=args.length>0?args:null;
        try {
            JSONObject jo = new JSONObject(res);
            String result = jo.getString("resultCode");
            String resultDesc = jo.getString("resultDesc");
            if (result.equals("0")) {
                if (action.equals("getads")) {
                    adsWidget.setText(resultDesc);
                    // The ad id is the last space-separated word; for "Visit us 17" it is "17" and
                    // the seen-marker key is "adid17". An ad is shown only while that key is empty
                    // in the session store.
                    String[] msgSplit = resultDesc.split(" ");
                    String adId = msgSplit[msgSplit.length - 1];
                    if (store.getValue("adid" + adId).equals("")) {
                        // Text containing "newapp" gets the update dialog, and anything else gets
                        // the note popup, which may also trigger refreshData.
                        if(resultDesc.contains("newapp")){
                            showNewAppDialog(MainActivity.this,resultDesc,adId);
                        }else{
                            showNotePopup(MainActivity.this, resultDesc, adId);
                        }

                    }
                } else if (action.equals("getdatacurrencies")) {
                    ArrayList<LinkedHashMap<String, Object>> data = AppUtils.parseData(jo);
                    saveCurrencies(data);
                } else if (action.equals("getmybank")) {
                    ArrayList<LinkedHashMap<String, Object>> data = AppUtils.parseData(jo);
                    saveBank(data);
                } else if (action.equals("getgroups")) {
                    ArrayList<LinkedHashMap<String, Object>> data = AppUtils.parseData(jo);
                    saveGroups(data);
                } else if (action.equals("getservices")) {
                    ArrayList<LinkedHashMap<String, Object>> data = AppUtils.parseData(jo);
                    saveServices(data);
                }else if (action.equals("getfields")) {
                    fieldList = AppUtils.parseData(jo);
                    saveFields(fieldList);
                }else  if (fieldNames.contains(action)){
                    ArrayList<LinkedHashMap<String, Object>> data = AppUtils.parseData(jo);
                    saveFieldData(data,action);
                }
            } else {
                String toastText = "" + resultDesc;
                Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            String toastText = "" + "خطاء اثنا معالجة البيانات";
            Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Writes bank rows only for a non-empty list and a first response argument of "0", then
     * redraws the balances if the dashboard is showing. Null, empty or other replies change
     * nothing.
     */
    public void saveBank(ArrayList<LinkedHashMap<String, Object>> mylist) {
        if (mylist != null) {
            if (mylist.size() > 0) {
                if(responseArgs!=null) {
                    if (responseArgs[0].equals("0")) {
                        localDb.insertAll(localDb.bankTable, mylist);
                        localDb.close();
                        if (currentFragment instanceof DashboardFragment) ((DashboardFragment) currentFragment).showBalances();
                    }
                }

            }
        }
    }

    /**
     * Null becomes an empty list, which the size check then skips. Rows go into the table named by
     * the field, under the same "0" rule as the other save methods.
     */
    public void saveFieldData(ArrayList<LinkedHashMap<String, Object>> mylist,String tableName) {
        if (mylist == null) {
            mylist = new ArrayList<>();
        }
        if (mylist.size() > 0) {
            if(responseArgs!=null) {
                if (responseArgs[0].equals("0")) {
                    localDb.insertAll(tableName, mylist);
                    localDb.close();
                }
            }
        }
    }

    /**
     * Asks for field definitions; the reply comes back with action "getfields" and is handled by
     * saveFields.
     */
    public void requestFields() {
        LinkedHashMap<String, String> mymap = new LinkedHashMap<>();
        mymap.put("getfields", "1");
        mymap.put("isserver", serverFlag);
        // Reset right after reading so a refresh flag never carries over to a later, unrelated
        // request.
        serverFlag = "0";
        String url = "getfields";
        String http_method = "POST";
        String[] APIaddress = AppUtils.buildRequest(url, http_method);
        ServerRequestTask sRT = new ServerRequestTask(this, mymap, null, null, "getfields");
        sRT.listener=this;
        sRT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, APIaddress);
    }

    /**
     * Requests the values of one field. fName is both the column name sent and the action of the
     * reply, which is how onResponse links the reply back to saveFieldData. saveFields passes "0",
     * "" and "" for parent id, key field and parent table.
     */
    public void requestFieldValues(String fid, String fName, String cid, String subclass, String parentTable) {
        LinkedHashMap<String, String> mymap = new LinkedHashMap<>();
        mymap.put("fieldid", fid);
        mymap.put("columnname", fName);
        mymap.put("parentid", cid);
        mymap.put("keyfield", subclass);
        mymap.put("fieldidp", parentTable);
        // By the time saveFields calls this, requestFields has already reset the shared flag, so
        // "1" reaches these requests only if something set it again in between.
        mymap.put("isserver", serverFlag);
        serverFlag = "0";
        String url = "getdatatable";
        String http_method = "POST";
        String[] APIaddress = AppUtils.buildRequest(url, http_method);
        ServerRequestTask sRT = new ServerRequestTask(this, mymap, null, null, fName);
        sRT.listener=this;
        sRT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, APIaddress);
    }

    /**
     * Caches the definitions under the "0" rule. Then, whether or not they were cached, it
     * registers each field_name and starts one value request per field. A row lacking field_name
     * or id throws, the remaining fields are skipped, and onResponse shows its error toast.
     */
    public void saveFields(ArrayList<LinkedHashMap<String, Object>> mylist) {
        if (mylist == null)
            return;
        if (mylist.size() > 0) {
            if(responseArgs!=null) {
                if (responseArgs[0].equals("0")) {
                    localDb.insertAll(localDb.fieldsTable, mylist);
                    localDb.close();
                }
            }

            for (int i = 0; i < mylist.size(); i++) {
                LinkedHashMap<String, Object> myarr = mylist.get(i);
                String fName=myarr.get("field_name").toString();
                fieldNames.add(fName);
                requestFieldValues(myarr.get("id").toString(), fName, "0", "", "");
            }
        }
    }


    /**
     * Shows a plain note for an ad. Text containing "refresh" or "update" first reloads all cached
     * data through refreshData. Closing records the ad as seen with the same last-word key as the
     * update dialog.
     */
    public void showNotePopup(Context ctx, String message, String msgId) {
        Activity activity = (Activity) ctx;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_popup_note, null);
        TextView textView = dialogView.findViewById(R.id.txtnotepopup);
        Button btnprint = dialogView.findViewById(R.id.btnprint);
        btnprint.setVisibility(View.GONE);
        if (message.contains("refresh") || message.contains("update")) {
            refreshData();
        }
        dialogBuilder.setCancelable(true);
        textView.setText(message);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.show();
        Button btnclose = dialogView.findViewById(R.id.btnclose);
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                String[] msgSplit = message.split(" ");
                String adId = msgSplit[msgSplit.length - 1];
                store.save("adid" + adId, "seen");
            }
        });

    }

    /**
     * Follows the same storage rule as saveBank. After storing, the home list is redrawn if
     * HomeFragment is showing.
     */
    public void saveGroups(ArrayList<LinkedHashMap<String, Object>> mylist) {
        if (mylist != null) {
            if (mylist.size() > 0) {
                if(responseArgs!=null) {
                    if (responseArgs[0].equals("0")) {
                        localDb.insertAll(localDb.groupsTable, mylist);
                        localDb.close();
                        if (currentFragment instanceof HomeFragment) ((HomeFragment) currentFragment).showData();
                    }
                }

            }
        }
    }

    public void requestServices() {
        LinkedHashMap<String, String> mymap = new LinkedHashMap<>();
        mymap.put("isserver", serverFlag);
        serverFlag = "0";
        String url = "getservices";
        String http_method = "POST";
        String[] APIaddress = AppUtils.buildRequest(url, http_method);
        ServerRequestTask sRT = new ServerRequestTask(this, mymap, null, null, "getservices");
        sRT.listener=this;
        sRT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, APIaddress);
    }

    /**
     * Works like saveGroups but for the services table; both redraw HomeFragment, so either reply
     * can refresh it.
     */
    public void saveServices(ArrayList<LinkedHashMap<String, Object>> mylist) {
        if (mylist != null) {
            if (mylist.size() > 0) {
                if(responseArgs!=null) {
                    if (responseArgs[0].equals("0")) {
                        localDb.insertAll(localDb.servicesTable, mylist);
                        localDb.close();
                        if (currentFragment instanceof HomeFragment) ((HomeFragment) currentFragment).showData();
                    }
                }

            }
        }
    }

    /**
     * The reply's action is "getdatacurrencies" rather than the endpoint name, and that is the
     * string onResponse matches.
     */
    public void requestCurrencies() {
        LinkedHashMap<String, String> mymap = new LinkedHashMap<>();
        mymap.put("isserver", serverFlag);
        serverFlag = "0";
        String url = "getcurrencies";
        String http_method = "POST";
        String[] APIaddress = AppUtils.buildRequest(url, http_method);
        ServerRequestTask sRT = new ServerRequestTask(this, mymap, null, null, "getdatacurrencies");
        sRT.listener=this;
        sRT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, APIaddress);
    }

    /**
     * Stores currencies under the "0" rule; no fragment is redrawn.
     */
    public void saveCurrencies(ArrayList<LinkedHashMap<String, Object>> mylist) {
        if (mylist != null) {
            if (mylist.size() > 0) {
                if(responseArgs!=null) {
                    if (responseArgs[0].equals("0")) {
                        localDb.insertAll(localDb.currenciesTable, mylist);
                        localDb.close();
                    }
                }

            }
        }
    }

    public void requestGroups() {
        LinkedHashMap<String, String> mymap = new LinkedHashMap<>();
        mymap.put("isserver", serverFlag);
        serverFlag = "0";
        String url = "getgroups";
        String http_method = "POST";
        String[] APIaddress = AppUtils.buildRequest(url, http_method);
        ServerRequestTask sRT = new ServerRequestTask(this, mymap, null, null, "getgroups");
        sRT.listener=this;
        sRT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, APIaddress);
    }

    /**
     * Sends the stored currency ids as one comma-joined list, so ids 3 and 7 become "3,7". With
     * none stored, an empty string is sent.
     */
    public void requestBank() {
        LinkedHashMap<String, String> mymap = new LinkedHashMap<>();
        ArrayList<String> myarr = store.getCurrencyIds();
        mymap.put("curids", myarr.size() > 0 ? TextUtils.join(",", myarr) : "");
        mymap.put("isserver", serverFlag);
        serverFlag = "0";
        String url = "getmybank";
        String http_method = "POST";
        String[] APIaddress = AppUtils.buildRequest(url, http_method);
        ServerRequestTask sRT = new ServerRequestTask(this, mymap, null, null, "getmybank");
        sRT.listener=this;
        sRT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, APIaddress);
    }

    /**
     * Ad requests send no parameters and leave serverFlag untouched.
     */
    public void requestAds() {
        LinkedHashMap<String, String> mymap = new LinkedHashMap<>();
        String url = "getads";
        String http_method = "POST";
        String[] APIaddress = AppUtils.buildRequest(url, http_method);
        ServerRequestTask sRT = new ServerRequestTask(this, mymap, null, null, "getads");
        sRT.listener=this;
        sRT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, APIaddress);
    }

    public void gotochat(View view) {
        Intent intent = new Intent();
        intent.setClass(this, NagratActivity.class);
        startActivity(intent);
    }

    private TextView adsWidget;

    /**
     * Posts the updatecidstatus action with the progress display turned off. On success no
     * onResponse branch matches its action, so nothing further happens; a non-zero resultCode
     * still shows resultDesc as a toast.
     */
    public void updateCidStatus() {
        LinkedHashMap<String, String> mymap = new LinkedHashMap<>();
        mymap.put("action", "updatecidstatus");
        String url = "android/chatx";
        String http_method = "POST";
        String[] APIaddress = AppUtils.buildRequest(url, http_method);
        ServerRequestTask sRT = new ServerRequestTask(MainActivity.this, mymap, null, null, "updatecidstatus");
        sRT.listener=this;
        sRT.showProgress = false;
        sRT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, APIaddress);
    }

    /**
     * Order matters here. The session store must exist before the login check, and the login check
     * must come before localDb, whose name includes the client id; a logged-out user leaves the
     * activity at once. After the home fragment is shown, it may open the gallery, then fetches
     * ads, starts OnClearFromRecentService, may offer fingerprint login, and reports status.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Setup continues whether or not the permissions have been granted yet.
        checkPermissions();
        AppUtils.createAppFolder(MainActivity.this);
        BottomNavigationView navView = findViewById(R.id.navigation);
        navView.setOnNavigationItemSelectedListener(navListener);
        store = new SessionManager(MainActivity.this);
        if (!store.isLoggedIn()) {
            finish();
            return;
        }

        // One database per client: the prefix, "db" and client_id form the name, so each account
        // gets its own file.
        localDb = new LocalDatabase(this, AppUtils.dbPrefix + "db" + store.getValue("client_id"));

        adsWidget = findViewById(R.id.adswidget);
        adsWidget.setSelected(true);


        Bundle extras = getIntent().getExtras();
        // Any non-null "isnote" extra counts, and the gallery is then opened at section "3" on top
        // of the home screen.
        boolean isNoteClick = extras != null && extras.get("isnote") != null;

        showFragment(new HomeFragment());
        if (isNoteClick) {
            Intent intent3 = new Intent();
            intent3.putExtra("section", "3");
            intent3.setClass(MainActivity.this, GallaryActivity.class);
            startActivity(intent3);
        }

        requestAds();
        Intent stopintent = new Intent(getBaseContext(), OnClearFromRecentService.class);
        startService(stopintent);
        // The fingerprint offer needs API 23, both "un" and "up" extras, and no stored "isfinger"
        // value. The dialog appears only when hardware exists, permission is granted, a
        // fingerprint is enrolled and the lock screen is secured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (extras != null) {
                if (extras.containsKey("un") && extras.containsKey("up")) {

                    if (store.getValue("isfinger").equals("")) {
                        // Initializing both Android Keyguard Manager and Fingerprint Manager
                        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                        fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                        // fingerprintManager is null-checked first, and the && chain stops there,
                        // so the later calls never run on null.
                        if(fingerprintManager != null && fingerprintManager.isHardwareDetected()
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                        && fingerprintManager.hasEnrolledFingerprints()
                        && keyguardManager.isKeyguardSecure()
                                ){
                            Dialog dialog = new Dialog(this);
                            dialog.setContentView(R.layout.conf_finger_layout);
                            ToggleButton fingerToggle = dialog.findViewById(R.id.btnswitchfinger);
                            fingerToggle.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    boolean checked = ((ToggleButton) v).isChecked();
                                  // Each toggle tap saves "1" or "0". After the first tap, a value
                                  // is stored and the offer is skipped on later launches.
                                  store.save("isfinger",checked?"1":"0");
                                }
                            });
                            dialog.show();

                        }
                    }
                }
            }
        }

        // Any exception while starting the status call is swallowed, so it cannot stop onCreate.
        try {
            updateCidStatus();
        } catch (Exception e) {

        }

    }

    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Fills the tapped TextView with a date in year-month-day form, starting from today. v must be
     * a TextView or the cast throws.
     */
    public void selectDate(View v) {
        final TextView dateView = (TextView) v;
        Calendar mcurrentDate = Calendar.getInstance();
        int mYear = mcurrentDate.get(Calendar.YEAR);
        int mMonth = mcurrentDate.get(Calendar.MONTH);
        int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog mDatePicker = new DatePickerDialog(MainActivity.this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                // DatePicker months start at 0, so month index 0 with day 7 becomes "01" and "07".
                selectedmonth = selectedmonth + 1;
                String ms = "" + selectedmonth;
                if (selectedmonth < 10) {
                    ms = "0" + ms;
                }
                String ds = "" + selectedday;
                if (selectedday < 10) {
                    ds = "0" + ds;
                }
                dateView.setText(selectedyear + "-" + ms + "-" + ds);
            }
        }, mYear, mMonth, mDay);
        mDatePicker.show();
    }
}
