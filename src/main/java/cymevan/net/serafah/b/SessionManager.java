package cymevan.net.serafah.b;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * The signed-in client's fields and device settings, kept as strings in the one preferences file
 * that AppUtils.getPref and setPref use too.
 */
public class SessionManager {
    private final Context context;

    public SessionManager(Context context) {
        this.context = context;
    }

    /** The stored value, or "" when there is none. */
    public String getValue(String key) {
        return AppUtils.getPref(context, key);
    }

    public void save(String key, String value) {
        AppUtils.setPref(context, key, value);
    }

    public boolean isLoggedIn() {
        // getValue gives "" for a missing key, so equals needs no null check. Both values must be
        // stored.
        return !getValue("client_id").equals("") && !getValue("token").equals("");
    }

    /** A random id made on first use and kept for this install. */
    public String getDeviceNumber() {
        String number = getValue("device_number");
        if (number.equals("")) {
            // Without the dashes this is 32 hex characters.
            number = UUID.randomUUID().toString().replace("-", "");
            save("device_number", number);
        }
        return number;
    }

    public String getDeviceToken() {
        return getValue("device_token");
    }

    public void saveToken(String token) {
        // A null is stored as "", the same value getValue gives for a missing key.
        save("device_token", token == null ? "" : token);
    }

    /** Signs a request: the server checks mtkn against the same hash of these three values. */
    public String buildRequestToken(String time, String deviceNumber, String token) {
        // The server hashes the same three values, so their order (time, device number, token)
        // must stay as it is.
        return AppUtils.hash(time + deviceNumber + token);
    }

    /** Ids of the currencies stored in the client's local database (empty before the first fetch). */
    public ArrayList<String> getCurrencyIds() {
        ArrayList<String> ids = new ArrayList<>();
        LocalDatabase db = new LocalDatabase(context, AppUtils.dbPrefix + "db" + getValue("client_id"));
        // The table exists only after the first fetch, and querying a missing table would fail.
        if (db.hasTable(LocalDatabase.currenciesTable)) {
            for (LinkedHashMap<String, String> row : db.queryRows("SELECT id FROM " + LocalDatabase.currenciesTable, new String[0])) {
                ids.add(row.get("id"));
            }
        }
        // Closed on both paths, also when the table is missing.
        db.close();
        return ids;
    }
}
