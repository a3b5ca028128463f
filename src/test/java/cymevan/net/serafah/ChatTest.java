package cymevan.net.serafah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.b.Encoder;
import cymevan.net.serafah.b.LocalDatabase;
import cymevan.net.serafah.nagrat.ImageViewerActivity;
import cymevan.net.serafah.nagrat.NagratActivity;
import cymevan.net.serafah.stub.StubServer;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric tests of the chat screen against a stub server. Every test starts its own server and
 * signs in, so the local database and prefs belong to client "1".
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private Intent main;

    @Before
    public void setUp() {
        // The server is started before signIn, so the sign-in has a server to reach.
        server = TestSupport.server();
        main = TestSupport.signIn();
    }

    @After
    public void tearDown() {
        // Each test gets a fresh server from setUp, so this one is stopped here.
        server.stop();
    }

    /**
     * Every call opens a new chat activity, which loads its messages from the local database.
     * Tests reopen the chat this way to check what was kept.
     */
    private NagratActivity chat() {
        return TestSupport.open(NagratActivity.class, new Intent(app, NagratActivity.class));
    }

    /**
     * The settle lets the server's reply be handled before the caller asserts on the message.
     */
    private static void send(NagratActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.msgbox)).setText(text);
        chat.findViewById(R.id.btnsend).performClick();
        TestSupport.settle();
    }

    private static ViewGroup messages(Activity chat) {
        return chat.findViewById(R.id.linmsgs);
    }

    /**
     * The newest message view. On an empty list this is getChildAt(-1), which gives null.
     */
    private static View last(Activity chat) {
        return messages(chat).getChildAt(messages(chat).getChildCount() - 1);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Status icons are compared by the resource id their drawable was created from.
     */
    private static int icon(View message, int id) {
        return shadowOf(message.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Polls for work done off the main thread, such as uploads: up to 200 tries of 20 ms each plus
     * a settle. The final assert fails the test if the condition never held.
     */
    private static void waitFor(Callable<Boolean> shown) throws Exception {
        for (int i = 0; i < 200 && !shown.call(); i++) {
            TestSupport.settle();
            Thread.sleep(20);
        }
        assertTrue(shown.call());
    }

    /** Long-presses the message and taps the named entry of its actions popup. */
    private void action(View message, String name) {
        message.performLongClick();
        // The latest popup is the actions menu that the long-press opened.
        ViewGroup actions = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.linactions);
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (text(actions.getChildAt(i), R.id.txt).equals(name)) {
                actions.getChildAt(i).performClick();
                return;
            }
        }
        // Only an entry whose text equals name exactly counts.
        fail("no action " + name);
    }

    /** Runs two rounds of the chat's loop: one asks for what is new, the next shows it. */
    private static void rounds(NagratActivity chat) {
        for (int i = 0; i < 2; i++) {
            // Three seconds of looper time per round. The settle then lets that round's request
            // and reply finish.
            shadowOf(chat.getMainLooper()).idleFor(Duration.ofSeconds(3));
            TestSupport.settle();
        }
    }

    /** Scrolls the messages to the top; the first time there only clears the loading flag. */
    private static void toTop(NagratActivity chat) {
        // Scrolling alone does not notify the listener here. The hidden dispatchOnScrollChanged is
        // called by reflection, twice, because the first call only clears the loading flag.
        chat.findViewById(R.id.scroll).scrollTo(0, 0);
        for (int i = 0; i < 2; i++) {
            ReflectionHelpers.callInstanceMethod(chat.findViewById(R.id.scroll).getViewTreeObserver(), "dispatchOnScrollChanged");
        }
    }

    private Map<String, Object> sent(String message) {
        return server.find("chatmsgs", "message", message);
    }

    /**
     * Null until a chatmsgs row with emp_id "0" exists. The image tests send no text, so that row
     * is the image. When several exist, it is the first one found.
     */
    private Map<String, Object> image() {
        return server.find("chatmsgs", "emp_id", "0");
    }

    /**
     * A missing key reads as "null". A null row throws.
     */
    private static String str(Map<String, Object> row, String key) {
        return String.valueOf(row.get(key));
    }

    private LocalDatabase db() {
        // The message database of client "1", the signed-in client.
        return new LocalDatabase(app, "1");
    }

    /**
     * A row whose server_msg_id equals its id counts as already sent. A pending row keeps "0", as
     * the resend tests show.
     */
    private void store(int id, String empId, String message) {
        HashMap<String, String> row = new HashMap<>();
        row.put("id", String.valueOf(id));
        row.put("server_msg_id", String.valueOf(id));
        row.put("client_id", "1");
        row.put("emp_id", empId);
        row.put("message", message);
        db().insert(row, "messagesex");
    }

    /** Picks a gallery image from the chat's attach menu. */
    private Uri attach(NagratActivity chat) throws Exception {
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        try (Cursor c = app.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            File file = new File(c.getString(0));
            // The directory of the row's path may not exist yet.
            file.getParentFile().mkdirs();
            // Files.copy throws if the target already exists, so this runs once per test
            // environment.
            Files.copy(new File("stubs/server/img/101.png").toPath(), file.toPath());
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.findViewById(R.id.iconmsgboxmore).performClick();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.linicons1)).getChildAt(0).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        return picked;
    }

    @Test
    public void staffComeFromGetempsOnlineOrWithTheirLastConnection() {
        MainActivity home = TestSupport.open(MainActivity.class, main);
        home.gotochat(null);
        // Opens the exact intent MainActivity built, not a bare one.
        NagratActivity chat = TestSupport.open(NagratActivity.class, shadowOf(home).getNextStartedActivity());
        ViewGroup staff = chat.findViewById(R.id.linemps);
        // The stub serves two staff members. The first is online, and the second shows its last
        // connection time.
        assertEquals(2, staff.getChildCount());
        assertEquals("أحمد - الدعم الفني", text(staff.getChildAt(0), R.id.empname));
        assertEquals("متصل", text(staff.getChildAt(0), R.id.empstatus));
        assertEquals("2024-05-01 09:30", text(staff.getChildAt(1), R.id.empstatus));
        assertEquals(2, db().queryRows("select * from empsapptbl", new String[0]).size());
        // A newly signed-in client has no messages, so the empty-chat toast shows.
        assertEquals("لا يوجد رسائل بعد!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sentMessageTakesItsServerIdAndTicks() {
        NagratActivity chat = chat();
        send(chat, "مرحبا");
        String id = str(sent("مرحبا"), "id");
        View message = last(chat);
        // Once the send succeeds, the view's id becomes the server id.
        assertEquals(Integer.parseInt(id), message.getId());
        assertEquals(R.drawable.ic_true, icon(message, R.id.status));
        assertEquals(id, db().findById(id, "messagesex").get(0).get("server_msg_id"));
        assertEquals("", text(chat.getWindow().getDecorView(), R.id.msgbox));
        assertTrue(chat.findViewById(R.id.btnsend).isEnabled());
    }

    @Test
    public void serverErrorKeepsTheMessagePendingWithResendThatSendsItAgain() {
        NagratActivity chat = chat();
        String token = AppUtils.getPref(app, "token");
        // The stub refuses the expired token. The real token is put back at the resend below.
        AppUtils.setPref(app, "token", "expired");
        send(chat, "هل وصل المبلغ؟");
        assertEquals("انتهت الجلسة، سجل الدخول من جديد", ShadowToast.getTextOfLatestToast());
        View message = last(chat);
        String localId = String.valueOf(message.getId());
        assertEquals(R.drawable.ic_send_pinding, icon(message, R.id.status));
        // The unsent row keeps server_msg_id "0", and the view keeps its local id.
        assertEquals("0", db().findById(localId, "messagesex").get(0).get("server_msg_id"));
        assertNull(sent("هل وصل المبلغ؟"));
        View resend = message.findViewById(R.id.txtresend);
        assertEquals(View.VISIBLE, resend.getVisibility());

        AppUtils.setPref(app, "token", token);
        resend.performClick();
        TestSupport.settle();
        assertEquals(View.GONE, resend.getVisibility());
        assertEquals(Integer.parseInt(str(sent("هل وصل المبلغ؟"), "id")), message.getId());
        assertEquals(R.drawable.ic_true, icon(message, R.id.status));
    }

    @Test
    public void longPressOnAJustSentMessageRepliesDeletesCopiesAndShares() {
        NagratActivity chat = chat();
        send(chat, "السؤال الأول");
        View first = last(chat);
        action(first, "رد");
        assertEquals(View.VISIBLE, chat.findViewById(R.id.replaymsg).getVisibility());
        assertEquals("السؤال الأول", text(chat.getWindow().getDecorView(), R.id.txtreplay));
        chat.findViewById(R.id.trashreplmsg).performClick();
        assertEquals(View.GONE, chat.findViewById(R.id.replaymsg).getVisibility());

        action(first, "رد");
        send(chat, "تابع");
        assertEquals(str(sent("السؤال الأول"), "id"), str(sent("تابع"), "replay_id"));
        TextView quote = last(chat).findViewById(R.id.txtdisreplay);
        assertEquals("السؤال الأول", quote.getText().toString());
        ScrollView scroll = chat.findViewById(R.id.scroll);
        // Scrolls to the bottom so that tapping the quote has to scroll back up to the quoted
        // message. The scroll is posted, hence the 200 ms of looper time.
        scroll.scrollTo(0, 10000);
        quote.performClick();
        shadowOf(chat.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals((int) first.getY(), scroll.getScrollY());

        action(first, "نسخ");
        ClipboardManager clips = (ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE);
        assertEquals("السؤال الأول", clips.getPrimaryClip().getItemAt(0).getText().toString());
        action(first, "مشاركة");
        Intent share = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("السؤال الأول", share.getStringExtra(Intent.EXTRA_TEXT));
        action(first, "حذف");
        // A delete removes the view and the database row.
        assertNull(messages(chat).findViewById(first.getId()));
        assertEquals(0, db().findById(String.valueOf(first.getId()), "messagesex").size());
    }

    @Test
    public void staffRepliesAndReadMarksComeWithTheLoop() {
        NagratActivity chat = chat();
        send(chat, "تم التحويل");
        View mine = last(chat);
        rounds(chat);
        // The stub holds a staff reply with id 500. After two rounds it is last on screen and
        // marked read on the server and locally.
        assertEquals(500, last(chat).getId());
        assertEquals("أحمد - الدعم الفني", text(last(chat), R.id.sendbyname));
        assertEquals("1", str(server.find("chatmsgs", "id", "500"), "isread_bycid"));
        assertEquals("1", db().findById("500", "messagesex").get(0).get("isread_bycid"));

        // Marks the message seen on the server by staff 12. The next rounds bring the coloured
        // tick and that staff member's name.
        sent("تم التحويل").put("isseen_byempid", "12");
        rounds(chat);
        assertEquals(R.drawable.ic_true_colored, icon(mine, R.id.status));
        assertEquals("سارة - خدمة العملاء", text(mine, R.id.seenby));
    }

    @Test
    public void galleryImageIsUploadedAndSentWithItsUrl() throws Exception {
        NagratActivity chat = chat();
        attach(chat);
        waitFor(() -> image() != null);
        String url = str(image(), "path_img");
        // The picked file is a png, yet the stored url names a .jpg on the stub server.
        assertTrue(url.startsWith(server.url()) && url.contains(".jpg"));
        View message = last(chat);
        assertEquals(url, db().findById(String.valueOf(message.getId()), "messagesex").get(0).get("path_img"));
        assertEquals(R.drawable.ic_true, icon(message, R.id.status));
    }

    /** Takes a photo from the chat's attach menu. */
    private void capture(NagratActivity chat) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        chat.findViewById(R.id.iconmsgboxmore).performClick();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.linicons1)).getChildAt(1).performClick();
        Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void cameraImageIsUploadedAndSentWithItsUrl() throws Exception {
        // The camera result is read through a media provider under the authority "media".
        Robolectric.setupContentProvider(SubmitTest.Device.class, "media");
        NagratActivity chat = chat();
        capture(chat);
        waitFor(() -> image() != null);
        assertTrue(str(image(), "path_img").startsWith(server.url()));
        assertEquals(R.drawable.ic_true, icon(last(chat), R.id.status));
    }

    /** A media store that holds no row for the photo taken. */
    public static class NoPhoto extends SubmitTest.Device {
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // An empty cursor: there is no row to read a path from.
            return new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        }
    }

    /** A gallery whose picked row has no file path. */
    public static class NoPath extends SubmitTest.Device {
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // One row whose DATA column is null.
            c.addRow(new Object[]{null});
            return c;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoThatCannotBeReadIsNotSent() {
        // "media" answers the camera result, and "photos" answers the picked uri below. Neither
        // gives a readable file, so nothing is sent.
        Robolectric.setupContentProvider(NoPhoto.class, "media");
        Robolectric.setupContentProvider(NoPath.class, "photos");
        NagratActivity chat = chat();
        capture(chat);
        TestSupport.settle();
        assertEquals(0, messages(chat).getChildCount());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.findViewById(R.id.iconmsgboxmore).performClick();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.linicons1)).getChildAt(0).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/1")));
        TestSupport.settle();
        assertEquals(0, messages(chat).getChildCount());
    }

    @Test
    public void closedChatStopsItsLoop() {
        // Built through a controller so that it can be paused, stopped and destroyed.
        ActivityController<NagratActivity> open = Robolectric.buildActivity(NagratActivity.class, new Intent(app, NagratActivity.class)).setup();
        TestSupport.settle();
        open.pause().stop().destroy();
        // If the loop still ran after destroy, staff reply 500 would be stored.
        rounds(open.get());
        assertEquals(0, db().findById("500", "messagesex").size());
    }

    @Test
    public void imageMessageOpensInTheViewerSharesAsImageAndSaves() throws Exception {
        // The first chat sends the image. The second reopens so that the message view is built
        // from storage.
        Uri picked = attach(chat());
        waitFor(() -> image() != null);
        String url = str(image(), "path_img");
        NagratActivity chat = chat();
        View message = last(chat);
        message.findViewById(R.id.img).performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(url, viewer.getStringExtra("path"));
        // Waits until the loaded image replaces the noimgn placeholder.
        waitFor(() -> shadowOf(((ImageView) message.findViewById(R.id.img)).getDrawable()).getCreatedFromResId() != R.drawable.noimgn);
        // the shared copy is the next media row; its bytes go to this stream
        Uri shared = ContentUris.withAppendedId(Uri.parse(picked.toString().replaceAll("/\\d+$", "")), ContentUris.parseId(picked) + 1);
        ByteArrayOutputStream sharedBytes = new ByteArrayOutputStream();
        // With picked ending in /5, the shared uri ends in /6, and its bytes land in sharedBytes.
        shadowOf(app.getContentResolver()).registerOutputStream(shared, sharedBytes);
        action(message, "مشاركة");
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(shared, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(sharedBytes.size() > 0);

        ImageViewerActivity view = TestSupport.open(ImageViewerActivity.class, viewer);
        waitFor(() -> view.imageView.getDrawable() != null && shadowOf(view.imageView.getDrawable()).getCreatedFromResId() != R.drawable.noimgn);
        view.save(null);
        // The media scanner shadow records the saved file's path.
        String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertTrue(saved.contains("/Pictures/cymevan_net_serafah_images/") && new File(saved).length() > 0);

        // An image that never loaded cannot be saved. save only shows a toast.
        ImageViewerActivity missing = TestSupport.open(ImageViewerActivity.class, new Intent().putExtra("path", server.url() + "img/9.jpg"));
        missing.save(null);
        assertEquals("لم يتم تحميل الصورة بعد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tokenRefreshSavesAndRegistersTheToken() {
        // flags 0, startId 1.
        Robolectric.buildService(FirebaseIDService.class).create().startCommand(0, 1);
        TestSupport.settle();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, AppUtils.getPref(app, "device_token"));
        Map<String, Object> device = server.find("devices", "device_token", token);
        assertEquals("1", str(device, "client_id"));
        assertEquals(AppUtils.getPref(app, "device_number"), str(device, "device_number"));
    }

    @Test
    public void olderMessagesArePagedOnlyAfterAFullPage() {
        // Twenty rows are stored before the chat opens and fifteen after. The first screen loaded
        // 20, less than a full page, so scrolling to the top loads nothing more.
        for (int id = 116; id <= 135; id++) store(id, "0", "رسالة " + id);
        NagratActivity chat = chat();
        for (int id = 101; id <= 115; id++) store(id, "0", "رسالة " + id);
        toTop(chat);
        assertEquals(20, messages(chat).getChildCount());

        chat = chat();
        // Reopened, the chat shows 30 of the 35 rows. That is a full page, so paging is allowed.
        assertEquals(30, messages(chat).getChildCount());
        // the loop's newer staff reply leaves the page bound where it is
        rounds(chat);
        // The remaining 5 load: 35 stored plus 1 staff reply makes 36, with 101 at the top.
        toTop(chat);
        assertEquals(36, messages(chat).getChildCount());
        assertEquals(101, messages(chat).getChildAt(0).getId());
    }

    @Test
    public void emptyMessageIsNotSent() {
        NagratActivity chat = chat();
        // Empty text is neither shown nor stored.
        send(chat, "");
        assertEquals(0, messages(chat).getChildCount());
        assertEquals(0, db().queryRows("select * from messagesex", new String[0]).size());
    }

    @Test
    public void refusedMessageKeepsItsResendMarkAfterReopening() {
        String token = AppUtils.getPref(app, "token");
        AppUtils.setPref(app, "token", "expired");
        // Sent from one chat, then checked in a freshly opened one.
        send(chat(), "لم يرسل");
        NagratActivity chat = chat();
        View message = last(chat);
        // its long-press offers every action, and a reply waits for the send
        action(message, "رد");
        // A reply to an unsent message is refused with this toast.
        assertEquals("لا يمكن الرد على هذه الرسالة، حتى يتم ارسالها اولاً", ShadowToast.getTextOfLatestToast());
        View resend = message.findViewById(R.id.txtresend);
        assertEquals(View.VISIBLE, resend.getVisibility());

        AppUtils.setPref(app, "token", token);
        resend.performClick();
        TestSupport.settle();
        assertEquals(Integer.parseInt(str(sent("لم يرسل"), "id")), message.getId());
        assertEquals(R.drawable.ic_true, icon(message, R.id.status));
    }

    @Test
    public void imageWhoseSendWasRefusedIsSentAgainWithItsUrl() throws Exception {
        String token = AppUtils.getPref(app, "token");
        AppUtils.setPref(app, "token", "expired");
        NagratActivity first = chat();
        attach(first);
        waitFor(() -> last(first).findViewById(R.id.txtresend).getVisibility() == View.VISIBLE);
        // The resend mark of the message as reloaded from storage.
        View resend = last(chat()).findViewById(R.id.txtresend);
        // after reopening, the uploaded image is not uploaded again
        AppUtils.setPref(app, "token", token);
        resend.performClick();
        waitFor(() -> image() != null);
        assertTrue(str(image(), "path_img").startsWith(server.url()));

        // within the visit, the resend takes the url of the upload
        AppUtils.setPref(app, "token", "expired");
        NagratActivity chat = chat();
        attach(chat);
        View message = last(chat);
        waitFor(() -> message.findViewById(R.id.txtresend).getVisibility() == View.VISIBLE);
        AppUtils.setPref(app, "token", token);
        message.findViewById(R.id.txtresend).performClick();
        waitFor(() -> icon(message, R.id.status) == R.drawable.ic_true);
        // Looked up by the message id, since image() may return the first image's row.
        assertTrue(str(server.find("chatmsgs", "id", String.valueOf(message.getId())), "path_img").startsWith(server.url()));
    }

    @Test
    public void failedUploadShowsTheResendMarkThatUploadsAgain() throws Exception {
        // A wrong upload key, encoded like the real one, makes the upload fail before any chatmsgs
        // row exists.
        AppUtils.setPref(app, "uploaded_key", Encoder.encode("wrong-key"));
        NagratActivity chat = chat();
        attach(chat);
        View resend = last(chat).findViewById(R.id.txtresend);
        waitFor(() -> resend.getVisibility() == View.VISIBLE);
        assertNull(image());

        // The key the stub's image host accepts.
        AppUtils.setPref(app, "uploaded_key", Encoder.encode("stub-image-host-key"));
        resend.performClick();
        waitFor(() -> image() != null);
        assertTrue(str(image(), "path_img").contains(".jpg"));
    }
}
