// Stand-in server (test code): methods of the small working replacement for the app's server.
package cymevan.net.serafah.stub;

import static cymevan.net.serafah.stub.StubServer.fail;
import static cymevan.net.serafah.stub.StubServer.ok;
import static cymevan.net.serafah.stub.StubServer.str;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Stub server methods: The service form (SubmitActivity): fees, client names, passcode check and submit. */
final class FormMethods {
    private FormMethods() {
    }

    static void register(StubServer s) {
        s.methods.put("getclientnamebyid", r -> {
            Map<String, Object> c = s.find("clients", "id", r.param("tocid"));
            return c == null ? fail("2", "لا يوجد عميل بهذا الرقم") : ok(str(c, "full_name"), new ArrayList<>());
        });
        s.methods.put("getpercenttosendmanually", r -> feeReply(s, "55", r));
        s.methods.put("getpercenttosendmanuallybank", r -> feeReply(s, "501", r));
        s.methods.put("submit", r -> submit(s, r));
    }

    /** The fee of amount: the percent of the first rate row of the network whose curid and bankid are empty or match. */
    private static double fee(StubServer s, String network, String curid, String bankid, double amount) {
        for (Map<String, Object> rate : s.table("rates")) {
            if (str(rate, "snetwork").equals(network) && (str(rate, "curid").isEmpty() || str(rate, "curid").equals(curid))
                    && (str(rate, "bankid").isEmpty() || str(rate, "bankid").equals(bankid))) {
                return Math.round(amount * Double.parseDouble(str(rate, "percent"))) / 100.0;
            }
        }
        return 0;
    }

    private static Map<String, Object> feeReply(StubServer s, String network, Request r) {
        if (!r.param("amount").matches("\\d+(\\.\\d+)?")) return fail("1", "المبلغ غير صحيح");
        double amount = Double.parseDouble(r.param("amount"));
        double fee = fee(s, network, r.param("curid"), r.param("transnameid"), amount);
        return ok(String.format(Locale.US, "عمولة الارسال %.2f، المبلغ مع العمولة %.2f", fee, amount + fee),
                new ArrayList<>());
    }

    /**
     * Checks the passcode, the recipient (tocid) and the balance; debits amount + fee in the
     * currency (curid, else 1), credits a recipient client, keeps the uploaded files and stores
     * the record (section "0"). The reply carries the new balance and, by the service's print
     * mode, idpaidprint (2) or iddailyprint (3).
     */
    private static Map<String, Object> submit(StubServer s, Request r) throws Exception {
        Map<String, Object> client = r.client(), service = s.find("services", "id", r.param("srvcid"));
        if (service == null) return fail("1", "الخدمة غير موجودة");
        if (str(client, "ispasscode").equals("1") && !str(client, "passcode").equals(r.param("passcode"))) {
            return fail("3", "الرمز السري غير صحيح");
        }
        Map<String, Object> to = null;
        if (!r.param("tocid").isEmpty() && (to = s.find("clients", "id", r.param("tocid"))) == null) {
            return fail("4", "رقم حساب المستلم غير موجود");
        }
        String amountText = r.param("amount").isEmpty() ? "0" : r.param("amount");
        if (!amountText.matches("\\d+(\\.\\d+)?")) return fail("1", "المبلغ غير صحيح");
        String curid = r.param("curid").isEmpty() ? "1" : r.param("curid");
        double amount = Double.parseDouble(amountText);
        double fee = fee(s, str(service, "snetwork"), curid, r.param("bankid"), amount);
        Map<String, Object> balance = balanceRow(s, client, curid);
        if (balance == null || Double.parseDouble(str(balance, "balance")) < amount + fee) {
            return fail("6", "الرصيد غير كاف لاجراء العملية");
        }
        add(balance, -(amount + fee));
        Map<String, Object> toBalance = balanceRow(s, to, curid);
        if (toBalance != null) add(toBalance, amount);

        List<String> images = new ArrayList<>();
        for (byte[] file : r.files.values()) images.add(s.saveImage(file));
        Map<String, Object> record = BillMethods.addRecord(s, client, "0", str(service, "service_name") + " " + amountText, amountText, curid);
        record.put("fee", String.format(Locale.US, "%.2f", fee));
        record.put("images", String.join(",", images));
        for (String fieldId : str(service, "fields").split(",")) {
            String name = str(s.find("fields", "id", fieldId), "field_name");
            if (r.params.containsKey(name)) record.put(name, r.param(name));
        }

        r.params.put("curid", curid);
        Map<String, Object> reply = s.methods.get("getbalancebycurid").handle(r);
        reply.put("balance", reply.get("resultDesc"));
        reply.put("resultDesc", "تمت العملية بنجاح، رقم العملية " + record.get("id"));
        String print = str(service, "print");
        if (!print.isEmpty()) reply.put(print.equals("2") ? "idpaidprint" : "iddailyprint", record.get("id"));
        return reply;
    }

    private static Map<String, Object> balanceRow(StubServer s, Map<String, Object> client, String curid) {
        for (Map<String, Object> b : s.table("balances")) {
            if (client != null && str(b, "client_id").equals(str(client, "id")) && str(b, "curid").equals(curid)) return b;
        }
        return null;
    }

    private static void add(Map<String, Object> balance, double change) {
        balance.put("balance", String.format(Locale.US, "%.2f", Double.parseDouble(str(balance, "balance")) + change));
    }
}
