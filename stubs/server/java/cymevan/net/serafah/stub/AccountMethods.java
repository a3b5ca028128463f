// Stand-in server (test code): methods of the small working replacement for the app's server.
package cymevan.net.serafah.stub;

import static cymevan.net.serafah.stub.StubServer.fail;
import static cymevan.net.serafah.stub.StubServer.ok;
import static cymevan.net.serafah.stub.StubServer.row;
import static cymevan.net.serafah.stub.StubServer.str;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stub server methods: Register, pass code, agents by city and client locations (RegisterActivity, ChangePassCodeActivity, WakeelsActivity, MapsActivity). */
final class AccountMethods {
    private AccountMethods() {
    }

    static void register(StubServer s) {
        s.methods.put("getcities", r -> ok(s.table("cities")));
        s.methods.put("getbranches", r -> ok(s.table("branches")));
        s.methods.put("getplaces", r -> ok(rowsOf(s, "places", "city_id", r.param("cityid"))));
        s.methods.put("getwakeels", r -> ok(rowsOf(s, "wakeels", "city_id", r.param("cityid"))));
        s.methods.put("getlocations", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> c : s.table("clients")) {
                rows.add(row("id", c.get("id"), "trade_name", c.get("trade_name"), "longitude", c.get("longitude"), "latitude", c.get("latitude")));
            }
            return ok(rows);
        });
        s.methods.put("register", r -> {
            if (s.find("clients", "username", r.param("username")) != null) return fail("1", "اسم الدخول مستخدم من قبل");
            if (s.find("cities", "id", r.param("cid")) == null || s.find("branches", "id", r.param("brid")) == null) return fail("1", "المدينة او الفرع غير موجود");
            boolean sub = r.param("new").equals("new");
            if (sub && r.client() == null) return fail("5", StubServer.SESSION_ENDED);
            s.table("clients").add(row("id", String.valueOf(s.table("clients").size() + 1), "username", r.param("username"),
                    "password", r.param("password"), "passcode", "", "ispasscode", "0", "full_name", r.param("fname"),
                    "trade_name", r.param("tn"), "mobile", r.param("mbl"), "landline", r.param("ln"), "fax", r.param("fn"),
                    "birth_date", r.param("bd"), "card_number", r.param("rn"), "card_place", r.param("rp"),
                    "longitude", r.param("longitude"), "latitude", r.param("latitude"), "city_id", r.param("cid"),
                    "place_id", r.param("pid"), "branch_id", r.param("brid"), "parent_id", sub ? r.param("parentcid") : "0",
                    "token", "", "last_login", "", "online", "0", "last_seen", ""));
            return ok("تم التسجيل بنجاح", new ArrayList<>());
        });
        s.methods.put("changepasscode", r -> {
            if (!str(r.client(), "passcode").equals(r.param("currpass"))) return fail("1", "الرمز السري الحالي غير صحيح");
            r.client().put("passcode", r.param("newpass"));
            return ok("تم تغيير الرمز السري بنجاح", new ArrayList<>());
        });
    }

    private static List<Map<String, Object>> rowsOf(StubServer s, String table, String column, String value) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : s.table(table)) {
            if (str(row, column).equals(value)) rows.add(row);
        }
        return rows;
    }
}
