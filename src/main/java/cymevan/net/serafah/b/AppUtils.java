package cymevan.net.serafah.b;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cymevan.net.serafah.AdslActivity;
import cymevan.net.serafah.CurrBSActivity;
import cymevan.net.serafah.DetailActivity;
import cymevan.net.serafah.R;
import cymevan.net.serafah.SubmitActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Settings and small helpers shared by the screens: request addresses, reply parsing, the
 * preferences file, dialogs, images and device services.
 */
public class AppUtils {
    public static String baseUrl = "https://app.service.example/";
    public static String chatUrl = "https://chat.service.example/";
    public static String uploadUrl = "https://api.imgbb.com/1/upload";
    public static String API_KEY = "payments-android-key";
    /** Start of each client's database name: dbPrefix + "db" + client_id. */
    public static String dbPrefix = "payments_";

    private static final String PREFS = "session";
    /**
     * 62 characters, each equally likely in randomString.
     */
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * Set by createAppFolder; until then prepareImage writes to the system temp folder.
     */
    private static File appFolder;

    /** The request's method name and HTTP method, as ServerRequestTask executes them. */
    public static String[] buildRequest(String method, String httpMethod) {
        // No URL is built here; the pair is passed as the task's execute arguments.
        return new String[]{method, httpMethod};
    }

    /** The rows of the reply's "data" array, values as the JSON gives them; empty without one. */
    public static ArrayList<LinkedHashMap<String, Object>> parseData(JSONObject json) {
        // optJSONArray gives null both for a missing key and for a value that is no array.
        JSONArray data = json.optJSONArray("data");
        return data == null ? new ArrayList<LinkedHashMap<String, Object>>() : parseArray(data);
    }

    public static ArrayList<LinkedHashMap<String, Object>> parseArray(JSONArray array) {
        ArrayList<LinkedHashMap<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Entries that are no object are skipped, so row indexes can differ from array
            // indexes.
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values keep their JSON types: numbers stay numbers, nested arrays and objects
                // stay JSON, and null stays JSONObject.NULL.
                row.put(key, item.opt(key));
            }
            rows.add(row);
        }
        return rows;
    }

    /** The "data" rows with text values (a JSON null becomes ""). */
    public static ArrayList<HashMap<String, String>> jsonToList(JSONObject json) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (LinkedHashMap<String, Object> row : parseData(json)) {
            HashMap<String, String> map = new HashMap<>();
            for (Map.Entry<String, Object> e : row.entrySet()) {
                // JSONObject.NULL is a single shared instance, so the identity test is enough;
                // HashMap drops the key order.
                map.put(e.getKey(), e.getValue() == JSONObject.NULL ? "" : String.valueOf(e.getValue()));
            }
            list.add(map);
        }
        return list;
    }

    /** MD5 of the UTF-8 text, as lowercase hex. */
    public static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // A negative byte also prints as two digits (-1 gives "ff"), so the result is
                // always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /** Random letters and digits. */
    public static String randomString(int length) {
        // A length of 0 or less gives "".
        SecureRandom random = new SecureRandom();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return text.toString();
    }

    /** A value of the preferences file SessionManager uses; "" when absent. */
    public static String getPref(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void setPref(Context context, String key, String value) {
        // apply() makes the value readable at once and writes the file later.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** Keeps the latest balance text shown to the client. */
    public static void saveBalance(Context context, String balance) {
        setPref(context, "balance", balance);
    }

    /** A plain decimal number such as "12" or "12.50". */
    public static boolean isNumeric(String text) {
        // ASCII digits only: "-1", ".5", "1e3" and "1,000" are all false.
        return text != null && text.matches("\\d+(\\.\\d+)?");
    }

    public static boolean isValidId(String text) {
        // Leading zeros pass ("007"); "" does not.
        return text != null && text.matches("\\d+");
    }

    public static boolean isValidAmount(String text) {
        // "0" and "0.00" are no valid amount.
        return isNumeric(text) && Double.parseDouble(text) > 0;
    }

    /** "1234.5" gives "1,234.50"; text that is no number comes back unchanged. */
    public static String formatNumber(String number) {
        try {
            // US symbols keep "." and "," whatever the device locale is.
            return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(Double.parseDouble(number));
        } catch (NumberFormatException e) {
            return number;
        }
    }

    public static String getVersionNumber(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /** Today moved by days, in the given date pattern. */
    public static String getDate(String format, int days) {
        Calendar calendar = Calendar.getInstance();
        // Calendar rolls over months and years: January 31 plus 1 gives February 1; negative days
        // go back.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        // Locale.US keeps ASCII digits in the result.
        return new SimpleDateFormat(format, Locale.US).format(calendar.getTime());
    }

    /** The device contact's name for the phone number, or "". */
    public static String getContactName(String number, Context context) {
        // Encoded so characters such as "#" or "/" in the number cannot break the uri.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor c = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : "";
        } catch (Exception e) {
            // no contacts permission
            return "";
        }
    }

    /** The file path behind a media content uri, or "". */
    public static String getPath(Uri uri, Context context) {
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor c = context.getContentResolver().query(uri, projection, null, null, null)) {
            // A failed query or a missing column is not caught here and reaches the caller.
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(projection[0])) : "";
        }
    }

    /** The folder prepareImage writes to, made when missing. */
    public static void createAppFolder(Context context) {
        // Null when external storage is not available; internal storage is used instead.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "images");
        }
        dir.mkdirs();
        appFolder = dir;
    }

    /**
     * A scaled-down JPEG copy of the image, for upload; the path itself when it is no readable
     * image. The copy ends in ".jpeg": NagratActivity takes paths with ".jpg" for uploaded ones.
     */
    public static String prepareImage(String path) {
        if (path == null || !new File(path).isFile()) {
            return path;
        }
        // 800 keeps both sides at least 800 where possible: a 4000x3000 photo decodes at
        // 2000x1500.
        Bitmap bitmap = BitmapUtils.decodeSampled(path, 800);
        if (bitmap == null) {
            return path;
        }
        try {
            // createTempFile picks a unique name, so earlier copies are never overwritten.
            File out = File.createTempFile("img_", ".jpeg", appFolder != null ? appFolder : new File(System.getProperty("java.io.tmpdir")));
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            }
            return out.getAbsolutePath();
        } catch (IOException e) {
            return path;
        }
    }

    public static File[] toFiles(List<String> paths) {
        File[] files = new File[paths.size()];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(paths.get(i));
        }
        return files;
    }

    /** Lays the grid out in columns columns and makes it tall enough to show every row. */
    public static void fitGridHeight(GridView grid, int columns) {
        ListAdapter adapter = grid.getAdapter();
        // An empty or missing adapter leaves the grid's height as it was.
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        grid.setNumColumns(columns);
        View item = adapter.getView(0, null, grid);
        item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        ViewGroup.LayoutParams itemParams = item.getLayoutParams();
        // A fixed layout height (as ImageGridAdapter sets) wins over the measured one; every cell
        // is taken to be as tall as the first.
        int itemHeight = itemParams != null && itemParams.height > 0 ? itemParams.height : item.getMeasuredHeight();
        // Rows rounded up: 7 items in 3 columns give 3 rows, so the height is 3 cells plus 2
        // spacings.
        int rows = (adapter.getCount() + columns - 1) / columns;
        // The grid must already have layout params, i.e. sit in a layout.
        ViewGroup.LayoutParams params = grid.getLayoutParams();
        params.height = rows * itemHeight + (rows - 1) * grid.getVerticalSpacing();
        grid.setLayoutParams(params);
    }

    /** The latest wifi scan results, or null without wifi or permission. */
    public static List<ScanResult> scanWifi(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return null;
        }
        try {
            // The scan runs asynchronously, so the results can be from an earlier scan.
            wifi.startScan();
            return wifi.getScanResults();
        } catch (SecurityException e) {
            return null;
        }
    }

    /** text with each of targets replaced by replacement. */
    public static String replaceAll(String text, String replacement, String[] targets) {
        for (String target : targets) {
            // Targets are replaced in order and later ones also match earlier replacements: "ab"
            // with "b" for {"a", "bb"} gives "bb", then "b".
            text = text.replace(target, replacement);
        }
        return text;
    }

    /** Sends text by SMS to the service number the server gave at sign-in ("sms_number"). */
    public static void sendSms(Context context, String text) {
        try {
            // Without a stored number the destination is "", which throws and shows the toast.
            SmsManager.getDefault().sendTextMessage(getPref(context, "sms_number"), null, text, null, null);
        } catch (Exception e) {
            // no number stored or no SMS permission
            Toast.makeText(context, "تعذر ارسال الرسالة", Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean checkCamera(Context context) {
        // True for any camera, front or back.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // With no focused view nothing is done.
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void showMessage(Context context, String title, String message) {
        showMessage(context, title, message, 1, null, null);
    }

    /**
     * A message dialog. buttons is 1 for OK alone, 2 to add a cancel button; each listener runs
     * on its button (null: the button only closes the dialog).
     */
    public static void showMessage(Context context, String title, String message, int buttons,
                                   DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("موافق", onOk);
        // Any value above 1 adds the cancel button; 1 or less shows OK alone.
        if (buttons > 1) {
            builder.setNegativeButton("الغاء", onCancel);
        }
        builder.show();
    }

    /** Asks for the pass code; OK adds it to params as "passcode" and runs onConfirm. */
    public static void requestPasscode(Context context, final LinkedHashMap<String, String> params, final Callable<Void> onConfirm) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(context).setTitle("الرمز السري").setView(input)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // params is changed in place before onConfirm runs; a second confirm
                        // overwrites the earlier passcode.
                        params.put("passcode", input.getText().toString());
                        try {
                            onConfirm.call();
                        } catch (Exception e) {
                            // A failure in onConfirm is only printed; the dialog closes anyway.
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("الغاء", null)
                .show();
    }

    /** Shows view in a focusable popup at the bottom of the activity. */
    public static PopupWindow showPopup(Activity activity, View view) {
        // Focusable, so the popup takes key input, including the back key; the caller dismisses it
        // through the returned popup.
        PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        return popup;
    }

    /**
     * Puts the loading image over the activity's content; it takes the touches until hideLoading.
     * Null for a context that is no activity.
     */
    public static GifImageView showLoading(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        ViewGroup content = ((Activity) context).findViewById(android.R.id.content);
        if (content == null) {
            return null;
        }
        GifImageView gif = new GifImageView(context);
        // a plain drawable: a GIF would need the library's native part
        gif.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.loading));
        gif.setScaleType(ImageView.ScaleType.CENTER);
        // Clickable, so taps stop here and do not reach the views beneath.
        gif.setClickable(true);
        // android.R.id.content is a FrameLayout; added last, the image is drawn over everything.
        content.addView(gif, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return gif;
    }

    public static void hideLoading(Context context, GifImageView gif) {
        // A null image or a second call does nothing.
        if (gif != null && gif.getParent() instanceof ViewGroup) {
            ((ViewGroup) gif.getParent()).removeView(gif);
        }
    }

    /**
     * Shows title in the action bar. With a key ("adsl", "submit", "currbs", "detail") the bar
     * also offers a refresh that calls that screen's refreshMyData.
     */
    public static void setupToolbar(final AppCompatActivity activity, String title, final String key) {
        ActionBar bar = activity.getSupportActionBar();
        if (bar == null) {
            return;
        }
        bar.setTitle(title);
        // key must not be null; "" shows the title only.
        if (key.equals("")) {
            return;
        }
        TextView refresh = new TextView(bar.getThemedContext());
        refresh.setText("تحديث");
        refresh.setGravity(Gravity.CENTER);
        // Padding is in raw pixels, not dp.
        refresh.setPadding(32, 0, 32, 0);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // key must match the activity's class or the cast fails on click; an unknown key
                // does nothing.
                switch (key) {
                    case "adsl":
                        ((AdslActivity) activity).refreshMyData();
                        break;
                    case "submit":
                        ((SubmitActivity) activity).refreshMyData();
                        break;
                    case "currbs":
                        ((CurrBSActivity) activity).refreshMyData();
                        break;
                    case "detail":
                        ((DetailActivity) activity).refreshMyData();
                        break;
                }
            }
        });
        bar.setCustomView(refresh, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
        bar.setDisplayShowCustomEnabled(true);
    }

    /** The font-awesome 4.7 glyph of an icon key such as "fa_trash"; "" for an unknown key. */
    public static String getIcon(Context context, String key) {
        switch (key) {
            case "fa_camera_retro": return "\uf083";
            case "fa_copy": return "\uf0c5";
            case "fa_exchange": return "\uf0ec";
            case "fa_exclamation_circle": return "\uf06a";
            case "fa_eye": return "\uf06e";
            case "fa_image": return "\uf03e";
            case "fa_link": return "\uf0c1";
            case "fa_map_marker": return "\uf041";
            case "fa_microphone": return "\uf130";
            case "fa_mobile": return "\uf10b";
            case "fa_money": return "\uf0d6";
            case "fa_reply": return "\uf112";
            case "fa_save": return "\uf0c7";
            case "fa_send": return "\uf1d8";
            case "fa_send_o": return "\uf1d9";
            case "fa_share": return "\uf064";
            case "fa_signal": return "\uf012";
            case "fa_trash": return "\uf1f8";
            case "fa_university": return "\uf19c";
            default: return "";
        }
    }
}
