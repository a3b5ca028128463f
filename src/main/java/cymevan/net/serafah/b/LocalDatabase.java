package cymevan.net.serafah.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The client's local store. Server lists go into tables made from the rows themselves (TEXT
 * columns named by the row keys); the chat tables have fixed columns.
 */
public class LocalDatabase extends SQLiteOpenHelper {
    public static final String currenciesTable = "currenciestbl";
    public static final String bankTable = "banktbl";
    public static final String groupsTable = "groupstbl";
    public static final String servicesTable = "servicestbl";
    public static final String fieldsTable = "fieldstbl";
    public static final String locationsTable = "locationstbl";
    public static final String balanceTable = "balancetbl";

    public LocalDatabase(Context context, String name) {
        // name is per client (dbPrefix + "db" + client_id), so each client has its own file.
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id starts as the local row id; once the server confirms a message, id and
        // server_msg_id both hold the server's id.
        db.execSQL("CREATE TABLE messagesex (id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT DEFAULT '',"
                + " client_id TEXT DEFAULT '0', emp_id TEXT DEFAULT '0', replay_id TEXT DEFAULT '0', date_created TEXT DEFAULT '',"
                + " path_img TEXT DEFAULT '', isread_bycid TEXT DEFAULT '0', isread_byempid TEXT DEFAULT '0',"
                + " isseen_byempid TEXT DEFAULT '', server_msg_id TEXT DEFAULT '0')");
        // INTEGER PRIMARY KEY is the rowid, so a row inserted without an id gets the next free
        // one.
        db.execSQL("CREATE TABLE empsapptbl (id INTEGER PRIMARY KEY, user_id TEXT DEFAULT '', emp_name TEXT DEFAULT '',"
                + " active TEXT DEFAULT '0', last_connect TEXT DEFAULT '', path_img TEXT DEFAULT '')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static String quote(String name) {
        // For names only, not values: my"col becomes "my""col".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Replaces the table's rows with the given list, creating the table or adding columns for new
     * keys first. An empty or null list changes nothing.
     */
    public void insertAll(String table, ArrayList<LinkedHashMap<String, Object>> rows) {
        // A server list with no rows leaves the old rows in place.
        if (rows == null || rows.isEmpty()) {
            return;
        }
        LinkedHashSet<String> columns = new LinkedHashSet<>();
        // The union of all rows' keys, in first-seen order, so rows with differing keys all fit.
        for (LinkedHashMap<String, Object> row : rows) {
            columns.addAll(row.keySet());
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (!hasTable(table)) {
                StringBuilder sql = new StringBuilder();
                for (String column : columns) {
                    sql.append(sql.length() == 0 ? "" : ", ").append(quote(column)).append(" TEXT");
                }
                // Every column is TEXT and there is no key, so duplicate ids are kept.
                db.execSQL("CREATE TABLE " + quote(table) + " (" + sql + ")");
            } else {
                for (String column : columns) {
                    if (!hasColumn(table, column)) {
                        // Columns are only added: a key the server stops sending stays, with NULL
                        // in new rows.
                        db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(column) + " TEXT");
                    }
                }
                // Deleted inside the transaction, so a failure further on brings the old rows
                // back.
                db.delete(quote(table), null, null);
            }
            for (LinkedHashMap<String, Object> row : rows) {
                ContentValues values = new ContentValues();
                for (Map.Entry<String, Object> e : row.entrySet()) {
                    Object v = e.getValue();
                    // A JSON null becomes SQL NULL, not the text "null".
                    if (v == null || v == JSONObject.NULL) {
                        values.putNull(quote(e.getKey()));
                    } else {
                        // Non-text values are stored as text, e.g. 12.5 as "12.5".
                        values.put(quote(e.getKey()), v.toString());
                    }
                }
                // A failed row returns -1 instead of throwing, so the other rows are still
                // committed.
                db.insert(quote(table), null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            // Rolls back unless setTransactionSuccessful was reached.
            db.endTransaction();
        }
    }

    /**
     * The new row id, or -1 when the insert failed.
     */
    public long insert(HashMap<String, String> row, String table) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> e : row.entrySet()) {
            values.put(quote(e.getKey()), e.getValue());
        }
        return getWritableDatabase().insert(quote(table), null, values);
    }

    /** Sets values on the rows whose column equals value. */
    public int update(String table, ContentValues values, String column, String value) {
        // value is bound as an argument, never put into the SQL text.
        return getWritableDatabase().update(quote(table), values, quote(column) + " = ?", new String[]{value});
    }

    /** Deletes the rows whose column equals value; true when any was deleted. */
    public boolean deleteWhere(String table, String column, String value) {
        return getWritableDatabase().delete(quote(table), quote(column) + " = ?", new String[]{value}) > 0;
    }

    public void clearTable(String table) {
        if (hasTable(table)) {
            getWritableDatabase().delete(quote(table), null, null);
        }
    }

    public boolean hasTable(String table) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "sqlite_master", "type = 'table' AND name = ?", new String[]{table}) > 0;
    }

    public boolean hasColumn(String table, String column) {
        try (Cursor c = getReadableDatabase().rawQuery("PRAGMA table_info(" + quote(table) + ")", null)) {
            while (c.moveToNext()) {
                if (c.getString(c.getColumnIndexOrThrow("name")).equals(column)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean exists(String id, String table) {
        // The table must have an id column, or the query fails.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), quote(table), "id = ?", new String[]{id}) > 0;
    }

    /** Runs the given SQL; each row maps column names to their text values, in column order. */
    public ArrayList<LinkedHashMap<String, String>> queryRows(String sql, String[] args) {
        ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                LinkedHashMap<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // SQL NULL comes back as null; every other value comes back as text.
                    row.put(c.getColumnName(i), c.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public ArrayList<HashMap<String, String>> queryMaps(String sql, String[] args) {
        return new ArrayList<HashMap<String, String>>(queryRows(sql, args));
    }

    public ArrayList<HashMap<String, String>> findById(String id, String table) {
        return queryMaps("SELECT * FROM " + quote(table) + " WHERE id = ?", new String[]{id});
    }

    /** The chat message the server knows by this id. */
    public ArrayList<HashMap<String, String>> findMessage(String serverId) {
        return queryMaps("SELECT * FROM messagesex WHERE server_msg_id = ?", new String[]{serverId});
    }

    /**
     * The table's rows as a reply in the server's format, so they go through the same handler as
     * a server reply. params may hold a where clause for the table under "<table>squery" (as
     * SubmitActivity's "wifinetworksquery"), run as given; else under "ids" the comma-separated ids of
     * the rows wanted, which come in the order asked for, as the server answers them.
     */
    public String loadJson(String table, LinkedHashMap<String, String> params) {
        // The clause is appended after the table name, so it has to begin with "WHERE" itself.
        String where = params == null || params.get(table + "squery") == null ? "" : params.get(table + "squery");
        String[] args = new String[0];
        // Ids are used only when there is no table query.
        if (where.isEmpty() && params != null && params.get("ids") != null) {
            // the rows of the comma-separated ids asked for
            args = params.get("ids").split(",");
            where = "WHERE id IN (" + TextUtils.join(",", Collections.nCopies(args.length, "?")) + ")";
        }
        ArrayList<LinkedHashMap<String, String>> rows = queryRows("SELECT * FROM " + quote(table) + " " + where, args);
        final List<String> asked = Arrays.asList(args);
        // Sorted by position among the ids asked for: "3,1,2" returns rows 3, 1, 2. Without ids,
        // every index is -1 and the stable sort keeps the query order.
        Collections.sort(rows, new Comparator<LinkedHashMap<String, String>>() {
            @Override
            public int compare(LinkedHashMap<String, String> a, LinkedHashMap<String, String> b) {
                return asked.indexOf(a.get("id")) - asked.indexOf(b.get("id"));
            }
        });
        JSONArray data = new JSONArray();
        for (LinkedHashMap<String, String> row : rows) {
            data.put(new JSONObject(row));
        }
        JSONObject reply = new JSONObject();
        try {
            // resultCode "0" is what the screens' handlers take as success.
            reply.put("resultCode", "0").put("resultDesc", "").put("data", data);
        } catch (Exception e) {
            // not thrown for these keys and values
        }
        return reply.toString();
    }
}
