/*
 * Shows a city picker and, for the chosen city, a list of agent and branch cards fetched from the
 * server. onCreate wires the views, then loadCities posts "getcities" on a background executor.
 * onResponse parses the JSON reply and hands it to showCities or showWakeels according to the
 * action string. showCities fills the spinner and keeps the city list in `cities`. Picking a city
 * sends "getwakeels" with that city's id, and showWakeels rebuilds detailLayout as one inflated
 * card per agent. initViews must run before any response arrives, because both display methods use
 * the views it looks up.
 */
package cymevan.net.serafah;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.b.SessionManager;
import cymevan.net.serafah.b.Encoder;
import cymevan.net.serafah.nagrat.ServerRequestTask;
import cymevan.net.serafah.b.ResponseListener;
import cymevan.net.serafah.d.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class WakeelsActivity extends AppCompatActivity implements ResponseListener {
    SessionManager session;
    private ImageLoader imageLoader;
    private Spinner citySpinner;
    private LinearLayout detailLayout;
    /**
     * Set only by showCities when it receives a non-empty list, and null until then. Spinner
     * position p maps to cities.get(p - 1) because of the prompt entry.
     */
    private ArrayList<LinkedHashMap<String, Object>> cities;

    private void initViews() {
        session = new SessionManager(this);

        imageLoader = new ImageLoader(this);
        detailLayout = findViewById(R.id.lindetail);

        citySpinner = findViewById(R.id.cityid);
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt entry, real cities start at 1
                if (position > 0) {
                    // Example: position 3 is the third city, at cities index 2. If a city map
                    // lacks "id", get returns null and toString throws a NullPointerException.
                    String cityId = cities.get(position - 1).get("id").toString();
                    loadWakeels(cityId);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Sends the city id as the single "cityid" parameter. The reply reaches onResponse, which
     * matches it by the string "getwakeels".
     */
    private void loadWakeels(String id) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();

        params.put("cityid", id);

        String[] address = AppUtils.buildRequest("getwakeels", "POST");
        // The last argument must stay equal to the action string that onResponse tests for, or the
        // reply is never displayed.
        final ServerRequestTask apiRequestTask = new ServerRequestTask(this, params, null, null, "getwakeels");
        apiRequestTask.listener = this;
        // The thread-pool executor runs this request in parallel instead of queueing it behind
        // other AsyncTasks on the default serial executor.
        apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);
    }

    private void addWakeel(String title, String image_id) {
        View inflated_layout = getLayoutInflater().inflate(R.layout.item_wakeel, null);
        TextView textView = inflated_layout.findViewById(R.id.txtcontent);
        textView.setText(title);

        // The image is requested only when the id is non-empty, not "0", and accepted by
        // AppUtils.isValidId. Otherwise the card shows text alone.
        if (!image_id.equals("") && !image_id.equals("0") && AppUtils.isValidId(image_id)) {
            ImageView imgView = inflated_layout.findViewById(R.id.img);

            // The request fields are joined with "&&&", then the whole string is run through
            // Encoder.encode and sent as the single `text` query parameter.
            String data = "method=displayimage&&&client_id=" + session.getValue("client_id") + "&&&id=" + image_id + "&&&app=android&&&&&&" +
                    "device_number=" + session.getDeviceNumber() + "&&&version_number=" +
                    AppUtils.getVersionNumber(this) + "&&&" + "key=" + AppUtils.API_KEY;

            String str_encoded = Encoder.encode(data);

            String url = AppUtils.baseUrl + "App/action?text=" + str_encoded;

            imageLoader.displayImage(url, imgView);
        }

        detailLayout.addView(inflated_layout);
    }

    /**
     * Index 0 of the spinner data is the prompt, so the adapter holds one more entry than
     * `cities`. On a null or empty result only a toast appears, and both the spinner and `cities`
     * keep their earlier state.
     */
    private void showCities(ArrayList<LinkedHashMap<String, Object>> result) {
        if (result != null && result.size() > 0) {
            cities = result;

            List<String> data = new ArrayList<String>();

            data.add("اختر المدينة");

            for (int i = 0; i < result.size(); i++) {
                data.add(result.get(i).get("city_name").toString());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, data);

            // Setting the adapter selects position 0, which the listener skips, so no agent
            // request starts until the user picks a city.
            citySpinner.setAdapter(adapter);
        } else {
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadCities() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();

        String[] address = AppUtils.buildRequest("getcities", "POST");
        final ServerRequestTask apiRequestTask = new ServerRequestTask(this, params, null, null, "getcities");
        apiRequestTask.listener = this;
        apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);
    }

    private void showWakeels(ArrayList<LinkedHashMap<String, Object>> result) {
        if (result != null && result.size() > 0) {
            // The old cards are cleared first so that cards from a previously chosen city do not
            // pile up.
            detailLayout.removeAllViews();

            for (int i = 0; i < result.size(); i++) {
                // A missing key gives null, and toString then throws. onResponse's catch turns
                // that into the processing-error toast, and the cards added before the failing row
                // stay on screen.
                String full_name = result.get(i).get("full_name").toString();
                String trade_name = result.get(i).get("trade_name").toString();
                String admin_name = result.get(i).get("admin_name").toString();
                String address = result.get(i).get("address").toString();
                String contacts = result.get(i).get("contacts").toString();
                String image_id = result.get(i).get("image_id").toString();

                // Example: a "Noor" / "Noor Trading" row with an empty admin_name gives "Noor /
                // Noor Trading", then the address and contacts lines. The address and contacts
                // lines are added even when empty.
                String str = full_name + " / " + trade_name;

                if (!admin_name.equals("")) {
                    str += "\n" + "المدير: " + admin_name;
                }

                str += "\n" + "العنوان: " + address;

                str += "\n" + "بيانات التواصل: " + contacts;

                addWakeel(str, image_id);
            }
        } else {
            Toast.makeText(this, "لم يتم العثور على وكلاء وفروع في المدينة التي اخترتها!", Toast.LENGTH_SHORT).show();

            detailLayout.removeAllViews();
        }
    }

    @Override
    public void onResponse(String resp, String action, String... args) {
        try {
            JSONObject jsonObject = new JSONObject(resp);

            // Both keys are required. A reply without either one throws JSONException and ends in
            // the generic error toast.
            String resultCode = jsonObject.getString("resultCode");
            String resultDesc = jsonObject.getString("resultDesc");

            // A result code of "0" means success. Any other code is treated as a failure for the
            // action that was sent.
            if (resultCode.equals("0")) {
                if (action.equals("getcities")) {
                    showCities(AppUtils.parseData(jsonObject));
                } else if (action.equals("getwakeels")) {
                    showWakeels(AppUtils.parseData(jsonObject));
                }
            } else {
                if (action.equals("getwakeels")) {
                    // the no-agents message, and the previous city's cards go
                    showWakeels(null);
                } else {
                    Toast.makeText(this, "" + resultDesc, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "" + "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wakeels);

        AppUtils.setupToolbar(this, "الوكلاء والفروع", "");

        // Must precede loadCities so that citySpinner and detailLayout exist when the reply is
        // handled.
        initViews();

        loadCities();
    }
}
