/*
 * Screen for changing the six-character pass code. change checks the three fields locally and then
 * posts them as "changepasscode", and onResponse shows the server's resultDesc in a dialog.
 * onCreate closes the screen when no session is logged in, before any field is bound. A reply that
 * is not JSON, or that lacks resultCode or resultDesc, shows a read-error toast instead.
 */
package cymevan.net.serafah;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.b.SessionManager;
import cymevan.net.serafah.nagrat.ServerRequestTask;
import cymevan.net.serafah.b.ResponseListener;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ChangePassCodeActivity extends AppCompatActivity implements ResponseListener {
    private EditText currPassEdit;
    private EditText newPassEdit;
    private EditText confirmPassEdit;

    private String dialogTitle = "تغيير الرمز السري";

    /**
     * The empty branch is taken only for a success code with an action other than
     * "changepasscode". This screen sends no other action, so every reply to its own request,
     * success or failure, shows resultDesc in a dialog.
     */
    @Override
    public void onResponse(String result, String actionget, String... args) {
        try {
            JSONObject joe = new JSONObject(result);
            String r = joe.getString("resultCode");
            String msg = joe.getString("resultDesc");
            if (r.equals("0") && !actionget.equals("changepasscode")) {

            } else {
                AppUtils.showMessage(this, dialogTitle, msg, 1, null, null);
            }
        } catch (Exception e) {
            Toast.makeText(this, "" + "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Checks run in order and stop at the first failure: each field must be exactly six characters
     * long, then the new code must equal its confirmation. Only length and the match are checked
     * here. Example: a current code of "12345" fails the first check, and nothing is sent.
     */
    public void change(View view) {
        String currpass = currPassEdit.getText().toString();
        String newpass = newPassEdit.getText().toString();
        String confirmnewpass = confirmPassEdit.getText().toString();

        if (currpass.length() != 6)
            AppUtils.showMessage(this, dialogTitle, "كلمة السر الحالية يجب ان تكون ستة ارقام", 1, null, null);
        else if (newpass.length() != 6)
            AppUtils.showMessage(this, dialogTitle, "كلمة السر الجديدة يجب ان تكون ستة ارقام", 1, null, null);
        else if (confirmnewpass.length() != 6)
            AppUtils.showMessage(this, dialogTitle, "تأكيد كلمة السر الجديدة يجب ان تكون ستة ارقام", 1, null, null);
        else if (!newpass.equals(confirmnewpass)) {
            AppUtils.showMessage(this, dialogTitle, "تأكيد كلمة السر الجديدة غير مطابقة", 1, null, null);
        } else {
            final String genericUrl = "changepasscode";
            LinkedHashMap<String, String> data = new LinkedHashMap<>();
            data.put("currpass", currpass);
            data.put("newpass", newpass);
            data.put("cnewpass", confirmnewpass);
            final String[] address = AppUtils.buildRequest(genericUrl, "POST");
            // The reply arrives in onResponse under the action "changepasscode", so it always
            // reaches the dialog branch.
            ServerRequestTask restAsyncTask = new ServerRequestTask(this, data, null, null, "changepasscode");
            restAsyncTask.listener = this;
            restAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);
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
        setContentView(R.layout.activity_change_pass_code);
        SessionManager session = new SessionManager(this);
        // Without a session the screen closes: its fields are bound only below.
        if (!session.isLoggedIn()) {
            finish();
            return;
        }

        AppUtils.setupToolbar(ChangePassCodeActivity.this, dialogTitle, "");

        currPassEdit = findViewById(R.id.currpass);
        newPassEdit = findViewById(R.id.newpass);
        confirmPassEdit = findViewById(R.id.cnewpass);

    }
}
