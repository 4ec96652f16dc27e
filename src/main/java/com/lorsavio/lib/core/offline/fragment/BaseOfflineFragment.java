/*
 * Abstract base for the offline-data list fragments: it holds the host activity, the list view and
 * the shared list of offline records, and requires a caching-status callback.
 */
package com.lorsavio.lib.core.offline.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.widget.ListView;

import com.lorsavio.lib.net.offline.OfflineInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseOfflineFragment extends Fragment
{
    protected Activity activity;
    protected ListView listView;
    protected List<OfflineInfo> offlineInfos = new ArrayList<>();

    public abstract void onCachingStatusChanged(int connectType, String id, String status, boolean forceSubmit);
}
