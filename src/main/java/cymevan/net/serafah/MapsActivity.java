/*
 * Shows a map with the user's own marker in red and other clients' locations with the primary
 * marker. Once the map is ready, it places the own marker from stored coordinates and requests
 * locations. The reply passes through onResponse to showMarkers, which caches the rows and draws
 * one marker per other client. serverFlag is one-shot: refreshMyData sets it to "1", and
 * requestLocations sends it and resets it.
 */
package cymevan.net.serafah;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.b.SessionManager;
import cymevan.net.serafah.b.LocalDatabase;
import cymevan.net.serafah.nagrat.ServerRequestTask;
import cymevan.net.serafah.b.ResponseListener;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class MapsActivity extends FragmentActivity implements ResponseListener,OnMapReadyCallback {

    private GoogleMap googleMap;
    private SessionManager store;
    private LocalDatabase localDb;
    /**
     * Sent as "isserver" by requestLocations, which resets it to "0" after each read.
     */
    private String serverFlag = "0";
    /**
     * Extra arguments of the latest reply; rows are cached only when its first entry is "0".
     */
    private String[] responseArgs;
    /**
     * Rows are cached first. Then every row except the user's own, matched by id against
     * client_id, gets a marker titled with trade_name. A row with missing or non-numeric
     * coordinates throws inside the try and only that row is skipped. Null or empty input only
     * shows a no-data toast.
     */
    private void showMarkers(ArrayList<LinkedHashMap<String, Object>> mylist){
        if (mylist != null && mylist.size() > 0) {
            if (responseArgs != null) {
                if (responseArgs[0].equals("0")) {
                    localDb.insertAll(localDb.locationsTable, mylist);
                    localDb.close();
                }
            }
            for(int i=0;i<mylist.size();i++){
                if(!mylist.get(i).get("id").toString().equals(store.getValue("client_id"))) {
                    try {
                        Double longitude = Double.parseDouble(mylist.get(i).get("longitude").toString());
                        Double latitude = Double.parseDouble(mylist.get(i).get("latitude").toString());
                        LatLng ll = new LatLng(latitude, longitude);
                        MarkerOptions m = new MarkerOptions().position(ll).title("" + mylist.get(i).get("trade_name")).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_primary));
                        // The map keeps one info window open at a time, so after the loop only the
                        // last added marker's title stays open.
                        googleMap.addMarker(m).showInfoWindow();
                    } catch (Exception f) {
                    }
                }
            }
        } else {
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }
    public void requestLocations() {
        LinkedHashMap<String, String> mymap = new LinkedHashMap<>();
        mymap.put("isserver", serverFlag);
        serverFlag = "0";
        String http_method = "POST";
        String[] APIaddress = AppUtils.buildRequest("getlocations", http_method);
        ServerRequestTask sRT = new ServerRequestTask(this, mymap, null, null, "getlocations");
        sRT.listener = this;
        sRT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, APIaddress);
    }


    @Override
    public void onMapReady(GoogleMap arg0) {
        // The own marker is placed first. If the stored coordinates are missing or not numeric,
        // parsing throws and only the own marker is left out; the locations are fetched either way.
        this.googleMap = arg0;
        // Add a marker at the user's own location and move the camera
        try {
            double longitude = Double.parseDouble(store.getValue("longitude"));
            double latitude = Double.parseDouble(store.getValue("latitude"));
            LatLng ll = new LatLng(latitude, longitude);
            MarkerOptions m = new MarkerOptions().position(ll).title("" + store.getValue("trade_name")).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_red));
            googleMap.addMarker(m).showInfoWindow();
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(ll));
        } catch (Exception f) {
        }
        requestLocations();

    }



    /**
     * Only the getlocations action is handled. A non-zero resultCode toasts resultDesc, and any
     * exception, including one from showMarkers, shows a fixed error toast.
     */
    @Override
    public void onResponse(String res, String action, String... args) {
        responseArgs = args.length > 0 ? args : null;
        try {
            JSONObject jo = new JSONObject(res);
            String result = jo.getString("resultCode");
            String resultDesc = jo.getString("resultDesc");
            if (result.equals("0")) {
                if (action.equals("getlocations")) {
                    ArrayList<LinkedHashMap<String, Object>> data = AppUtils.parseData(jo);
                    showMarkers(data);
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * If the user is not logged in, onCreate returns before localDb is created or the map is
     * requested, leaving the layout without markers. Otherwise getMapAsync leads to onMapReady,
     * which starts the first locations request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        store = new SessionManager(this);
        if (!store.isLoggedIn()) {
            return;
        }
        localDb = new LocalDatabase(this, AppUtils.dbPrefix + "db" + store.getValue("client_id"));

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Button handler that makes the next locations request carry isserver "1". The new markers are
     * added to the map alongside the existing ones.
     */
    public void refreshMyData(View v) {
        serverFlag = "1";
        requestLocations();
    }
}
