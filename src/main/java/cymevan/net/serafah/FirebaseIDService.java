/*
 * Keeps the server informed of this device's push token. On each token refresh the new value is
 * saved in the session and posted to registerdeviceandroid, and any failure while saving or
 * sending is swallowed.
 */
package cymevan.net.serafah;

import android.os.AsyncTask;

import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.b.SessionManager;
import cymevan.net.serafah.nagrat.ServerRequestTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.LinkedHashMap;

public class FirebaseIDService extends FirebaseInstanceIdService {
    private void registerDevice(String token) {
        LinkedHashMap<String, String> params = new LinkedHashMap();
        params.put("device_token", token);
        String[] urls = AppUtils.buildRequest("registerdeviceandroid", "POST");
        ServerRequestTask task = new ServerRequestTask(FirebaseIDService.this, params, null, null, "registerdeviceandroid");
        // No listener is set, so nothing here reads the reply; SERIAL_EXECUTOR queues the request
        // behind other serial tasks.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, urls);
    }

    @Override
    public void onTokenRefresh() {
        String refToken = FirebaseInstanceId.getInstance().getToken();
        try {
            SessionManager sm = new SessionManager(FirebaseIDService.this);
            sm.saveToken(refToken);
            registerDevice(refToken);
        } catch (Exception e) {
        }
    }
}
