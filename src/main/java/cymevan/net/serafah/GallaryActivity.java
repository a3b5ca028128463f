package cymevan.net.serafah;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.b.ResponseListener;
import cymevan.net.serafah.b.SessionManager;
import cymevan.net.serafah.nagrat.ServerRequestTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * The records of one section, and of one date when a date is given. A record opens its detail.
 */
public class GallaryActivity extends AppCompatActivity implements ResponseListener {
    private ListView recordsList;
    private String section = "0";
    private String fromServer = "0";
    private String date = "";
    private ArrayList<LinkedHashMap<String, Object>> records = new ArrayList<>();

    /**
     * Sends the list request for the current section, with the date only when one was given.
     */
    public void loadRecords() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("section", section);
        params.put("typeselect", "list");
        if (!date.equals(""))
            params.put("date", date);
        params.put("isserver", fromServer);
        // "isserver" goes out as received only once; every later call of loadRecords sends "0".
        fromServer = "0";
        String[] urls = AppUtils.buildRequest("getdatagallary", "POST");
        ServerRequestTask task = new ServerRequestTask(GallaryActivity.this, params, null, null, "getdatagallary");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    @Override
    public void onResponse(String response, String type, String... args) {
        try {
            JSONObject jObj = new JSONObject(response);
            String resultCode = jObj.getString("resultCode");
            String resultDesc = jObj.getString("resultDesc");
            if (!resultCode.equals("0")) {
                Toast.makeText(this, "" + resultDesc, Toast.LENGTH_SHORT).show();
                return;
            }
            // records is replaced before the adapter, and lines follow its order, so list position
            // N is records index N.
            records = AppUtils.parseData(jObj);
            ArrayList<String> lines = new ArrayList<>();
            for (LinkedHashMap<String, Object> record : records) {
                lines.add(record.get("title") + "\n" + record.get("date"));
            }
            // An empty reply still sets an empty adapter below, so earlier rows are cleared.
            if (lines.isEmpty())
                Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
            recordsList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
        } catch (Exception e) {
            Toast.makeText(this, "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallary);
        SessionManager sm = new SessionManager(this);
        // Without a session, the layout shows with no list listener and no request; recordsList
        // stays null.
        if (!sm.isLoggedIn())
            return;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra keeps the default: section "0", isserver "0", no date.
            if (extras.get("section") != null)
                section = extras.getString("section");
            if (extras.get("isserver") != null)
                fromServer = extras.getString("isserver");
            if (extras.get("date") != null)
                date = extras.getString("date");
        }
        AppUtils.setupToolbar(this, "السجلات", "");
        recordsList = findViewById(R.id.listgallary);
        recordsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes records directly, because onResponse built the lines in the
                // same order.
                LinkedHashMap<String, Object> record = records.get(position);
                Intent intent = new Intent(GallaryActivity.this, DetailActivity.class);
                intent.putExtra("title", String.valueOf(record.get("title")));
                // The detail gets this screen's section along with the record's id.
                intent.putExtra("section", section);
                intent.putExtra("id", String.valueOf(record.get("id")));
                startActivity(intent);
            }
        });
        loadRecords();
    }
}
