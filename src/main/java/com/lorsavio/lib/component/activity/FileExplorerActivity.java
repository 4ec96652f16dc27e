/*
 * Lets the user browse external storage one directory at a time and hands the path of a picked
 * file back to the caller. Tapping a directory moves currentDir down and raises navDepth by one.
 * Back, or the top bar's left button, moves up, or closes the screen at the storage root. Each
 * load lists the directory on a background thread, then swaps the entries into files on the UI
 * thread and refreshes the adapter and title. Scroll offsets are saved per depth when scrolling
 * stops and restored only when returning upward.
 */
package com.lorsavio.lib.component.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.utils.StatusBarUtil;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileExplorerActivity extends BaseActivity {
    private TopBar topBar;
    private ListView listView;
    /**
     * Depth below the directory first shown; it keys scrollPositions, so each move up or down
     * changes it by exactly one.
     */
    private int navDepth = 0;
    private SparseArray<ScrollPostion> scrollPositions = new SparseArray();
    private List<File> files = new ArrayList();
    private CommonAdapter<File> fileAdapter;
    private boolean restoreScroll = false;

    /**
     * Static, so the last directory browsed outlives the activity within the process; onCreate
     * falls back to the storage root only when it is null.
     */
    private static File currentDir;

    private void navigateUp() {
        // Absolute paths are compared as strings, so only the exact storage root ends the activity
        // instead of going up.
        if(currentDir.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            finishWithAnimation();
        } else {
            currentDir = currentDir.getParentFile();
            // The saved position of the level being left is dropped, so entering a directory at
            // this depth again starts at the top.
            scrollPositions.remove(navDepth);
            --navDepth;
            // Passing true asks refreshTask to put back the scroll position saved for the parent's
            // depth.
            loadDirectory(true);
        }
    }

    @Override
    public void onBackPressed() {
        navigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_explorer);
        StatusBarUtil.setStatusBarColor(this, -12866335);

        initViews();

        if(currentDir == null) {
            currentDir = Environment.getExternalStorageDirectory();
        }
        loadDirectory(false);
    }

    private void initViews() {
        topBar = (TopBar) findViewById(R.id.file_topbar);
        listView = (ListView) findViewById(R.id.file_listview);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // State 0 is the idle state, so the position is saved once each scroll settles
                // rather than on every frame.
                if (scrollState == 0) {
                    saveScrollPosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                navigateUp();
            }

            @Override
            public void rightBtnClick() {

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes files, the same list the adapter draws, so it matches the
                // tapped row.
                if(files.get(position).isDirectory()) {
                    currentDir = files.get(position);
                    ++navDepth;
                    // Going down passes false, so a child directory always opens scrolled to the
                    // top.
                    loadDirectory(false);
                } else {
                    finishWithFile(files.get(position));
                }
            }
        });
        // The adapter is built on files itself; refilling that list and calling
        // notifyDataSetChanged is how the rows change.
        fileAdapter = new CommonAdapter<File>(this, R.layout.adapter_file_explorer_listview_item, files) {
            @Override
            public void convert(ViewHolder holder, File file, int position) {
                holder.setText(R.id.name, file.getName());

                ImageView icon = (ImageView) holder.getView(R.id.icon);
                if(file.isDirectory())
                    icon.setImageResource(R.drawable.file_folder);
                else
                    icon.setImageResource(R.drawable.file_doc);
            }
        };
        listView.setAdapter(fileAdapter);
    }

    private void finishWithFile(File file) {
        Intent result = new Intent();
        // Callers read the chosen path from this extra key.
        result.putExtra("RESULT_SELECTFILEPATH", file.getPath());

        setResult(RESULT_OK, result);
        finishWithAnimation();
    }

    private void loadDirectory(boolean restore) {
        // Kept in a field because the scan runs asynchronously and refreshTask reads the flag only
        // after it finishes.
        restoreScroll = restore;
        // scanTask reads currentDir when it runs, not when it is queued.
        AsyncTask.execute(scanTask);
    }

    private Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            // The entries are gathered in a separate list; files, which the adapter shows, is
            // refilled on the UI thread before refreshTask tells the adapter.
            final List<File> found = new ArrayList<File>();
            // listFiles() returns null for directories that cannot be read
            File[] children = currentDir.listFiles();
            if(children != null) {
                for(File file : children) {
                    // Names starting with a dot are treated as hidden and left out.
                    if(!file.getName().startsWith("."))
                        found.add(file);
                }
            }

            // directories first, then by name ignoring case
            Collections.sort(found, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    boolean d1 = o1.isDirectory();
                    boolean d2 = o2.isDirectory();
                    if(d1 && !d2)
                        return -1;
                    if(!d1 && d2)
                        return 1;
                    else
                        return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });
            // files backs the adapter, so it is changed only on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    files.clear();
                    files.addAll(found);
                    refreshTask.run();
                }
            });
        }
    };

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            fileAdapter.notifyDataSetChanged();
            topBar.setTitle(currentDir.getAbsolutePath());
            if(restoreScroll) {
                restoreScrollPosition();
                // Cleared so a later load that is not a return upward does not restore.
                restoreScroll = false;
            }
        }
    };

    private void restoreScrollPosition() {
        ScrollPostion scrollPostion = scrollPositions.get(navDepth);
        // restoreTask looks the entry up again when the delay ends, using navDepth as it is at
        // that moment.
        if(scrollPostion != null)
            listView.postDelayed(restoreTask, 36);
    }

    private Runnable restoreTask = new Runnable() {
        @Override
        public void run() {
            ScrollPostion pos = scrollPositions.get(navDepth);
            if(pos != null)
                listView.setSelectionFromTop(pos.lastIndex, pos.lastTop);
        }
    };

    private void saveScrollPosition() {
        ScrollPostion sp = scrollPositions.get(navDepth);
        if(sp == null) {
            sp = new ScrollPostion();
            scrollPositions.put(navDepth, sp);
        }
        // The first visible row's index plus its pixel offset from the list top: a list left at
        // row 12 with that row's top at -40 is put back at row 12 shifted 40 pixels up.
        sp.lastIndex = listView.getFirstVisiblePosition();
        View top = listView.getChildAt(0);
        // With no child views, as in an empty directory, the offset is taken as 0.
        sp.lastTop = top == null ? 0 : top.getTop();
    }

    private class ScrollPostion {
        private int lastIndex;
        private int lastTop;
    }
}
