package com.lorsavio.yum;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Test helpers for the account and settings screens (issue 11). */
public final class Screens {
    private Screens() {
    }

    /** From the main screen: the me tab, then its "system settings" entry; returns the settings screen. */
    public static Activity openSettings(Activity main) throws Exception {
        AppMain.tap(main.findViewById(R.id.radio_me));
        idle();
        AppMain.tap(main.findViewById(R.id.item_systemsetting));
        Intent next = AppMain.awaitNextScreen();
        if (next == null) throw new AssertionError("the settings entry opened nothing");
        return AppMain.open(new Intent(next).setClassName(main, resolve(next)));
    }

    /** Lets the main looper run what is due. */
    public static void idle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    private static final java.util.Map<String, android.app.Service> services = new java.util.HashMap<>();

    /**
     * Does what the system does with the starts of this service the app asked for since the last
     * call: creates it once and gives it each start command (other services' starts are dropped).
     * Returns the number of commands delivered.
     */
    public static int runStartedServices(Class<? extends android.app.Service> type) throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        int n = 0;
        for (Intent i; (i = org.robolectric.Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            if (type.getName().equals(i.getComponent().getClassName())) {
                service(type.getName()).onStartCommand(i, 0, ++n);
            }
        }
        return n;
    }

    /** The running instance of a service (created as the system does on first use). */
    @SuppressWarnings("unchecked")
    public static android.app.Service service(String name) throws Exception {
        android.app.Service s = services.get(name);
        if (s == null) {
            s = org.robolectric.Robolectric.buildService(
                    (Class<? extends android.app.Service>) Class.forName(name)).create().get();
            services.put(name, s);
        }
        return s;
    }

    /** Lets binding to this service connect, as the system does. Call before the screen binds. */
    public static void allowBinding(Class<? extends android.app.Service> type) throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.ComponentName name = new android.content.ComponentName(app, type);
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(name,
                service(type.getName()).onBind(new Intent().setComponent(name)));
    }

    /** Forgets the service instances (the app's process ends). */
    public static void endServices() {
        services.clear();
    }

    /** The class of the activity an intent (by class or by action) starts. */
    public static String resolve(Intent intent) {
        if (intent.getComponent() != null) return intent.getComponent().getClassName();
        android.content.pm.ResolveInfo info = org.robolectric.RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intent, 0);
        if (info == null) throw new AssertionError("nothing answers " + intent);
        return info.activityInfo.name;
    }

    /** The text of the last toast shown ("" when none). */
    public static String lastToast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return "";
        if (toast.getView() == null) return String.valueOf(ShadowToast.getTextOfLatestToast());
        return String.join(" ", texts(toast.getView()));
    }

    /** Whether the latest dialog shows this text. */
    public static boolean dialogShows(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && texts(dialog.getWindow().getDecorView()).contains(text);
    }

    /** Taps the visible view under root that shows this text (a dialog's button, say). */
    public static void tapText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            AppMain.tap(root);
            return;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) tapText(g.getChildAt(i), text);
        }
    }

    /**
     * Taps a date field and, in the wheel picker it opens, turns each wheel shown (a tap above or
     * below its middle value moves it one step) until it reads this time; then taps 确定.
     */
    public static void pickTime(View field, java.util.Date when) {
        AppMain.tap(field);
        idle();
        View picker = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(when);
        List<String> want = java.util.Arrays.asList(c.get(java.util.Calendar.YEAR) + "年",
                (c.get(java.util.Calendar.MONTH) + 1) + "月", c.get(java.util.Calendar.DAY_OF_MONTH) + "日",
                String.format("%02d时", c.get(java.util.Calendar.HOUR_OF_DAY)), String.format("%02d分", c.get(java.util.Calendar.MINUTE)));
        List<android.widget.NumberPicker> wheels = new ArrayList<>();
        wheels(picker, wheels);
        for (android.widget.NumberPicker wheel : wheels) {
            String unit = shown(wheel).substring(shown(wheel).length() - 1);
            for (String label : want) if (label.endsWith(unit)) turn(wheel, label, picker);
        }
        tapText(picker, "确定");
        idle();
    }

    private static String shown(android.widget.NumberPicker wheel) {
        return wheel.getDisplayedValues()[wheel.getValue() - wheel.getMinValue()];
    }

    private static void turn(android.widget.NumberPicker wheel, String label, View picker) {
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        for (int n = 0; !label.equals(shown(wheel)); n++) {
            int at = java.util.Arrays.asList(wheel.getDisplayedValues()).indexOf(label);
            if (at < 0 || n > 100) throw new AssertionError(label + " is not on the wheel at " + shown(wheel));
            float x = wheel.getWidth() / 2f, y = wheel.getHeight() * (at < wheel.getValue() - wheel.getMinValue() ? 1 : 5) / 6f;
            long t = android.os.SystemClock.uptimeMillis();
            wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
            // the wheel moves as its frames are drawn
            for (int i = 0; i < 4; i++) {
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                picker.draw(new android.graphics.Canvas(frame));
            }
        }
    }

    private static void wheels(View v, List<android.widget.NumberPicker> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof android.widget.NumberPicker) out.add((android.widget.NumberPicker) v);
        else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) wheels(((ViewGroup) v).getChildAt(i), out);
        }
    }

    public static List<String> texts(View root) {
        return com.lorsavio.lib.core.Screens.texts(root);
    }
}
