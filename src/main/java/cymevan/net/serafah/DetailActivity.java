/*
 * Shows one record of a section as "label: value" lines. onCreate, only for a logged-in session,
 * reads title, section and id from the intent extras and sends the request. The reply, tagged
 * "getdatagallarydetail", comes back through onResponse, which parses the rows, the headers and
 * two JSON lists and hands them to showDetails. showDetails may cache them, then renders the first
 * row in header order. refreshMyData repeats the request with isserver "1".
 */
package cymevan.net.serafah;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.b.SessionManager;
import cymevan.net.serafah.b.LocalDatabase;
import cymevan.net.serafah.nagrat.ServerRequestTask;
import cymevan.net.serafah.b.ResponseListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity implements ResponseListener {
    private LinearLayout lindetail;
    private String section = "-1";
    private SessionManager sm;
    private LocalDatabase db;
    private String fromServer = "0";
    private String id = "";
    private String[] responseArgs;

    /**
     * Each line is selectable so its text can be copied.
     */
    private void addLine(String str) {
        TextView txt = new TextView(this);
        txt.setText(str);
        txt.setBackgroundResource(R.drawable.txtlines);
        txt.setPadding(10, 25, 10, 25);
        txt.setTextIsSelectable(true);
        lindetail.addView(txt);
    }

    public void loadDetails() {
        LinkedHashMap<String, String> params = new LinkedHashMap();
        params.put("section", section);
        params.put("typeselect", "all");
        params.put("id", id);
        params.put("isserver", fromServer);
        // Reset right after it is sent, so a "1" set by refreshMyData applies to one request only.
        fromServer = "0";
        String[] urls = AppUtils.buildRequest("getdatagallary", "POST");
        // The request goes to getdatagallary but is tagged getdatagallarydetail, the type
        // onResponse checks for.
        ServerRequestTask task = new ServerRequestTask(DetailActivity.this, params, null, null, "getdatagallarydetail");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    @Override
    public void onResponse(String response, String type, String... args) {
        // Stored as given, even when empty; showDetails reads element 0 of it.
        responseArgs = args;
        try {
            JSONObject jObj = new JSONObject(response);
            String resultCode = jObj.getString("resultCode");
            String resultDesc = jObj.getString("resultDesc");
            if (resultCode.equals("0")) {
                if (type.equals("getdatagallarydetail")) {
                    ArrayList<LinkedHashMap<String, Object>> listObjects = AppUtils.parseData(jObj);
                    // A missing headers, listtypevalues or listcolumnstomoney key throws and ends
                    // in the generic toast, even when rows were parsed.
                    String headers = jObj.get("headers").toString();
                    String listtypevalues = jObj.getString("listtypevalues");
                    JSONArray jtyparr = new JSONArray(listtypevalues);
                    ArrayList<LinkedHashMap<String, Object>> listHMtypes = AppUtils.parseArray(jtyparr);
                    String listcolumnstomoney = jObj.getString("listcolumnstomoney");
                    JSONArray jcolmoney = new JSONArray(listcolumnstomoney);
                    ArrayList<LinkedHashMap<String, Object>> listmoneycol = AppUtils.parseArray(jcolmoney);
                    showDetails(listObjects, headers, listHMtypes, listtypevalues, listmoneycol, listcolumnstomoney);
                }
            } else {
                Toast.makeText(this, "" + resultDesc, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "" + "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }

    public void showDetails(ArrayList<LinkedHashMap<String, Object>> listObjects, String headers, ArrayList<LinkedHashMap<String, Object>> listHMtypes,
                            String listtypevalues, ArrayList<LinkedHashMap<String, Object>> listmoneycol, String listcolumnstomoney) {
        // Returning here skips both caching and clearing, so lines shown earlier stay on screen.
        if (listObjects == null || listObjects.size() <= 0) {
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
            return;
        }
        // The rows are cached per section, and the headers and type lists are kept in the session,
        // but only when responseArgs[0] is "0".
        if (responseArgs != null && responseArgs[0].equals("0")) {
            db.insertAll("getdatagallarydetail" + section, listObjects);
            db.close();
            sm.save("gallary_headers" + section, headers);
            sm.save("listtypevalues", listtypevalues);
            sm.save("listcolumnstomoney", listcolumnstomoney);
        }
        lindetail.removeAllViews();
        // Only the first row is shown, even if more arrive.
        LinkedHashMap<String, Object> listOb = listObjects.get(0);
        // headers come as "key@label" entries separated by "&&&"
        String[] headerEntries = headers.split("&&&");
        for (String h : headerEntries) {
            String[] head;
            String displaytxt;
            String foundkey;
            if (!h.equals("")) {
                head = h.split("@");
                foundkey = head[0];
                // An entry without "@" has no head[1] and throws, ending in onResponse's generic
                // toast. With several "@" only the part between the first two is the label, so
                // "amt@Sum@x" shows "Sum".
                displaytxt = head[1];
                Object value = listOb.get(foundkey);
                if (value != null) {
                    // flag values "1"/"0" are replaced by their labels from the type lists
                    if (listHMtypes != null && listHMtypes.size() == 2) {
                        // equals("1") matches only a String value, not a number 1. Example: with
                        // types [{state: Active}, {state: Stopped}], a state of "1" shows as
                        // Active and "0" as Stopped; a key missing from the map keeps its raw
                        // flag.
                        if (value.equals("1")) {
                            if (listHMtypes.get(0).containsKey(foundkey)) {
                                value = listHMtypes.get(0).get(foundkey);
                            }
                        } else if (value.equals("0")) {
                            if (listHMtypes.get(1).containsKey(foundkey)) {
                                value = listHMtypes.get(1).get(foundkey);
                            }
                        }
                    }
                    // Only the first map of the money list is consulted; its keys mark the columns
                    // passed through AppUtils.formatNumber.
                    if (listmoneycol != null && listmoneycol.size() > 0) {
                        if (listmoneycol.get(0).containsKey(foundkey)) {
                            value = AppUtils.formatNumber("" + value);
                        }
                    }
                    // A value that reads exactly "null", "" or "0.00" after mapping and formatting
                    // gets no line.
                    if (!value.toString().equals("null") && !value.toString().equals("") && !value.toString().equals("0.00")) {
                        addLine(displaytxt + ": " + value.toString());
                    }
                }
            }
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
        setContentView(R.layout.activity_detail);
        sm = new SessionManager(DetailActivity.this);
        // Without a login the screen stays empty: db is not created, no view is looked up and no
        // request is sent.
        if (!sm.isLoggedIn()) {
            return;
        }
        db = new LocalDatabase(this, AppUtils.dbPrefix + "db" + sm.getValue("client_id"));
        // The intent must carry extras; if getExtras() returns null, this line throws.
        String title = getIntent().getExtras().getString("title");
        AppUtils.setupToolbar(this, title, "detail");
        lindetail = findViewById(R.id.lindetail);
        section = getIntent().getExtras().getString("section");
        id = getIntent().getExtras().getString("id");
        loadDetails();
    }

    public void refreshMyData() {
        fromServer = "1";
        loadDetails();
    }
}
