package cymevan.net.serafah;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.b.ResponseListener;
import cymevan.net.serafah.b.SessionManager;
import cymevan.net.serafah.nagrat.ServerRequestTask;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The launcher. Signs the client in with "login" and keeps the reply's client fields in the
 * session, then opens MainActivity. A client already signed in goes straight on.
 */
public class LoginActivity extends AppCompatActivity implements ResponseListener {
    private SessionManager session;
    private EditText userNameEdit;
    private EditText passwordEdit;
    private String dialogTitle = "تسجيل الدخول";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(this);
        // A stored session skips the form; finish() keeps this screen off the back stack.
        if (session.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        userNameEdit = findViewById(R.id.username);
        passwordEdit = findViewById(R.id.password);
    }

    public void login(View view) {
        // Only the user name is trimmed; spaces in the password are sent as typed.
        String userName = userNameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (userName.isEmpty()) {
            AppUtils.showMessage(this, dialogTitle, "ادخل اسم المستخدم");
        } else if (password.isEmpty()) {
            AppUtils.showMessage(this, dialogTitle, "ادخل كلمة المرور");
        } else {
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("username", userName);
            params.put("password", password);
            // view is cast to Button, so login must only be wired to a Button's click.
            ServerRequestTask task = new ServerRequestTask(this, params, null, (Button) view, "login");
            task.listener = this;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppUtils.buildRequest("login", "POST"));
        }
    }

    public void register(View view) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    @Override
    public void onResponse(String response, String action, String... args) {
        try {
            // A parse failure, a missing field or an empty "data" array lands in the catch; get(0)
            // throws before any field is saved.
            JSONObject jo = new JSONObject(response);
            String resultCode = jo.getString("resultCode");
            String resultDesc = jo.getString("resultDesc");
            if (!resultCode.equals("0")) {
                AppUtils.showMessage(this, dialogTitle, resultDesc);
                return;
            }
            // Every field of the client row goes into the session: client_id, token, trade_name,
            // longitude, latitude and the rest.
            for (Map.Entry<String, Object> field : AppUtils.parseData(jo).get(0).entrySet()) {
                // A JSON null is stored as the text "null".
                session.save(field.getKey(), String.valueOf(field.getValue()));
            }
            // Saved after the reply's fields, so a reply field named last_login is overwritten.
            session.save("last_login", String.valueOf(System.currentTimeMillis()));
            Intent intent = new Intent(this, MainActivity.class);
            // The same texts that were sent: the trimmed name and the raw password.
            intent.putExtra("un", userNameEdit.getText().toString().trim());
            intent.putExtra("up", passwordEdit.getText().toString());
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Toast.makeText(this, "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }
}
