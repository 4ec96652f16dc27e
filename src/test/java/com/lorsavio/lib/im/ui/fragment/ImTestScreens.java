package com.lorsavio.lib.im.ui.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorsavio.lib.component.pickimg.PhotoWallActivityTest;
import com.lorsavio.stubserver.StubServer;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the chat tests do on the screens: read texts, tap a row by its text, send, log in elsewhere. */
public final class ImTestScreens {
    private ImTestScreens() {
    }

    /** Lets the app run its background work and the replies it waits for. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    private static View root(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 20000);
        return root;
    }

    /** The texts the screen shows (visible views only). */
    public static List<String> texts(Activity a) {
        return com.lorsavio.lib.core.Screens.texts(root(a));
    }

    private static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Taps the row (or button) that shows this text and returns the screen it starts, if any. */
    public static Intent tapText(Activity a, String text) throws InterruptedException {
        TextView t = find(root(a), text);
        if (t == null) throw new AssertionError("no \"" + text + "\" in " + texts(a));
        View v = t;
        while (v != null && !v.hasOnClickListeners()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int pos = list.getPositionForView(v);
                AppMain.tap(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                return AppMain.awaitNextScreen();
            }
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) throw new AssertionError("\"" + text + "\" can't be tapped");
        AppMain.tap(v);
        return AppMain.awaitNextScreen();
    }

    /** Opens the chat's 更多 panel and taps one of its buttons. */
    public static void tapMore(Activity chat, int button) {
        AppMain.tapShown(chat.findViewById(R.id.btn_more));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppMain.tapShown(chat.findViewById(button));
    }

    /** Types the text into the chat's input and taps send (发送, shown once there is text); waits for the server's answer. */
    public static void send(Activity chat, String text) throws InterruptedException {
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
        AppMain.tapShown(chat.findViewById(R.id.btn_send));
        settle();
    }

    /** Picks a photo the phone holds on the chat's photo wall (更多 → 图片); waits for the send. */
    public static File sendPicture(Activity chat) throws Exception {
        shadowOf(chat).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String photo = PhotoWallActivityTest.devicePhotos(1).get(0);
        tapMore(chat, R.id.btn_picture);
        PhotoWallActivityTest.pick(chat, AppMain.awaitNextScreen(), 0);
        settle();
        return new File(photo);
    }

    /** Taps the button of the dialog on top that shows this text. */
    public static void tapInDialog(String text) {
        TextView t = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (t == null) throw new AssertionError("no \"" + text + "\" in the dialog");
        AppMain.tapShown(t);
    }

    /** Long-presses the message showing this text and picks the entry of the menu that pops up. */
    public static void longPressMenu(Activity chat, String text, String entry) throws InterruptedException {
        TextView t = find(root(chat), text);
        if (t == null) throw new AssertionError("no \"" + text + "\" in " + texts(chat));
        t.performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView item = find(popup.getContentView(), entry);
        if (item == null) throw new AssertionError("no menu entry " + entry);
        AppMain.tapShown(item);
        settle();
    }

    /** The chat with a colleague, started from the address book tab and the colleague's card. */
    public static Activity chatWith(Activity main, String name) throws Exception {
        AppMain.tap(main.findViewById(R.id.radio_contacts));
        settle();
        Activity card = AppMain.open(tapText(main, name));
        AppMain.tapShown(card.findViewById(R.id.send_messge));
        return AppMain.open(AppMain.awaitNextScreen());
    }

    /** Logs in on a fresh phone (no data of the last user) and lets the unread pull finish. */
    public static Activity logInOnAnotherPhone(StubServer server, String mobile) throws Exception {
        AppMain.endProcess();
        RuntimeEnvironment.getApplication().deleteDatabase("innerData.db");
        AppMain.pointAt(server);
        Activity main = AppMain.logIn(mobile, "abc123");
        settle();
        return main;
    }

    /** Ends the app and keeps this phone's data aside, for {@link #backOnPhone} after another phone's turn. */
    public static File putPhoneAside() throws Exception {
        AppMain.endProcess();
        File db = RuntimeEnvironment.getApplication().getDatabasePath("innerData.db");
        File kept = new File(db.getPath() + "." + System.nanoTime());
        Files.copy(db.toPath(), kept.toPath());
        return kept;
    }

    /** Takes up the phone put aside again (its data as it was) and logs in; lets the unread pull finish. */
    public static Activity backOnPhone(StubServer server, File kept, String mobile) throws Exception {
        AppMain.endProcess();
        RuntimeEnvironment.getApplication().deleteDatabase("innerData.db");
        Files.move(kept.toPath(), RuntimeEnvironment.getApplication().getDatabasePath("innerData.db").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        AppMain.pointAt(server);
        Activity main = AppMain.logIn(mobile, "abc123");
        settle();
        return main;
    }
}
