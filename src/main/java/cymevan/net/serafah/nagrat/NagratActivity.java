/*
 * Runs a chat screen: messages live in the local messagesex table, are drawn as rows whose view
 * ids equal their message ids, and go to the server through ServerRequestTask, whose replies reach
 * onResponse. onCreate shows cached staff and the newest 30 messages. It then starts a loop every
 * 3000 ms that fetches new rows, recolours seen marks and appends rows above latestMessageId.
 * Sending stores and draws a local row, keeps its request in pendingMessages and sends it;
 * handleSendResult renames row and view to the server id. Images are uploaded with Volley before
 * their message is sent, and failures show a resend marker.
 */
package cymevan.net.serafah.nagrat;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cymevan.net.serafah.R;
import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.b.BitmapUtils;
import cymevan.net.serafah.b.SessionManager;
import cymevan.net.serafah.b.Encoder;
import cymevan.net.serafah.b.LocalDatabase;
import cymevan.net.serafah.b.ResponseListener;
import cymevan.net.serafah.d.ImageLoader;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Acts as the ResponseListener of its own ServerRequestTask calls, so sendmsg, getemps and
 * setmsgexseen replies all come back to onResponse on this instance.
 */
public class NagratActivity extends AppCompatActivity implements ResponseListener {

    private TextView sendButton;
    private EditText messageBox;
    private LinearLayout employeesLayout;

    private LayoutInflater inflater;
    private LocalDatabase dbHelper;
    private ImageLoader imageLoader;
    /**
     * Replaced by the session's client_id in initViews. It is the cid of every request, the
     * client_id filter of the read-mark queries, and the value passed to the LocalDatabase
     * constructor.
     */
    private String clientId = "0"; //for client

    //this is to mark the oldest loaded MSG ID
    private String oldestLoadedId = "0";

    //this is to count the last-page messages
    private long lastPageSize = 0;

    private LinearLayout replyLayout, shortcutsLayout;
    private TextView replyText, replyTrashButton;

    /**
     * Id of the message being answered, "0" for none. The reply action sets it; sendMsg copies it
     * into the row and the request, then resets it; trashRepMsg clears it.
     */
    private String replyToId = "0";
    /**
     * Largest message id drawn so far, kept as a numeric string because loadMessages compares it
     * with Long.parseLong and the loop splices it into its SQL. Example: rows 40 to 69 on screen
     * give "69", so the next round asks for id>69.
     */
    private String latestMessageId = "0";

    private Typeface iconFont;

    /**
     * Kept sendmsg requests, keyed by local id and, for an image still uploading, also by its file
     * path. Both keys point to one map object. So when uploadImage writes the url into the path
     * entry, a later resendMessage by local id sends that url too.
     */
    private HashMap<String, HashMap<String, String>> pendingMessages = new HashMap<String, HashMap<String, String>>();
    SessionManager session;

    private TextView moreIcon;

    private String selectedId = "0";

    private LinearLayout messagesContainer;

    /**
     * The popup last opened by showMessageActions. Every action callback dismisses it through this
     * field, which is assigned when the popup is shown, before any item can be tapped.
     */
    private PopupWindow actionsPopup;

    /**
     * Set true at the end of onCreate and cleared by loadMessages and by the scroll listener.
     * While it is true the listener will not load an older page, so the first time the view rests
     * at the top after start only clears it.
     */
    boolean loadingOlder = false;

    /**
     * Staff rows from the last non-empty showEmployees call. It stays null until one arrives, and
     * until then getEmployeeName answers "" for every id.
     */
    private ArrayList<HashMap<String, String>> employees;

    private ScrollView scrollView;

    /**
     * Content uri of the empty MediaStore row made before launching the camera; onActivityResult
     * reads the captured photo back from it for request code 121.
     */
    private Uri cameraImageUri;

    /** Runs the chat's loop; emptied when the chat is destroyed. */
    private Handler pollingHandler;

    /**
     * Static, so shared by every instance: onStart and onResume set both flags, onStop clears only
     * isStarted, and onBackPressed clears both before finishing.
     */
    public static boolean isInForeground;
    public static boolean hasPendingUpdate;
    public static boolean isStarted;

    /**
     * Builds one tappable tile for showMoreMenu: a white glyph from the icon font on a rounded
     * primary-coloured background with a black label. It runs the callback on tap, printing and
     * swallowing anything it throws.
     */
    public View createIconItem(String name, String iconKey, final Callable<Void> callback) {

        View parent = getLayoutInflater().inflate(R.layout.item_icon_main, null);
        TextView txticon = parent.findViewById(R.id.txticon);
        txticon.setTypeface(this.iconFont);
        // View.setBackground exists only from API 16 (Jelly Bean), so older devices take the
        // deprecated setBackgroundDrawable with the same drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            txticon.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.rounded_colored_primary));
        } else {
            txticon.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_colored_primary));
        }
        txticon.setTextColor(Color.parseColor("#ffffff"));
        txticon.setText(AppUtils.getIcon(this, iconKey));
        txticon.setTextSize(20);
        TextView txt = parent.findViewById(R.id.txt);
        txt.setText(name);
        txt.setTextColor(Color.parseColor("#000000"));

        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    try {
                        callback.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return parent;
    }

    /**
     * This assumes the query returns a cursor with at least one row and a DATA column. Otherwise
     * it throws, and the camera branch catches that and sends nothing.
     */
    public String getPathFromUri(Uri contentUri) {
        //Execute a query
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);

        //Move cursor to the first element
        cursor.moveToFirst();
        //Return the path
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        cursor.close();
        return path;
    }


    /**
     * Draws staff from the cached empsapptbl rows, so names and status show before
     * requestEmployees gets a reply. An empty table leaves employees null and the layout
     * untouched.
     */
    public void loadEmployees() {
        String query = "select * from empsapptbl";
        ArrayList<HashMap<String, String>> emps = dbHelper.queryMaps(query, new String[0]);
        if (emps.size() > 0) {
            showEmployees(emps);
        }
    }

    /**
     * Opens the long-press popup for one message row. id is the message's current table and view
     * id; serverId is its server_msg_id as captured when the listener was set. With a stored row
     * the popup offers reply, delete, copy and share, plus a further item for jpg images. Without
     * a stored row it offers only deletion.
     */
    public void showMessageActions(final View parent, final String id, final String serverId) {
        View view = inflater.inflate(R.layout.layout_item_chatx_actions, null);
        LinearLayout lin = view.findViewById(R.id.linactions);
        String query = "select * from messagesex where id=" + id;
        final ArrayList<LinkedHashMap<String, String>> items = dbHelper.queryRows(query, new String[0]);
        // No row has this id, so the popup gets a lone delete item that deletes and removes the
        // view by serverId. The method returns before the row-based items are built.
        if (items.size() <= 0) {
            lin.addView(createMoreItem("حذف", "fa_trash", new Callable() {
                @Override
                public Object call() throws Exception {
                    boolean deleted = dbHelper.deleteWhere("messagesex", "id", serverId);
                    if (deleted) {
                        messagesContainer.removeView(messagesContainer.findViewById(Integer.parseInt(serverId)));
                    }
                    actionsPopup.dismiss();
                    return null;
                }
            }));
            actionsPopup = AppUtils.showPopup(this, view);
            actionsPopup.setFocusable(true);
            actionsPopup.update();
            TextView cmdclose = view.findViewById(R.id.close);
            cmdclose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionsPopup.dismiss();
                }
            });
            return;
        }
        // A null or "0" server id means the server never confirmed this message, so the reply item
        // refuses it with a toast instead of setting replyToId.
        final String serverMsgId = items.get(0).get("server_msg_id");
        lin.addView(createMoreItem("رد", "fa_reply", new Callable() {
            @Override
            public Object call() throws Exception {
                if (serverMsgId == null || serverMsgId.equals("0")) {
                    Toast.makeText(NagratActivity.this, "لا يمكن الرد على هذه الرسالة، حتى يتم ارسالها اولاً", Toast.LENGTH_SHORT).show();
                    return null;
                }
                // The quoted text is copied from the drawn row's message view. The id stored as
                // replyToId is what sendMsg later saves as replay_id and looks up to show the
                // quote.
                TextView txt = parent.findViewById(R.id.msg);
                String msg = txt.getText().toString();
                replyText.setText(msg);
                replyToId = id;
                messageBox.requestFocus();
                replyLayout.setVisibility(View.VISIBLE);
                actionsPopup.dismiss();
                return null;
            }
        }));
        lin.addView(createMoreItem("حذف", "fa_trash", new Callable() {
            @Override
            public Object call() throws Exception {
                // Deletes only the local row. On success the row's view is found through its
                // numeric id, since every message view's id is its message id, and removed.
                boolean deleted = dbHelper.deleteWhere("messagesex", "id", id);
                if (deleted) {
                    messagesContainer.removeView(messagesContainer.findViewById(Integer.parseInt(id)));
                }
                actionsPopup.dismiss();
                return null;
            }
        }));
        lin.addView(createMoreItem("نسخ", "fa_copy", new Callable() {
            @Override
            public Object call() throws Exception {
                String msg = "";
                if (items.size() > 0) {
                    msg = items.get(0).get("message");
                }
                // Copies the stored message text, not the drawn text, to the clipboard as plain
                // text.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("تم النسخ", msg);
                clipboard.setPrimaryClip(clip);
                actionsPopup.dismiss();
                return null;
            }
        }));
        final String pathImg = items.get(0).get("path_img");
        lin.addView(createMoreItem("مشاركة", "fa_share", new Callable() {
            @Override
            public Object call() throws Exception {
                if (pathImg != null && !pathImg.equals("")) {
                    //share the image
                    try {
                        // The bitmap is taken from ImageLoader's memory cache under the same path
                        // it was displayed with. MediaStore.insertImage stores it to get a content
                        // uri the share intent can carry. Any exception is swallowed, and the
                        // popup then stays open.
                        Bitmap bm = imageLoader.memoryCache.get(pathImg);
                        String path = MediaStore.Images.Media.insertImage(NagratActivity.this.getContentResolver(), bm, "مشاركة الصورة", null);
                        Uri imageUri = Uri.parse(path);
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/jpg");
                        share.putExtra(Intent.EXTRA_STREAM, imageUri);
                        startActivity(Intent.createChooser(share, "مشاركة الصورة"));
                        actionsPopup.dismiss();
                    } catch (Exception e) {
                    }
                } else {
                    // A message without an image shares its stored text through a plain
                    // ACTION_SEND, without a chooser.
                    String msg = items.get(0).get("message");
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                    actionsPopup.dismiss();
                }
                return null;
            }
        }));
        if (pathImg != null && !pathImg.equals("") && pathImg.contains("jpg")) {
            lin.addView(createMoreItem("حفظ الصورة", "fa_save", new Callable() {
                @Override
                public Object call() throws Exception {
                    actionsPopup.dismiss();
                    return null;
                }
            }));
        }
        // Focus is turned on after the popup is shown, and update() applies that change to the
        // window already on screen.
        actionsPopup = AppUtils.showPopup(this, view);
        actionsPopup.setFocusable(true);
        actionsPopup.update();
        TextView cmdclose = view.findViewById(R.id.close);
        cmdclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionsPopup.dismiss();
            }
        });
    }

    /**
     * Paths containing ".jpg" go to ImageLoader; anything else is decoded straight from the file,
     * unscaled. Errors are swallowed and leave the view as it was.
     */
    public void loadImage(ImageView img, String path) {
        try {
            if (path.contains(".jpg")) {
                imageLoader.displayImage(path, img);
            } else {
                img.setImageBitmap(BitmapFactory.decodeFile(path));
                img.setAdjustViewBounds(true);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Rewrites the seen_ids preference without id. getSeenIds drops non-numeric entries first, so
     * those are lost too: "5,x,7,5" minus "5" is stored as "7". Failures are swallowed.
     */
    public void removeSeenId(String id) {
        try {
            ArrayList<String> seen = getSeenIds();
            seen.removeAll(Collections.singleton(id));
            AppUtils.setPref(this, "seen_ids", TextUtils.join(",", seen));
        } catch (Exception e) {
        }
    }

    /**
     * Shows the names of the staff who saw a message. byIds is a comma list of user ids;
     * non-numeric entries are skipped, each id goes through getEmployeeName, and repeated names
     * are kept once. Example: "3,x,3,9" with 3 known as A and 9 unknown gives "A,", because the
     * unknown id maps to "" once.
     */
    public void setSeenByNames(String byIds, TextView target) {
        if (byIds == null) {
            return;
        }
        String[] parts = byIds.split(",");
        ArrayList<String> names = new ArrayList<>();
        for (String userId : parts) {
            if (AppUtils.isNumeric(userId)) {
                String empName = getEmployeeName(userId);
                if (!names.contains(empName)) {
                    names.add(empName);
                }
            }
        }
        target.setText(TextUtils.join(",", names));
    }

    /**
     * Shows the red exclamation marker on the message view whose id is localId. Once
     * handleSendResult has renamed the view to its server id, or if the view is not drawn, nothing
     * happens. A tap hides the marker and retries: an "img" message re-runs uploadImage on the
     * path kept under localId, and anything else goes to resendMessage. A new failure shows the
     * marker again.
     */
    public void showResendButton(final String localId, final String type) {
        View itemView = messagesContainer.findViewById(Integer.parseInt(localId));
        if (itemView == null) {
            return;
        }
        final TextView resendCmd = itemView.findViewById(R.id.txtresend);
        resendCmd.setText(AppUtils.getIcon(this, "fa_exclamation_circle"));
        resendCmd.setTypeface(iconFont);
        resendCmd.setVisibility(View.VISIBLE);
        resendCmd.setTextColor(Color.parseColor("#FFF50C0C"));

        resendCmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type.equals("img")) {
                    HashMap<String, String> hm = pendingMessages.get(localId);
                    if (hm != null) {
                        String path = hm.get("path_img");
                        uploadImage(path);
                    }
                } else {
                    resendMessage(localId);
                }
                resendCmd.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Receives ServerRequestTask replies. A reply counts as a success only when its success field
     * is non-empty and its error field is empty. On failure, a sendmsg with at least two params
     * marks params[1] as a view id for resend. setmsgexseen replies also arrive here, since
     * markMessagesSeen sets this listener; they match no branch and can only raise the error
     * toast.
     */
    @Override
    public void onResponse(String result, String action, String... params) {
        String err = "";
        try {
            JSONObject json = new JSONObject(result);
            String success = json.getString("success");
            err = json.getString("error");

            if (!success.equals("") && err.equals("")) {
                if (action.equals("sendmsg")) {
                    handleSendResult(json);
                }
                if (action.equals("delmsg")) {
                    String id = json.get("id").toString();
                    View view = messagesContainer.findViewById(Integer.parseInt(id));
                    messagesContainer.removeView(view);
                }
                if (action.equals("getemps")) {
                    ArrayList<HashMap<String, String>> employees = AppUtils.jsonToList(json);
                    showEmployees(employees);
                }
            } else {
                if (action.equals("sendmsg")) {
                    if (params.length >= 2) {
                        showResendButton(params[1], "msg");
                    }
                }
                if (action.equals("delmsg")) {
                    String id = json.get("id").toString();
                    View view = messagesContainer.findViewById(Integer.parseInt(id));
                    messagesContainer.removeView(view);
                }
            }
        } catch (Exception e) {
            // Unreadable JSON, a missing field or a non-numeric id replaces err with a fixed
            // message, so the toast always shows in that case.
            err = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }
        if (!err.equals("")) {
            Toast.makeText(this, "" + err, Toast.LENGTH_SHORT).show();
        }
        // Re-enables the button that every sendmsg path disables, whatever the outcome, so a
        // failed send does not leave it locked.
        sendButton.setEnabled(true);
    }

    /**
     * Caches and draws the staff list. An empty list only replaces employees, leaving the layout
     * and table as they were. Otherwise each row is written to empsapptbl with only the keys that
     * are columns of that table, and one status block is drawn per row.
     */
    public void showEmployees(ArrayList<HashMap<String, String>> empsx) {
        this.employees = empsx;
        if (empsx.size() <= 0) {
            return;
        }
        employeesLayout.removeAllViews();
        String today = AppUtils.getDate("yyyy-MM-dd", 0);
        for (int i = 0; i < empsx.size(); i++) {
            HashMap<String, String> emp = empsx.get(i);
            HashMap<String, String> itms = new HashMap<>();
            for (Map.Entry<String, String> my : emp.entrySet()) {
                String k = my.getKey();
                String v = my.getValue();
                if (dbHelper.hasColumn("empsapptbl", k)) {
                    itms.put(k, v);
                }
            }
            // Delete then insert keeps one row per staff id, so repeated getemps replies do not
            // pile up copies.
            boolean hasItem = dbHelper.exists(emp.get("id"), "empsapptbl");
            if (hasItem) {
                dbHelper.deleteWhere("empsapptbl", "id", emp.get("id"));
            }
            dbHelper.insert(itms, "empsapptbl");
            View view = inflater.inflate(R.layout.item_chatx_emp_block, null);
            TextView empname = view.findViewById(R.id.empname);
            TextView empstatus = view.findViewById(R.id.empstatus);
            ImageView img = view.findViewById(R.id.img);
            String isonline = emp.get("active");
            String lastconnect = emp.get("last_connect");
            String lastconn = "غير متصل";

            // The offline status text comes from last_connect. If its first ten characters are
            // today's yyyy-MM-dd, it shows characters 11 to 15, the HH:mm of a yyyy-MM-dd HH:mm:ss
            // value. Otherwise the last three characters are cut, giving yyyy-MM-dd HH:mm. Empty
            // or shorter values keep the fixed offline label.
            if (!lastconnect.equals("") && lastconnect.length() >= 10) {
                String dt = lastconnect.substring(0, 10).trim();
                if (dt.equals(today)) {
                    lastconn = lastconnect.substring(11, 16);
                } else {
                    lastconn = lastconnect.substring(0, lastconnect.length() - 3);
                }
            }

            String empNameStr = emp.get("emp_name");
            String pathImg = emp.get("path_img");
            empname.setText(empNameStr);
            empstatus.setText("غير متصل");
            empstatus.setTextColor(Color.parseColor("#ffffff"));
            empstatus.setBackgroundColor(Color.parseColor("#c8c9cc"));
            // active "1" overrides the time with the online label and its colours.
            if (isonline.equals("1")) {
                empstatus.setText("متصل");
                empstatus.setTextColor(Color.parseColor("#FFEB3B"));
                empstatus.setBackgroundColor(Color.parseColor("#00a6e7"));
            } else {
                empstatus.setText(lastconn);
            }

            // Photos with a .jpg path are fetched relative to AppUtils.baseUrl. The rest get the
            // bundled placeholder, scaled to 60 by 60 and rounded through BitmapUtils with 20.
            if (pathImg.contains(".jpg")) {
                imageLoader.displayImage(AppUtils.baseUrl + pathImg, img);
            } else {
                img.setImageBitmap(BitmapUtils.getRoundedBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.noimgn), 60, 60, true), 20));
                img.setAdjustViewBounds(true);
            }
            employeesLayout.addView(view);
        }

    }

    /**
     * Draws message rows in two modes. With items null, it reads the next page from the table: the
     * 30 newest rows below oldestLoadedId, newest first. Each is inserted at the top, so the page
     * ends up oldest-at-top. With items given, the loop's rows are appended at the bottom in their
     * order. byScroll 1 marks a scroll-triggered page. Example: 45 stored rows give ids 45 to 16
     * first, oldestLoadedId becomes 16, and the next page is ids 15 to 1.
     */
    public void loadMessages(ArrayList<LinkedHashMap<String, String>> items, int byScroll) {
        ArrayList<LinkedHashMap<String, String>> list;
        String query = "select * from messagesex ";
        if (!oldestLoadedId.equals("0")) {
            query = query + " where id<" + oldestLoadedId;
        }
        query = query + " order by id desc limit 30 ";
        if (items != null) {
            list = items;
        } else {
            // only a page counts for the next one; the loop's rows are no page
            list = dbHelper.queryRows(query, new String[0]);
            lastPageSize = list.size();
        }
        // An empty result returns before loadingOlder is cleared; the no-messages toast shows only
        // for the very first page.
        if (list.size() <= 0) {
            if (oldestLoadedId.equals("0")) {
                Toast.makeText(NagratActivity.this, "لا يوجد رسائل بعد!", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Staff rows in the list are flagged read before they are drawn, which stops the loop
        // query's unread condition from returning them again.
        markReadByClient(list);
        for (int i = 0; i < list.size(); i++) {
            final LinkedHashMap<String, String> row = list.get(i);
            String id = row.get("id");
            // The newest id shown so far; an older page or a round's ascending rows never lower it.
            if (Long.parseLong(id) > Long.parseLong(latestMessageId)) {
                latestMessageId = id;
            }
            if (messagesContainer.findViewById(Integer.parseInt(id)) != null) {
                continue; //to prevent duplicates
            }
            String msg = row.get("message");
            String client_id = row.get("client_id");
            String emp_id = row.get("emp_id");
            String replay_id = row.get("replay_id");
            String dc = row.get("date_created");
            String path_img = row.get("path_img");
            String isread_bycid = row.get("isread_bycid");
            String isread_byempid = row.get("isread_byempid");
            String isseen_byempid = row.get("isseen_byempid");
            String serverMsgId = row.get("server_msg_id");
            boolean unsent = false;
            View itemView = inflater.inflate(R.layout.item_chatx, null);
            TextView txtmsg = itemView.findViewById(R.id.msg);
            TextView seenByExElement = itemView.findViewById(R.id.seenby);
            LinearLayout linstatus = itemView.findViewById(R.id.linstatus);
            TextView txtstatusa = itemView.findViewById(R.id.status);
            TextView dt = itemView.findViewById(R.id.dt);
            LinearLayout linmain = itemView.findViewById(R.id.linmain);
            TextView txtstatusb = itemView.findViewById(R.id.statusd);
            ImageView img = itemView.findViewById(R.id.img);
            TextView replaymsg = itemView.findViewById(R.id.txtdisreplay);
            TextView sendbycmd = itemView.findViewById(R.id.sendbyicon);
            TextView sendbycmdname = itemView.findViewById(R.id.sendbyname);
            txtmsg.setText(msg);
            dt.setText(dc);

            // set style values and methods
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            //check the sender
            // if the sender is client
            if (emp_id == null || emp_id.equals("0")) {
                //set the message to the right
                params.gravity = Gravity.RIGHT;
                // Margins are in pixels; 100 keeps a client bubble away from the left edge.
                params.leftMargin = 100;
                linmain.setBackgroundResource(R.drawable.in_message_bg);
                txtstatusa.setBackgroundResource(R.drawable.ic_true);
                // A client message with no server id was never confirmed, so it gets the pending
                // icon, and a resend marker once its view is in the container.
                if (serverMsgId == null || serverMsgId.equals("0")) {
                    txtstatusa.setBackgroundResource(R.drawable.ic_send_pinding);
                    unsent = true;
                } else {
                    txtstatusb.setBackgroundResource(R.drawable.ic_true);
                }

                // Read by staff overrides the pending or single tick with two coloured ticks.
                if (isread_byempid != null && isread_byempid.equals("1")) {
                    txtstatusa.setBackgroundResource(R.drawable.ic_true_colored);
                    txtstatusb.setBackgroundResource(R.drawable.ic_true_colored);
                }
                TextView seenByCmd = itemView.findViewById(R.id.seenbyicon);
                seenByCmd.setTypeface(iconFont);
                seenByCmd.setText(AppUtils.getIcon(this, "fa_eye"));
                setSeenByNames(isseen_byempid, seenByExElement);
            } else {
                //the sender is employee
                //set the message to the left
                params.gravity = Gravity.LEFT;
                params.rightMargin = 100;
                linmain.setBackgroundResource(R.drawable.out_message_bg);
                sendbycmd.setText(AppUtils.getIcon(this, "fa_send_o"));
                sendbycmd.setTypeface(iconFont);
                sendbycmd.setVisibility(View.VISIBLE);
                sendbycmdname.setText(getEmployeeName(emp_id));
            }

            // set the image
            if (path_img != null && !path_img.equals("")) {
                imageLoader.displayImage(path_img, img);
                img.setVisibility(View.VISIBLE);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.putExtra("path", row.get("path_img"));
                        intent.setClass(NagratActivity.this, ImageViewerActivity.class);
                        startActivity(intent);
                    }
                });
            }

            linmain.setLayoutParams(params);

            //set the reply
            if (emp_id == null || emp_id.equals("0")) {
                // The two branches look the quote up through different LocalDatabase helpers.
                // Either way it shows only when a row is found, and the quoted id is kept as the
                // tag gotoview reads to scroll there.
                if (replay_id != null && !replay_id.equals("0")) {
                    ArrayList<HashMap<String, String>> replays = dbHelper.findById(replay_id, "messagesex");
                    if (replays.size() > 0) {
                        String replaytxt = replays.get(0).get("message");
                        replaymsg.setText(replaytxt);
                        replaymsg.setVisibility(View.VISIBLE);
                        replaymsg.setTag(replay_id);
                    }
                }
            } else {
                if (replay_id != null && !replay_id.equals("0")) {
                    ArrayList<HashMap<String, String>> replays = dbHelper.findMessage(replay_id);
                    if (replays.size() > 0) {
                        String replaytxt = replays.get(0).get("message");
                        replaymsg.setText(replaytxt);
                        replaymsg.setVisibility(View.VISIBLE);
                        replaymsg.setTag(replay_id);
                    }
                }
            }
            // The view id is the message id parsed as an int. Later findViewById lookups,
            // deletions and handleSendResult all depend on this.
            itemView.setId(Integer.parseInt(id));
            //add the message to the container
            if (items != null) {
                messagesContainer.addView(itemView);
                scrollToBottom();
            } else {
                messagesContainer.addView(itemView, 0);
            }
            if (unsent) {
                // what sendMsg keeps for a resend, from the stored row; an image that is not
                // uploaded yet (no ".jpg" url) is kept under its path too, for the upload's reply
                LinkedHashMap<String, String> pending = keepPending(id, msg, dc, replay_id, path_img);
                boolean upload = path_img != null && !path_img.equals("") && !path_img.contains(".jpg");
                if (upload) pendingMessages.put(path_img, pending);
                showResendButton(id, upload ? "img" : "msg");
            }
            setActionsOnLongClick(itemView, id, serverMsgId);
        }


        // Only the first page jumps to the bottom; later pages keep their position.
        if (oldestLoadedId.equals("0")) {
            scrollToBottom();
        }
        // When paging older messages, the view is scrolled back to the newest message of the
        // loaded page (its first row), instead of jumping to the top.
        if (byScroll == 1) {
            View view = messagesContainer.findViewById(Integer.parseInt(list.get(0).get("id")));
            if (view != null) {
                scrollToView(view);
            }
        }
        // The last row of a page becomes the lower bound for the next page: the smallest id,
        // because of the descending order. Rows of the loop are newer and leave it as it is.
        if (items == null) {
            oldestLoadedId = list.get(list.size() - 1).get("id");
        }
        loadingOlder = false;
    }

    /**
     * Handles a confirmed sendmsg reply carrying inserted_id and local_id. The local row's id and
     * server_msg_id both become the server id, so the row is renamed in place. The view gets the
     * same id, both ticks and a new long-click listener. Example: local row 12 confirmed as 340
     * becomes row 340 with view id 340, and latestMessageId 340 keeps the loop from drawing it
     * again.
     */
    public void handleSendResult(JSONObject json) {
        try {
            String msgid = json.getString("inserted_id");
            String localId = json.getString("local_id");
            //update the local message with server message id
            ContentValues values = new ContentValues();
            values.put("server_msg_id", msgid);
            values.put("id", msgid);
            dbHelper.update("messagesex", values, "id", localId);
            latestMessageId = msgid;
            View view = messagesContainer.findViewById(Integer.parseInt(localId));
            if (view != null) {
                view.setId(Integer.parseInt(msgid));
                TextView status = view.findViewById(R.id.status);
                status.setBackgroundResource(R.drawable.ic_true);
                TextView statusd = view.findViewById(R.id.statusd);
                statusd.setBackgroundResource(R.drawable.ic_true);
                // the row's id is now the server id
                setActionsOnLongClick(view, msgid, msgid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one action row for the message popup: icon glyph and label, with the callback run on
     * tap and its exceptions printed and swallowed.
     */
    public View createMoreItem(String name, String iconKey, final Callable<Void> callback) {
        View parent = inflater.inflate(R.layout.item_more_chatx_action, null);
        TextView iconView = parent.findViewById(R.id.txticon);
        TextView textView = parent.findViewById(R.id.txt);
        textView.setText(name);
        iconView.setTypeface(this.iconFont);
        iconView.setText(AppUtils.getIcon(this, iconKey));
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    try {
                        callback.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return parent;
    }

    public void startPolling() {
        // The handler is kept in pollingHandler so onDestroy can remove this runnable and end the
        // loop.
        final Handler handler = pollingHandler = new Handler();
        // Runs every 3000 ms on the main thread and reposts itself each time, until onDestroy
        // removes it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Asks for the staff rows and read marks that came since; the task stores them and
                // a later round shows them, also in a chat that had no history.
                requestNewMessages();
                //the below method will refresh the message status if its seen by any of the employees
                refreshSeenStatus();
                // latestMessageId is advanced by sendMsg, handleSendResult and loadMessages.
                // That keeps this query from returning rows that are already displayed. Staff rows
                // fetched under a lower id than the client's last message come while still unread.
                String query = "select * from messagesex where id>" + latestMessageId + " or (emp_id!=0 and isread_bycid=0)";
                final ArrayList<LinkedHashMap<String, String>> list;
                list = dbHelper.queryRows(query, new String[0]);
                if (list.size() > 0) {
                    //mark the messages as read
                    markClientMessagesRead();
                    // Loop rows are appended; in this mode loadMessages leaves oldestLoadedId and
                    // lastPageSize alone.
                    loadMessages(list, 0);

                    //generate comma separated ids
                    ArrayList<String> ids = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        ids.add(list.get(i).get("id"));
                    }
                    // Every fetched id, client or staff, goes to the server as seen in one comma
                    // list.
                    markMessagesSeen(TextUtils.join(",", ids));
                }
                //run again
                handler.postDelayed(this, 3000);
            }
        }, 3000);
    }

    /**
     * Attaches the popup to a message view. The ids are captured when the listener is set, which
     * is why handleSendResult sets it again after renaming a row. Returning false reports the long
     * press as not consumed.
     */
    public void setActionsOnLongClick(final View parent, final String messageId, final String serverMsgId) {
        parent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showMessageActions(parent, messageId, serverMsgId);
                return false;
            }
        });
    }

    /**
     * Reports ids, a comma list, as seen for this client with the setmsgexseen action; the reply
     * comes back to onResponse. An empty list is still sent, as an empty ids value.
     */
    public void markMessagesSeen(String ids) {
        LinkedHashMap<String, String> queryValues = new LinkedHashMap<String, String>();
        queryValues.put("action", "setmsgexseen");
        queryValues.put("ids", ids);
        queryValues.put("cid", clientId);
        String[] serverData = AppUtils.buildRequest("android/chatx", "POST");
        ServerRequestTask serverRequestTask = new ServerRequestTask(this, queryValues, null, null, "setmsgexseen");
        serverRequestTask.listener = this;
        serverRequestTask.showProgress = false;
        serverRequestTask.execute(serverData);
    }

    /** Asks for what came since the newest staff row the chat holds; ServerRequestTask keeps the reply. */
    public void requestNewMessages() {
        // Casting makes the maximum numeric, so server ids "9" and "12" give 12 rather than the
        // text maximum "9". ifnull turns a chat with no staff rows into 0, and the aggregate
        // always yields one row for get(0). No listener is set, so this reply never reaches
        // onResponse.
        String newest = "select ifnull(max(cast(server_msg_id as integer)), 0) as id from messagesex where emp_id!=0";
        LinkedHashMap<String, String> queryValues = new LinkedHashMap<String, String>();
        queryValues.put("action", "getnewmessagesex");
        queryValues.put("lastid", dbHelper.queryRows(newest, new String[0]).get(0).get("id"));
        queryValues.put("cid", clientId);
        String[] serverData = AppUtils.buildRequest("android/chatx", "POST");
        ServerRequestTask serverRequestTask = new ServerRequestTask(this, queryValues, null, null, "getnewmessagesex");
        serverRequestTask.showProgress = false;
        serverRequestTask.execute(serverData);
    }

    /**
     * Flags each staff row in the list as read by the client in the table; client rows, with
     * emp_id null or "0", are skipped.
     */
    public void markReadByClient(ArrayList<LinkedHashMap<String, String>> items) {
        for (int i = 0; i < items.size(); i++) {
            String id = items.get(i).get("id");
            String emp_id = items.get(i).get("emp_id");
            if (emp_id == null || emp_id.equals("0")) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("isread_bycid", "1");
            dbHelper.update("messagesex", values, "id", id);
        }
    }

    /**
     * Looks a user id up in employees by its user_id field and returns emp_name. An empty id, no
     * list yet or no match all give "".
     */
    public String getEmployeeName(String userId) {
        if (userId.equals("")) {
            return "";
        }
        if (employees == null) {
            return "";
        }
        for (int i = 0; i < employees.size(); i++) {
            if (employees.get(i).get("user_id").equals(userId)) {
                return employees.get(i).get("emp_name");
            }
        }
        return "";
    }

    /**
     * Applies the seen marks listed in the seen_ids preference. Each id is removed from the
     * preference as it is read, so it is handled at most once, even when its message is not on
     * screen. For a drawn client message, both ticks turn coloured and the eye icon and staff
     * names appear; staff messages are skipped.
     */
    public void refreshSeenStatus() {
        String arr = AppUtils.getPref(this, "seen_ids");
        String[] ids = arr.split(",");
        // scan the ids
        for (String id : ids) {
            removeSeenId(id);
            if (AppUtils.isNumeric(id)) {
                View view = messagesContainer.findViewById(Integer.parseInt(id));
                if (view == null) {
                    continue;
                }
                //skip messages sent by employees
                String query = "select * from messagesex where id=" + id;
                ArrayList<LinkedHashMap<String, String>> msgs = dbHelper.queryRows(query, new String[0]);
                if (msgs.size() > 0) {
                    String msgempid = msgs.get(0).get("emp_id");
                    if (msgempid != null && !msgempid.equals("0")) {
                        continue;
                    }
                }

                TextView status = view.findViewById(R.id.status);
                TextView statusd = view.findViewById(R.id.statusd);
                status.setBackgroundResource(R.drawable.ic_true_colored);
                statusd.setBackgroundResource(R.drawable.ic_true_colored);

                TextView seenExBy = view.findViewById(R.id.seenby);
                TextView seenByCmd = view.findViewById(R.id.seenbyicon);
                seenByCmd.setTypeface(iconFont);
                seenByCmd.setText(AppUtils.getIcon(this, "fa_eye"));
                if (msgs.size() > 0) {
                    setSeenByNames(msgs.get(0).get("isseen_byempid"), seenExBy);
                }
            }
        }
    }

    /**
     * Splits the seen_ids preference on commas and keeps only the entries AppUtils.isNumeric
     * accepts.
     */
    public ArrayList<String> getSeenIds() {
        String arr = AppUtils.getPref(this, "seen_ids");
        String[] ids = arr.split(",");
        ArrayList<String> list = new ArrayList<>();
        for (String id : ids) {
            if (AppUtils.isNumeric(id)) {
                list.add(id);
            }
        }
        return list;
    }

    /**
     * Uploads one image file, then sends its message. The file is re-encoded as quality-100 JPEG
     * and as Base64 with line breaks. It is posted as form fields key and image through a new
     * Volley queue to AppUtils.uploadUrl. A reply with data.url updates the kept request and the
     * local row, then sends sendmsg; a reply without data does nothing. An unreadable reply or a
     * network error shows the resend marker on the message kept under this path.
     */
    public void uploadImage(final String path) {
        Bitmap image = BitmapFactory.decodeFile(path);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        final String encodedImage = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);

        Volley.newRequestQueue(NagratActivity.this).add(new StringRequest(Request.Method.POST, AppUtils.uploadUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.has("data")) {
                        String url = obj.getJSONObject("data").getString("url");
                        // This lookup is by image path, so it relies on sendMsg (or loadMessages,
                        // for a reopened message) having stored the message under this path.
                        // onActivityResult calls uploadImage before sendMsg, so this only works
                        // because the response arrives asynchronously, after sendMsg has run.
                        HashMap<String, String> itm = pendingMessages.get(path);
                        // the kept request takes the url too, for a resend after a refused send
                        itm.put("path_img", url);
                        final LinkedHashMap<String, String> itms = new LinkedHashMap<>(itm);
                        //update the local message to contain the path of  image
                        String localId = itms.get("local_id");
                        ContentValues values = new ContentValues();
                        values.put("path_img", url);
                        // The row still has its local id here, because the message is only sent
                        // after this point, so handleSendResult has not renamed it yet.
                        dbHelper.update("messagesex", values, "id", localId);

                        String[] serverData = AppUtils.buildRequest("android/chatx", "POST");
                        // The button is disabled for the send and re-enabled by onResponse.
                        sendButton.setEnabled(false);
                        ServerRequestTask serverRequestTask = new ServerRequestTask(NagratActivity.this, itms, null, null, "sendmsg");
                        serverRequestTask.listener = NagratActivity.this;
                        serverRequestTask.showProgress = false;
                        serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serverData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // an unreadable reply leaves the message unsent, with its resend mark
                    HashMap<String, String> itm = pendingMessages.get(path);
                    if (itm != null) showResendButton(itm.get("local_id"), "img");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // the upload failed, show the resend button
                HashMap<String, String> itm = pendingMessages.get(path);
                if (itm != null) {
                    final LinkedHashMap<String, String> hm = new LinkedHashMap<>(itm);
                    String localId = hm.get("local_id");
                    showResendButton(localId, "img");
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                String enckey = AppUtils.getPref(NagratActivity.this, "uploaded_key");
                // The upload key comes from the uploaded_key preference through Encoder.decode,
                // trimmed and with every space removed.
                params.put("key", Encoder.decode(enckey).trim().replace(" ", ""));
                params.put("image", encodedImage);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        });
    }


    /**
     * Colours both ticks of the 30 newest client messages that are on screen, whatever their
     * stored read flags; the loop calls it whenever new rows arrive.
     */
    public void markClientMessagesRead() {
        String latestMsgs = "select id from messagesex where client_id=" + clientId + " and emp_id=0 order by id desc limit 30";
        ArrayList<LinkedHashMap<String, String>> list = dbHelper.queryRows(latestMsgs, new String[0]);
        for (int i = 0; i < list.size(); i++) {
            String id = list.get(i).get("id");
            View view = messagesContainer.findViewById(Integer.parseInt(id));
            if (view == null) {
                continue;
            }
            TextView status = view.findViewById(R.id.status);
            TextView statusd = view.findViewById(R.id.statusd);
            status.setBackgroundResource(R.drawable.ic_true_colored);
            statusd.setBackgroundResource(R.drawable.ic_true_colored);
        }
    }

    /**
     * Sends again a copy of the request keepPending stored under localId, disabling the send
     * button until onResponse. It relies on keepPending having run for that id, either in sendMsg
     * or in loadMessages for a reopened unsent row.
     */
    public void resendMessage(final String localId) {
        final HashMap<String, String> itms = pendingMessages.get(localId);
        final LinkedHashMap<String, String> hm = new LinkedHashMap<>(itms);
        String[] serverData = AppUtils.buildRequest("android/chatx", "POST");
        sendButton.setEnabled(false);
        ServerRequestTask serverRequestTask = new ServerRequestTask(this, hm, null, null, "sendmsg");
        serverRequestTask.listener = NagratActivity.this;
        serverRequestTask.showProgress = false;
        serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serverData);
    }

    /**
     * Runs once from onCreate and reports the 30 newest staff messages of this client as seen,
     * whether or not they are drawn.
     */
    public void markEmployeeMessagesRead() {
        // mark the latest messages sent by employees as seen
        String latestMsgs = "select id from messagesex where client_id=" + clientId + " and emp_id!=0  order by id desc limit 30";
        ArrayList<LinkedHashMap<String, String>> list = dbHelper.queryRows(latestMsgs, new String[0]);
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ids.add(list.get(i).get("id"));
        }
        markMessagesSeen(TextUtils.join(",", ids));
    }

    /**
     * Binds the views and helpers. clientId must come from the session before LocalDatabase is
     * built with it, and iconFont must be loaded before the glyph views use it, so session has to
     * exist first; onCreate creates it before calling this.
     */
    public void initViews() {
        getSupportActionBar().hide();
        iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        messagesContainer = findViewById(R.id.linmsgs);
        messageBox = findViewById(R.id.msgbox);
        clientId = session.getValue("client_id");
        dbHelper = new LocalDatabase(this, clientId);
        inflater = getLayoutInflater();
        sendButton = findViewById(R.id.btnsend);
        imageLoader = new ImageLoader(this);
        shortcutsLayout = findViewById(R.id.lincuts);
        scrollView = findViewById(R.id.scroll);
        replyLayout = findViewById(R.id.replaymsg);
        replyText = findViewById(R.id.txtreplay);
        replyTrashButton = findViewById(R.id.trashreplmsg);
        replyTrashButton.setTypeface(iconFont);
        replyTrashButton.setText(AppUtils.getIcon(this, "fa_trash"));
        // Tapping or focusing the message box scrolls to the newest message.
        messageBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToBottom();
            }
        });
        messageBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    scrollToBottom();
                }
            }
        });
        employeesLayout = findViewById(R.id.linemps);
        moreIcon = findViewById(R.id.iconmsgboxmore);
        moreIcon.setTypeface(iconFont);
        moreIcon.setText(AppUtils.getIcon(this, "fa_link"));
        moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu();
            }
        });

    }

    /**
     * Scroll target for a quote: the view's tag holds a message id, and after 100 ms the scroll
     * view jumps to that message's y position if it is drawn. It takes a View so a layout click
     * handler can call it.
     */
    public void gotoview(View view) {
        final String id = view.getTag().toString();
        final View target = messagesContainer.findViewById(Integer.parseInt(id));
        if (target != null) {
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, (int) target.getY());
                }
            }, 100);
        }
    }

    /**
     * Same delayed jump for a known view; the 100 ms delay lets newly added rows be laid out
     * before their y is read.
     */
    public void scrollToView(final View target) {
        if (target != null) {
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, (int) target.getY());
                }
            }, 100);
        }
    }

    /**
     * Opens the attachment popup with its icon tiles: gallery picks an image with request code
     * 120, and camera captures one with 121.
     */
    public void showMoreMenu() {
        final View view = inflater.inflate(R.layout.layout_more_chat_box, null);
        final PopupWindow pw = AppUtils.showPopup(this, view);
        TextView cmdclose = view.findViewById(R.id.close);
        cmdclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pw.dismiss();
            }
        });
        // add icons
        LinearLayout lin1 = view.findViewById(R.id.linicons1);
        lin1.addView(createIconItem("الاستديو", "fa_image", new Callable() {
            @Override
            public Object call() throws Exception {
                List<String> listPermissionsNeeded = new ArrayList<>();
                // Without storage permission, a message is shown and the permission is requested
                // with code 1. That tap then ends, and the picker opens only on a later tap once
                // permission is granted.
                if (ContextCompat.checkSelfPermission(NagratActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    AppUtils.showMessage(NagratActivity.this, "اذونات", "\u0647\u0630\u0647 \u0627\u0644\u0645\u064a\u0632\u0627\u062a \u062a\u062a\u0637\u0644\u0628 \u0627\u0630\u0646 \u0644\u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0630\u0627\u0643\u0631\u0629 \u0627\u0644\u0647\u0627\u062a\u0641 \u0644\u0644\u0642\u0631\u0627\u0621\u0629 \u0648\u0627\u0644\u0643\u062a\u0627\u0628\u0629\u066b \u064a\u062a\u0645 \u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0630\u0627\u0643\u0631\u0629 \u0627\u0644\u0647\u0627\u062a\u0641 \u0644\u0642\u0631\u0627\u0621 \u0635\u0648\u0631 \u0627\u0644\u0628\u0637\u0627\u064a\u0642 \u0627\u0644\u0634\u062e\u0635\u064a\u0629 \u0644\u0644\u0632\u0628\u0648\u0646 \u0627\u0644\u062a\u064a \u062a\u062e\u062a\u0627\u0631\u0647\u0627 \u0644\u0644\u062a\u062d\u0645\u064a\u0644\u060c \u0648\u0643\u0630\u0627\u0644\u0643 \u064a\u062a\u0645 \u062a\u062e\u0632\u064a\u0646 \u0635\u0648\u0631 \u0627\u0644\u0628\u0637\u0627\u064a\u0642 \u0627\u0644\u0634\u062e\u0635\u064a\u0629 \u0627\u0644\u0645\u0639\u0627\u0644\u062c\u0629 \u0644\u0644\u0632\u0628\u0648\u0646 \u0627\u0644\u062a\u064a \u062a\u062e\u062a\u0627\u0631\u0647\u0627 \u0645\u0646 \u0627\u0644\u0630\u0627\u0643\u0631\u0629");
                }
                if (!listPermissionsNeeded.isEmpty()) {
                    ActivityCompat.requestPermissions(NagratActivity.this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
                    return null;
                }
                Intent photoIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(photoIntent, 120);
                pw.dismiss();
                return null;
            }
        }));
        lin1.addView(createIconItem("الكاميرا", "fa_camera_retro", new Callable() {
            @Override
            public Object call() throws Exception {
                if (!AppUtils.checkCamera(NagratActivity.this)) {
                    return null;
                }
                List<String> listPermissionsNeeded = new ArrayList<>();
                if (ContextCompat.checkSelfPermission(NagratActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.CAMERA);
                    AppUtils.showMessage(NagratActivity.this, "اذونات", "\u0647\u0630\u0647 \u0627\u0644\u0645\u064a\u0632\u0629 \u062a\u062a\u0637\u0644\u0628 \u0627\u0630\u0646 \u0644\u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u066b \u0644\u0630\u0627\u0644\u0643 \u064a\u062c\u0628 \u0645\u0646\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0635\u0644\u0627\u062d\u064a\u0629 \u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627 \u0644\u0627\u0644\u062a\u0642\u0627\u0637 \u0635\u0648\u0631 \u0627\u0644\u0628\u0637\u0627\u0642\u0629 \u0627\u0644\u0634\u062e\u0635\u064a\u0629 \u0644\u0644\u0632\u0628\u0648\u0646");
                }
                if (!listPermissionsNeeded.isEmpty()) {
                    ActivityCompat.requestPermissions(NagratActivity.this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
                    return null;
                }
                // An empty MediaStore image row is inserted first so the camera has an output uri;
                // cameraImageUri keeps it for onActivityResult.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "صورة جديدة");
                values.put(MediaStore.Images.Media.DESCRIPTION, "من الكاميرا");
                cameraImageUri = getContentResolver().insert(
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                startActivityForResult(photoIntent, 121);
                pw.dismiss();
                return null;
            }
        }));
        lin1.addView(createIconItem("صوت", "fa_microphone", new Callable() {
            @Override
            public Object call() throws Exception {
                return null;
            }
        }));

    }

    /**
     * Requests the current staff list for this client. The reply reaches onResponse and then
     * showEmployees, which refreshes the cached table and the blocks.
     */
    public void requestEmployees() {
        LinkedHashMap<String, String> queryValues = new LinkedHashMap<String, String>();
        queryValues.put("action", "getemps");
        queryValues.put("cid", clientId);
        String[] serverData = AppUtils.buildRequest("android/chatx", "POST");
        ServerRequestTask serverRequestTask = new ServerRequestTask(NagratActivity.this, queryValues, null, null, "getemps");
        serverRequestTask.listener = NagratActivity.this;
        serverRequestTask.showProgress = false;
        serverRequestTask.execute(serverData);
    }


    /**
     * Waits 100 ms so newly added rows are laid out, then smooth-scrolls to the container's
     * height, which ScrollView clamps to its largest offset.
     */
    public void scrollToBottom() {
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, messagesContainer.getHeight());
            }
        }, 100);
    }

    /**
     * Loads an older page when the view reaches the top, but only if a page has been loaded, the
     * last page was full at 30 rows and loadingOlder is clear. Example: a first page of 30 allows
     * one more page; if that page holds 12 rows, lastPageSize becomes 12 and paging stops. A set
     * loadingOlder is only cleared, so the first top event after onCreate loads nothing.
     */
    public void setupScrollListener() {
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scrollView != null && scrollView.getScrollY() == 0) {
                    if (!oldestLoadedId.equals("0") && lastPageSize >= 30 && !loadingOlder) {
                        loadMessages(null, 1);
                    }
                    if (loadingOlder) {
                        loadingOlder = false;
                    }
                }
            }
        });
    }

    /**
     * Only RESULT_OK is handled. Both branches prepare the image through AppUtils.prepareImage and
     * start its upload. They then call sendMsg with a bare View whose tag carries the path, so any
     * text typed in the box goes with the image.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 120) {
                Uri selectedImageUri = data.getData();
                String[] projection = {MediaStore.MediaColumns.DATA};
                Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
                // The gallery uri may have no rows, no DATA column or no path in it. In each case
                // nothing is sent.
                if (cursor == null) {
                    return;
                }
                if (cursor.getCount() < 1) {
                    cursor.close();
                    return;
                }
                cursor.moveToFirst();

                int column_index = cursor.getColumnIndex(projection[0]);
                if (column_index < 0 || cursor.isNull(column_index)) {
                    cursor.close();
                    return;
                }
                String selectedImagePath = cursor.getString(column_index);
                cursor.close();
                String path = AppUtils.prepareImage(selectedImagePath);
                uploadImage(path);
                View view = new View(this);
                view.setTag(path);
                sendMsg(view);
            }
            if (requestCode == 121) {
                String path = "";
                try {
                    // getBitmap is called only to confirm the photo can be read; a throw from it
                    // or from getPathFromUri ends the branch without sending.
                    MediaStore.Images.Media.getBitmap(
                            this.getContentResolver(), this.cameraImageUri);
                    path = getPathFromUri(cameraImageUri);
                } catch (Throwable t) {
                    // no photo to read: nothing is sent
                    t.printStackTrace();
                    return;
                }
                path = AppUtils.prepareImage(AppUtils.prepareImage(path));
                //upload the new image
                uploadImage(path);
                View view = new View(this);
                view.setTag(path);
                sendMsg(view);
            }
        }
    }

    /**
     * Clears both static flags before finishing.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        isInForeground = false;
        isStarted = false;
        this.finish();
    }

    /**
     * Order matters. The session precedes initViews, and cached staff come before the first page
     * so staff names resolve. The loop starts only after the first page has set latestMessageId.
     * loadingOlder is set near the end so the first top event does not load a page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nagrat);
        session = new SessionManager(this);
        initViews();
        loadEmployees();
        loadMessages(null, 0); // to load all messages
        markEmployeeMessagesRead();
        requestEmployees();
        startPolling();
        scrollToBottom();
        loadingOlder = true;
        setupScrollListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        isStarted = true;
        isInForeground = true;
        scrollToBottom();
    }

    @Override
    public void onStart() {
        super.onStart();
        isInForeground = true; // set the activity to in foreground
        isStarted = true;
        scrollToBottom();
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    /**
     * Removes every pending callback, the loop's runnable included, so no round runs against a
     * destroyed screen; pollingHandler is set by startPolling in onCreate.
     */
    @Override
    protected void onDestroy() {
        pollingHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Keeps the sendmsg request of a message under its local id, for the send and a resend. */
    private LinkedHashMap<String, String> keepPending(String localId, String msg, String dtnow, String replyToId, String imgPath) {
        LinkedHashMap<String, String> itm = new LinkedHashMap<String, String>();
        itm.put("action", "sendmsg");
        itm.put("message", msg);
        itm.put("local_id", localId);
        itm.put("dc", dtnow);
        itm.put("replay_id", replyToId);
        itm.put("path_img", imgPath);
        // Stores the returned map itself, so a caller that also puts it under an image path shares
        // one object; a second call for the same id replaces the entry.
        pendingMessages.put(localId, itm);
        return itm;
    }

    /**
     * Sends the typed text and, if the view's tag holds one, an image path; it returns when both
     * are empty. The row is drawn at once with the pending icon, stored locally and kept through
     * keepPending. It is then sent, or, for an image without a ".jpg" url, left for uploadImage to
     * send. It takes a View so it works as a click handler and from onActivityResult.
     */
    public void sendMsg(View view) {
        String imgPath = "";
        if (view.getTag() != null) {
            imgPath = view.getTag().toString();
        }
        String msg = messageBox.getText().toString();
        if (msg.equals("") && imgPath.equals("")) {
            return;
        }
        View itemView = inflater.inflate(R.layout.item_chatx, null);
        TextView txtmsg = itemView.findViewById(R.id.msg);
        TextView seenByExElement = itemView.findViewById(R.id.seenby);
        LinearLayout linstatus = itemView.findViewById(R.id.linstatus);
        TextView txtstatusa = itemView.findViewById(R.id.status);
        TextView dt = itemView.findViewById(R.id.dt);
        LinearLayout linmain = itemView.findViewById(R.id.linmain);
        TextView replaymsg = itemView.findViewById(R.id.txtdisreplay);
        ImageView img = itemView.findViewById(R.id.img);
        txtmsg.setText(msg);
        // set style values and methods
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT;
        params.leftMargin = 100;
        linmain.setLayoutParams(params);
        messagesContainer.addView(itemView);
        String dtnow = AppUtils.getDate("yyyy-MM-dd HH:mm", 0);
        dt.setText(dtnow);
        seenByExElement.setText("");
        linmain.setBackgroundResource(R.drawable.in_message_bg);
        txtstatusa.setBackgroundResource(R.drawable.ic_send_pinding);

        //insert the message to the local database
        HashMap<String, String> items = new HashMap<>();
        items.put("message", msg);
        items.put("client_id", clientId);
        items.put("date_created", dtnow);
        items.put("isread_bycid", "1");
        items.put("path_img", imgPath);
        items.put("replay_id", replyToId);
        long msgId = dbHelper.insert(items, "messagesex");

        // Only a positive insert id clears the box and the reply bar; otherwise the typed text
        // stays.
        if (msgId > 0) {
            txtstatusa.setBackgroundResource(R.drawable.ic_send_pinding);
            messageBox.setText("");
            replyText.setText("");
            replyLayout.setVisibility(View.GONE);
        }

        if (!imgPath.equals("")) {
            loadImage(img, imgPath);
            img.setVisibility(View.VISIBLE);
        }

        // set the replay to if any
        if (replyToId != null && !replyToId.equals("0")) {
            ArrayList<HashMap<String, String>> replays = dbHelper.findById(replyToId, "messagesex");
            if (replays.size() > 0) {
                String replaytxt = replays.get(0).get("message");
                replaymsg.setText(replaytxt);
                replaymsg.setVisibility(View.VISIBLE);
                replaymsg.setTag(replyToId);
            }
        }

        // The local id is now the newest drawn id, so the loop's id> query does not draw this row
        // a second time.
        latestMessageId = String.valueOf(msgId);
        String localId = String.valueOf(msgId);
        itemView.setId(Integer.parseInt(localId));

        LinkedHashMap<String, String> itm = keepPending(localId, msg, dtnow, replyToId, imgPath);

        // a message with a local image is sent after the image upload finishes
        boolean sendNow = true;
        if (!imgPath.equals("") && !imgPath.contains(".jpg")) {
            pendingMessages.put(imgPath, itm);
            sendNow = false; // will be sent by the upload method
        }
        // send  the message now
        if (sendNow) {
            String[] serverData = AppUtils.buildRequest("android/chatx", "POST");
            // The button stays disabled until onResponse re-enables it.
            sendButton.setEnabled(false);
            ServerRequestTask serverRequestTask = new ServerRequestTask(NagratActivity.this, itm, null, null, "sendmsg");
            serverRequestTask.listener = NagratActivity.this;
            serverRequestTask.showProgress = false;
            serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serverData);
        }
        //scroll to last item
        scrollToBottom();
        // resetting the replay to message
        replyToId = "0";
    }

    /**
     * Cancels a pending reply by clearing replyToId and hiding the quote bar. It takes a View so
     * it can serve as a click handler.
     */
    public void trashRepMsg(View v) {
        this.replyToId = "0";
        replyText.setText("");
        replyLayout.setVisibility(View.GONE);
    }
}
