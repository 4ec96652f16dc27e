package com.lorsavio.yum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.database.util.DbHelper;
import com.lorsavio.lib.main.activity.WelcomeActivity;
import com.lorsavio.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app under Robolectric as a program: the server stand-in starts and the app is pointed at
 * it (the server-address setting), MyApplication starts, the launcher WelcomeActivity runs as on a
 * fresh install (the user grants the permissions it asks for), and the screen it leads to is
 * shown: its texts are printed and a PNG screenshot is written.
 * mvn -B -q test-compile exec:exec@run-app [-Dapp.out=target/app.png]
 */
public final class AppMain {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Program.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The permissions WelcomeActivity asks for. */
    private static final String[] PERMISSIONS = {
        "android.permission.READ_PHONE_STATE", "android.permission.CAMERA",
        "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.READ_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"};

    /**
     * Starts WelcomeActivity as the launcher does and waits for it to move on.
     * Returns the intent of the screen it started, or null.
     */
    public static Intent launch() throws InterruptedException {
        grantPermissions();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        return awaitNextScreen();
    }

    /** Grants what WelcomeActivity asks for, as the user does on a fresh install. */
    private static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** Starts the server stand-in with its seeded data. */
    public static StubServer startServer() throws java.io.IOException {
        return startServer(0);
    }

    /** Starts the server stand-in on this port (0: any free one). */
    public static StubServer startServer(int port) throws java.io.IOException {
        return StubServer.start(port, Paths.get(System.getProperty("stubserver.data", "stubs/server/data")));
    }

    /** Points the app at the server, as UrlConfigActivity's settings do, and the push client stand-in at it too. */
    public static void pointAt(StubServer server) {
        String base = server.getBaseUrl();
        DbEditor.INSTANCE.putPromptly("httpurl_action", base);
        DbEditor.INSTANCE.putPromptly("httpurl_microservice_action", base);
        push.client.api.PushClient.setServer(base);
    }

    /**
     * Ends the app's "process" after a test: the next test starts a new app, which must not find
     * the last one's open database.
     */
    public static void endProcess() {
        DbHelper.closeInstance();
    }

    /** Creates and shows the activity an intent names, as the system does when it is started. */
    public static Activity open(Intent intent) throws ClassNotFoundException {
        String name = Screens.resolve(intent); // an action is answered by the screen the manifest declares for it
        if (intent.getComponent() == null) intent = new Intent(intent).setClassName(RuntimeEnvironment.getApplication(), name);
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Logs in on the login screen with a seeded account and opens the main screen it leads to
     * (the app must already point at the server).
     */
    public static Activity logIn(String mobile, String password) throws Exception {
        Activity login = Robolectric.buildActivity(com.lorsavio.yum.activity.YumLoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.staff_code)).setText(mobile);
        ((android.widget.EditText) login.findViewById(R.id.paw)).setText(password);
        tap(login.findViewById(R.id.login_but));
        Intent main = awaitNextScreen();
        if (main == null) throw new AssertionError("log in as " + mobile + " reached no screen");
        return open(main);
    }

    /**
     * Taps the work tab's menu entry with this name, as a user does, and returns the screen it starts
     * (null if it starts none).
     */
    public static Intent tapMenu(Activity main, String name) throws Exception {
        androidx.recyclerview.widget.RecyclerView grid = main.findViewById(R.id.gridView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the last tab tapped is shown
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        grid.layout(0, 0, 1080, 20000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            TextView label = item.findViewById(R.id.tv_item);
            if (label != null && name.contentEquals(label.getText())) {
                tap(item.findViewById(R.id.item_config));
                return awaitNextScreen();
            }
        }
        throw new AssertionError("no menu entry " + name);
    }

    /** Taps a view the way a user does: some time after the last tap (the app ignores double taps). */
    public static void tap(View view) {
        // the app's clock starts again with each test, but the last-tap time is static
        try {
            java.lang.reflect.Field last = DebouncedClickListener.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        if (!view.isShown()) throw new AssertionError(view + " is not shown"); // a user taps only what he sees
        view.performClick();
    }

    /** Taps a view the user can see: one that is missing, hidden, not on the screen or of no size fails the test. */
    public static void tapShown(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the screen is laid out
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new AssertionError(view + " is not shown");
        }
        tap(view); // which fails on a hidden view
    }

    /** Lets the app run (main looper and background work) until it starts another screen. */
    public static Intent awaitNextScreen() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            // initialisation runs on a background thread, then posts the navigation
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    /** Not named *Test, so surefire leaves it alone. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public static class Program {
        @Test
        public void run() throws Exception {
            // the stand-in listens where res/raw/config.json points the app (upgrade check, 个人流程, files), as run-server does
            String configured = com.lorsavio.utils.RawJsonLoader.getString(RuntimeEnvironment.getApplication(), "prop_baseurl_key", "");
            StubServer server = startServer(java.net.URI.create(configured).getPort());
            System.out.println("server stand-in: " + server.getBaseUrl());
            grantPermissions();
            Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            pointAt(server);
            shadowOf(Looper.getMainLooper()).idle();
            show(activity);
            Intent next = awaitNextScreen();
            if (next == null) throw new AssertionError("WelcomeActivity started no screen");
            String name = next.getComponent().getClassName();
            System.out.println("next screen started: " + name);
            Class<? extends Activity> type;
            try {
                type = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("(" + name + " is not in the build yet: the screenshot shows the launcher)");
                return;
            }
            show(Robolectric.buildActivity(type, next).setup().get());
        }

        /** Prints the texts of the activity's screen and writes its screenshot. */
        private static void show(Activity activity) throws Exception {
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("screen: " + activity.getClass().getName());
            View root = activity.getWindow().getDecorView();
            dump(root, "");
            String out = System.getProperty("app.out", "target/app.png");
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("screenshot: " + new File(out).getAbsolutePath());
        }

        private static void dump(View v, String indent) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                String hint = t.getHint() == null ? "" : " hint=\"" + t.getHint() + "\"";
                System.out.println(indent + v.getClass().getSimpleName() + " \"" + t.getText() + "\"" + hint);
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
