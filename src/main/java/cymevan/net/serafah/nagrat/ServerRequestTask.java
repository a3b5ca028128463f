/*
 * Runs one call to the app's action endpoint as an AsyncTask started with execute(method, ...).
 * onPreExecute runs on the main thread: for getfields with isserver "0" it may load a cached reply
 * into localReply, and it may show a loading GIF. doInBackground passes the arguments to
 * runRequest, which either returns that cached reply or calls sendRequest. sendRequest adds
 * session, device and signing fields to params and posts them together with any files.
 * onPostExecute hands the reply to handleResult, which hides the loading UI, stores
 * getnewmessagesex replies through keepNewMessages and passes other replies to listener with a
 * status array.
 */
package cymevan.net.serafah.nagrat;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.b.SessionManager;
import cymevan.net.serafah.b.MultipartRequest;
import cymevan.net.serafah.b.LocalDatabase;
import cymevan.net.serafah.b.ResponseListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Sends one multipart POST with session fields, form params and optional files. The response
 * reaches listener on the UI thread.
 */
public class ServerRequestTask extends AsyncTask {

    private Context context;
    private LinkedHashMap<String, String> params;
    private String responseText = "";
    private String errorMessage = "";
    private File[] files = null;
    private Button button = null;
    private SessionManager sessionManager;
    private LocalDatabase database;
    /**
     * This constructor value decides how handleResult treats the reply, while the "method" field
     * that is sent comes from execute's first argument.
     */
    private String requestMethod = "";
    private ProgressBar progressBar;
    /**
     * Set by showLoadingGif and hidden again in handleResult.
     */
    public GifImageView gifView;
    /**
     * When null, handleResult returns early and drops the reply.
     */
    public ResponseListener listener = null;
    /**
     * Becomes true only when the cached localReply is used, which makes handleResult report status
     * "1".
     */
    private boolean success = false;

    /**
     * Must be set before execute, because onPreExecute reads it.
     */
    public boolean showProgress = true;
    /** Field definitions an earlier server reply cached, as a reply; null when none are. */
    private String localReply = null;


    public ServerRequestTask(Context context, LinkedHashMap<String, String> params, File[] files, Button sendButton, String requestMethod) {
        this.context = context;
        this.params = params;
        this.files = files;
        this.button = sendButton;
        this.requestMethod = requestMethod;

        this.sessionManager = new SessionManager(this.context);
        // This fields database is used only in onPreExecute and is closed there.
        this.database = new LocalDatabase(this.context, AppUtils.dbPrefix + "db" + sessionManager.getValue("client_id"));
    }

    private void showLoadingGif() {

        gifView = AppUtils.showLoading(this.context);
    }

    /**
     * Any failure inside the try sets errorMessage and leaves responseText at its earlier value,
     * which is "" for a fresh task.
     */
    private String sendRequest(String... methods) {

        // This runs outside the try, so calling with no arguments throws here; runRequest then
        // catches the exception.
        String requestMethod = methods[0];

        try {
            String hostName = AppUtils.baseUrl.replace("https://", "");
            hostName = hostName.replace("/", "");

            MultipartRequest multipartRequest = new MultipartRequest(AppUtils.chatUrl + "App/action?domain_name=" + hostName, "UTF-8");

            String app_key = AppUtils.API_KEY;
            // These puts write into the caller's own map and replace any caller values under the
            // same keys.
            params.put("key", app_key);
            params.put("version_number", AppUtils.getVersionNumber(context));
            params.put("device_token", sessionManager.getDeviceToken());
            params.put("app", "android");


            params.put("client_id", sessionManager.getValue("client_id"));
            params.put("token", sessionManager.getValue("token"));
            params.put("device_number", sessionManager.getDeviceNumber());

            params.put("longitude", sessionManager.getValue("longitude"));
            params.put("latitude", sessionManager.getValue("latitude"));

            String currentTime = String.valueOf(System.currentTimeMillis());
            params.put("mtime", currentTime);
            // mtkn is built from the same currentTime that is sent as mtime, so both must come
            // from this single read.
            params.put("mtkn", sessionManager.buildRequestToken(currentTime, sessionManager.getDeviceNumber(), sessionManager.getValue("token")));


            // "method" is sent before the other fields.
            multipartRequest.addFormField("method", requestMethod);
            // The LinkedHashMap sends the caller's fields first and these added fields after them;
            // a key the caller already had keeps its original position.
            for (Map.Entry<String, String> val : params.entrySet()) {
                multipartRequest.addFormField(val.getKey(), val.getValue());
            }

            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    // Parts are named uploaded_file0, uploaded_file1 and so on, by array index.
                    multipartRequest.addFilePart("uploaded_file" + i, files[i]);
                }
            }

            String response = "";
            List<String> responseLines = multipartRequest.finish();
            for (String line : responseLines) {
                // Lines are joined with no separator.
                response += line;
            }
            responseText = response;

        } catch (Exception e) {
            errorMessage = "خطأ! اثناء محاولة الحصول على البيانات";
        }

        return responseText;
    }

    protected String runRequest(String... methods) {

            try {
                // Uses the cached reply only when isserver is present, is not "1" and onPreExecute
                // found one. Every other case, including a missing key, goes to the server.
                if(params.containsKey("isserver")){
                    String isServer = params.get("isserver");
                    if(isServer != null && isServer.equals("1")) {
                        responseText = sendRequest(methods);
                    } else if (localReply != null) {
                        // status "1" tells the caller the reply is local
                        responseText = localReply;
                        success = true;
                    }else {
                        responseText = sendRequest(methods);
                    }
                }else {
                    responseText = sendRequest(methods);
                }
            } catch (Exception e) {
                errorMessage = "خطأ! اثناء محاولة الحصول على البيانات";
            }


        return responseText;
    }

    /**
     * The status array is ["1"] for a cached reply and ["0"] otherwise, and gains a second entry
     * when local_id is set.
     */
    protected void handleResult(String responseData) {
        super.onPostExecute(responseData);
        Log.w("YRBSO","log: "+responseData);

        String[] status = new String[1];
        if (success) {
            status[0] = "1";
        } else {
            status[0] = "0";
        }

        AppUtils.hideLoading(context, gifView);

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        // This storing step runs even when no listener is set.
        if (requestMethod.equals("getnewmessagesex")) {
            keepNewMessages(responseData);
        }
        // Results of these two methods, and of a task started without a listener, are dropped.
        if (listener == null || requestMethod.equals("getnewmessagesex")) {
            return;
        }

        if (requestMethod.equals("updatecidstatus")) {
            return;
        }

        // a chat message's local id goes on as args[1], for the resend mark of a failed send
        if (params.containsKey("local_id")) {
            status = new String[]{status[0], params.get("local_id")};
        }
        listener.onResponse(responseData, requestMethod, status);
    }

    /**
     * Stores a getnewmessagesex reply in the chat's database: the staff rows it does not hold yet,
     * confirmed under their server id, and for the client's own rows the staff who read them; the
     * ids whose readers changed go to seen_ids, for the chat to colour.
     */
    private void keepNewMessages(String responseData) {
        // Opens a database named by client_id alone, not the prefixed name the constructor uses.
        LocalDatabase chat = new LocalDatabase(context, sessionManager.getValue("client_id"));
        try {
            for (HashMap<String, String> row : AppUtils.jsonToList(new JSONObject(responseData))) {
                String id = row.get("id");
                // A non-"0" emp_id marks a staff row; it is inserted only if its id is new, so
                // repeated replies add no duplicates.
                if (!"0".equals(row.get("emp_id"))) {
                    if (!chat.exists(id, "messagesex")) {
                        row.put("server_msg_id", id);
                        chat.insert(row, "messagesex");
                    }
                    continue;
                }
                // For the client's own rows, the stored row is updated only when its
                // isseen_byempid differs from the server's value.
                ArrayList<HashMap<String, String>> own = chat.findMessage(id);
                if (own.size() > 0 && !row.get("isseen_byempid").equals(own.get(0).get("isseen_byempid"))) {
                    ContentValues values = new ContentValues();
                    values.put("isread_byempid", "1");
                    values.put("isseen_byempid", row.get("isseen_byempid"));
                    chat.update("messagesex", values, "server_msg_id", id);
                    String seen = AppUtils.getPref(context, "seen_ids");
                    // The ids build up as a comma list, for example "" then "12" then "12,15".
                    AppUtils.setPref(context, "seen_ids", seen.isEmpty() ? id : seen + "," + id);
                }
            }
        } catch (JSONException e) {
            // an unreadable reply brings nothing
        }
        // Also reached after an unreadable reply, because the JSONException is caught above.
        chat.close();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // execute must be passed String arguments, as a String[] or one by one. The first one is
        // the request method.
        return runRequest(Arrays.copyOf(objects, objects.length, String[].class));
    }


    @Override
    protected void onPostExecute(Object o) {
        // The cast holds because doInBackground returns runRequest's String.
        handleResult((String) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Read here, on the main thread that writes the cache.
        if (requestMethod.equals("getfields") && "0".equals(params.get("isserver")) && database.hasTable(LocalDatabase.fieldsTable)) {
            String reply = database.loadJson(LocalDatabase.fieldsTable, params);
            try {
                // A cached reply whose data array is empty counts as no cache, so the request goes
                // to the server.
                localReply = new JSONObject(reply).getJSONArray("data").length() > 0 ? reply : null;
            } catch (JSONException e) {
                // loadJson always writes data
            }
        }
        database.close();

        // No GIF is shown when params carry baseUrl or ispercent, or when showProgress is false.
        if (!params.containsKey("baseUrl") && !this.params.containsKey("ispercent")) {
            if (showProgress) {
                showLoadingGif();
            }

        }
    }

}
