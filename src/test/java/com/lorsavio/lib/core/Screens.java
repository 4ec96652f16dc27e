package com.lorsavio.lib.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers for the screens of lib.core: wait for the server's answer, read and tap list rows. */
public final class Screens {
    private Screens() {
    }

    /** Lets the app run (main looper and network) until the condition holds; fails after ~15 s. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The texts of a list's rows, row by row (each row's TextViews joined by " | "). */
    public static List<String> rows(AdapterView<? extends Adapter> list) {
        List<String> out = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.add(String.join(" | ", texts(adapter.getView(i, null, (ViewGroup) list))));
        }
        return out;
    }

    /** Taps the list row at this position as a user does: scrolled to; a row not shown fails the test. */
    public static void tapRow(AbsListView list, int position) {
        View row = shownRow(list, position);
        if (row == null || !row.isShown() || row.getHeight() == 0) throw new AssertionError("row " + position + " is not shown");
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The list's row at this position as the screen shows it (null when it is scrolled out of sight). */
    public static View shownRow(AbsListView list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the list is laid out
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position); // the user scrolls to it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
