package com.lorsavio.workflow.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lorsavio.lib.im.ui.fragment.ImTestScreens;
import com.lorsavio.workflow.R;
import com.lorsavio.workflow.adapter.FragmentListPagerAdapter;
import com.lorsavio.workflow.fragment.ApproveListFragment;
import com.lorsavio.yum.AppMain;
import com.lorsavio.yum.Screens;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Steps the workflow tests share: start an application from the menu, read and open list rows. */
public final class WorkflowFlow {
    private WorkflowFlow() {
    }

    /** Lets the app run (main looper and network) until the condition holds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Lets the app run a while (a list loads on its own when shown). */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** 流程审批 → 通用申请: the application screen, its form loaded. */
    static Activity openCommonApply(Activity main) throws Exception {
        Activity sub = AppMain.open(AppMain.tapMenu(main, "流程审批"));
        ListView list = sub.findViewById(R.id.panel_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ("通用申请".contentEquals(((TextView) row.findViewById(R.id.item_name)).getText())) {
                com.lorsavio.lib.core.Screens.tapRow(list, i);
                break;
            }
        }
        Activity start = AppMain.open(AppMain.awaitNextScreen());
        waitFor(() -> editTexts(start.findViewById(R.id.container)).size() >= 2);
        return start;
    }

    /**
     * Taps the approver row's 添加 cell, which starts the contacts picker (YumContactsPickMainActivity,
     * action yum_contacts_pickmain), taps the employee there by name and hands the picker's answer back
     * to the screen; the employee then shows in the approver row.
     */
    static void pickApprover(Activity start, String name) throws Exception {
        View add = approverCell(start, "添加");
        if (add == null) throw new AssertionError("no 添加 cell to see");
        AppMain.tap(add);
        Intent pick = AppMain.awaitNextScreen();
        Activity picker = AppMain.open(pick);
        settle();
        ImTestScreens.tapText(picker, name);
        if (!picker.isFinishing()) throw new AssertionError("the picker took no one");
        shadowOf(start).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        if (approverCell(start, name) == null) throw new AssertionError(name + " does not show as approver");
    }

    /** The head of the approver row's cell that shows this name, if a user can see it (else null). */
    static View approverCell(Activity start, String name) {
        ViewGroup cells = (ViewGroup) ((ViewGroup) start.findViewById(R.id.approver_view).findViewById(R.id.horizontalListView)).getChildAt(0);
        for (int i = 0; i < cells.getChildCount(); i++) {
            View cell = cells.getChildAt(i);
            if (cell.isShown() && name.contentEquals(((TextView) cell.findViewById(R.id.head_name)).getText())) {
                return cell.findViewById(R.id.head_image);
            }
        }
        return null;
    }

    /** The texts of the last toast (the app's toasts have their own view). */
    static String toast() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        return t == null ? null : texts(t.getView());
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static List<EditText> editTexts(View v) {
        List<EditText> out = new ArrayList<>();
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(editTexts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = findText(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static ListView parentList(View v) {
        View p = v;
        while (p.getParent() instanceof View && !(p.getParent() instanceof ListView)) p = (View) p.getParent();
        return (ListView) p.getParent();
    }

    /** The approval list's tab (0 mine, 1 to do, 2 done, 3 copied), shown and loaded. */
    public static ApproveListFragment tab(Activity list, int index, int radioId) throws Exception {
        AppMain.tap(list.findViewById(radioId));
        ViewPager pager = list.findViewById(R.id.approve_pager);
        java.lang.reflect.Field pages = FragmentListPagerAdapter.class.getDeclaredField("fragments");
        pages.setAccessible(true);
        ApproveListFragment f = (ApproveListFragment) ((List<?>) pages.get(pager.getAdapter())).get(index);
        if (pager.getCurrentItem() != index) throw new AssertionError("the tab shows page " + pager.getCurrentItem());
        waitFor(() -> {
            // the pager adds a page's fragment when it lays out
            pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            pager.layout(0, 0, 1080, 1920);
            return f.getView() != null;
        });
        settle();
        return f;
    }

    /** Each row of a list tab as "subject state". */
    public static List<String> rows(ApproveListFragment f) {
        ListView lv = f.getView().findViewById(R.id.panel_listview);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            out.add(((TextView) row.findViewById(R.id.tv_type)).getText() + " " + ((TextView) row.findViewById(R.id.tv_status)).getText());
        }
        return out;
    }

    /** Taps a row of a list tab and opens the detail it starts, its steps loaded. */
    public static Activity openRow(Activity list, ApproveListFragment f, int position) throws Exception {
        ListView lv = f.getView().findViewById(R.id.panel_listview);
        com.lorsavio.lib.core.Screens.tapRow(lv, position);
        Intent detail = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity d = AppMain.open(detail);
        RecyclerViewCount steps = new RecyclerViewCount(d.findViewById(R.id.panel_recyclerView));
        waitFor(() -> steps.count() > 0);
        return d;
    }

    private static final class RecyclerViewCount {
        private final androidx.recyclerview.widget.RecyclerView view;

        RecyclerViewCount(androidx.recyclerview.widget.RecyclerView view) {
            this.view = view;
        }

        int count() {
            return view.getAdapter() == null ? 0 : view.getAdapter().getItemCount();
        }
    }

}
