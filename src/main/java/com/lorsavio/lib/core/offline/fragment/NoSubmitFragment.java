/*
 * Shows the offline records still waiting to be submitted and keeps that list in step with a
 * background caching service. onResume and the service's completion callback both reload the list
 * from the local database, while the bound service's listener patches single rows by id through
 * idIndexMap, which rebuildIndex must refresh after any change to offlineInfos. The fragment
 * starts and binds the service in onActivityCreated, after initViews has created the adapter the
 * listener relies on, and detaches the listener and unbinds in onDestroy. A button asks the
 * service to submit everything when the list is non-empty and a network is available.
 */
package com.lorsavio.lib.core.offline.fragment;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.core.offline.activity.OfflineCachingMainActivity;
import com.lorsavio.lib.core.offline.adapter.CachingDataListAdapter;
import com.lorsavio.lib.net.offline.OfflineCachingService;
import com.lorsavio.lib.net.offline.OfflineInfo;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.NetworkUtil;
import com.lorsavio.utils.DebugLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoSubmitFragment extends BaseOfflineFragment
{

    /**
     * Set only while bound: null before onServiceConnected and after onServiceDisconnected.
     */
    private OfflineCachingService cachingService;
    private CachingDataListAdapter adapter;
    /**
     * Empty-state view shown instead of listView when offlineInfos has no rows.
     */
    private View alertView;
    /**
     * Maps a record id to its position in offlineInfos so status updates can find a row without
     * scanning; it is valid only until offlineInfos next changes, hence rebuildIndex after every
     * add or reload.
     */
    private Map<String, Integer> idIndexMap = new HashMap<>();

    /**
     * Receives callbacks from the bound service; installed in onServiceConnected and removed in
     * onDestroy.
     */
    private OfflineCachingService.CachingDataStatusListener cachingListener = new OfflineCachingService.CachingDataStatusListener()
    {
        @Override
        public void beforeCachingDataSubmit()
        {
            for (OfflineInfo info : offlineInfos)
            {
                if (info.getFlag().equals("cache"))
                {
                    info.setFlag("submitting");
                }
            }

            adapter.notifyDataSetChanged();
        }

        @Override
        public void onComplete(boolean flag)
        {
            reloadData();
        }

        // An id not yet listed is inserted only when its new status is "cache" and the query finds
        // the row with visible "1", as reloadData lists. Other statuses for unknown ids are dropped.
        @Override
        public synchronized void onDataStatusChanged(String id, String status)
        {
            Integer index = idIndexMap.get(id);
            if (index == null)
            {
                if ("cache".equals(status))//状态为未提交时更新列表
                {
                    OfflineInfo info = DbOperations.queryObject(OfflineInfo.class,
                            "select * from offlinedatainfo where id = ? and visible = ?", new String[]{id, "1"});
                    if (info != null)
                    {
                        // New rows go to the front, matching the newest-first order of reloadData;
                        // every later index shifts by one, which is why the map is rebuilt.
                        offlineInfos.add(0, info);
                        rebuildIndex();

                        if (offlineInfos != null && offlineInfos.size() <= 0)
                        {
                            if (alertView != null)
                            {
                                alertView.setVisibility(View.VISIBLE);
                            }
                            if (listView != null)
                            {
                                listView.setVisibility(View.GONE);
                            }
                        } else
                        {
                            if (alertView != null)
                            {
                                alertView.setVisibility(View.GONE);
                            }
                            if (listView != null)
                            {
                                listView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else
            {
                // The row stays in the list whatever its new status is; only a later reload drops
                // rows whose flag has left cache and errordata.
                offlineInfos.get(index).setFlag(status);

                if (offlineInfos != null && offlineInfos.size() <= 0)
                {
                    if (alertView != null)
                    {
                        alertView.setVisibility(View.VISIBLE);
                    }
                    if (listView != null)
                    {
                        listView.setVisibility(View.GONE);
                    }
                } else
                {
                    if (alertView != null)
                    {
                        alertView.setVisibility(View.GONE);
                    }
                    if (listView != null)
                    {
                        listView.setVisibility(View.VISIBLE);
                    }
                }

                adapter.notifyDataSetChanged();//收到状态通知改变后，只需要刷新页面就可以
            }
        }

        // Exceptions reported by the service leave the list unchanged.
        @Override
        public void onException()
        {
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            DebugLog.logInfo("NoSubmitFragment", "onServiceConnected");

            // The cast assumes the binder comes from OfflineCachingService running in this
            // process.
            OfflineCachingService.MyBinder binder = (OfflineCachingService.MyBinder) service;
            cachingService = binder.getService();
            // From here on the service can push status changes into cachingListener.
            cachingService.setStatusListener(cachingListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            DebugLog.logInfo("NoSubmitFragment", "onServiceDisconnected");

            // Only the reference is dropped; the listener registered on the service is not cleared
            // here.
            cachingService = null;
        }

    };

    private void initViews()
    {
        // getView() is non-null only after onCreateView, so this must run from onActivityCreated
        // or later.
        View view = getView();
        TextView remark = (TextView) view.findViewById(R.id.info_remark);
        Button handleBtn = (Button) view.findViewById(R.id.offlinecaching_handleBtn);
        alertView = view.findViewById(R.id.datainfo_alert);
        listView = (ListView) view.findViewById(R.id.datainfo_listview);

        // The adapter receives this same offlineInfos instance, which is why reloadData clears and
        // refills it instead of assigning a new list.
        adapter = new CachingDataListAdapter(activity, this, offlineInfos, "true");
        listView.setAdapter(adapter);

        // Tells the user that rows being submitted are sent automatically and cannot be edited.
        remark.setText("提交中数据会自动提交，不允许进行编辑操作。");
        handleBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Checks the in-memory list, so an empty list gives a "no data to submit" toast
                // without a database query.
                List<OfflineInfo> list = offlineInfos;
                if (list == null || list.isEmpty())
                {
                    CommonTools.showToast(activity, "无可提交数据！", 2);
                    return;
                }
                // Submission starts only with a network connection; otherwise a "network error,
                // submit later" toast is shown.
                if (NetworkUtil.isNetworkAvailable(activity))
                    OfflineCachingService.startSubmitService(activity, true);
                else
                    CommonTools.showToast(activity, "网络异常，请稍后提交！", 2);
            }
        });
    }


    private void rebuildIndex()
    {
        // Cleared first so ids gone after a reload keep no stale positions; with duplicate ids the
        // later position wins.
        idIndexMap.clear();
        for (int i = 0; i < offlineInfos.size(); i++)
        {
            String id = offlineInfos.get(i).getId();
            idIndexMap.put(id, i);
        }
    }

    private void reloadData()
    {
        // Cleared and refilled in place because the adapter and the listener read this same list.
        offlineInfos.clear();
        // Newest first by offlinetime, and only visible rows flagged cache or errordata, so rows
        // already submitted drop out.
        List<OfflineInfo> list = DbOperations.queryList(OfflineInfo.class,
                "select * from offlinedatainfo where visible = '1' and flag in ('cache','errordata') order by offlinetime desc",
                new String[0]);
        offlineInfos.addAll(list);
        rebuildIndex();

        // With zero rows the alert view replaces the list; the null checks let this run before
        // initViews has found the views.
        if (offlineInfos != null && offlineInfos.size() <= 0)
        {
            if (alertView != null)
            {
                alertView.setVisibility(View.VISIBLE);
            }
            if (listView != null)
            {
                listView.setVisibility(View.GONE);
            }
        } else
        {
            if (alertView != null)
            {
                alertView.setVisibility(View.GONE);
            }
            if (listView != null)
            {
                listView.setVisibility(View.VISIBLE);
            }
        }

        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        DebugLog.logInfo("NoSubmitFragment", "NoSubmitFragment onActivityCreated");

        // Throws ClassCastException if the fragment is hosted by any other activity.
        activity = (OfflineCachingMainActivity) getActivity();
        initViews();

        try
        {
            Intent intent = new Intent(activity, OfflineCachingService.class);
            // Starting as well as binding means the service is not destroyed merely because this
            // fragment unbinds.
            activity.startService(intent);
            // BIND_AUTO_CREATE creates the service if needed; the listener is attached only once
            // onServiceConnected fires.
            activity.bindService(intent, serviceConnection, Service.BIND_AUTO_CREATE);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        DebugLog.logInfo("NoSubmitFragment", "NoSubmitFragment onCreateView");
        // Inflated without a parent, so layout params from the container are not applied.
        View view = inflater.inflate(R.layout.new_offlinecaching_data_list, null);
        return view;
    }

    @Override
    public void onDestroy()
    {
        DebugLog.logInfo("NoSubmitFragment", "SubmitCachingDataListFragment onDestroy");

        try
        {
            // The listener is cleared while cachingService is still usable; unbindService throws
            // if the bind never succeeded, which the catch absorbs.
            if (cachingService != null)
                cachingService.setStatusListener(null);
            activity.unbindService(serviceConnection);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Empty here; status updates reach this fragment through cachingListener instead.
     */
    @Override
    public void onCachingStatusChanged(int connectType, String id, String status, boolean forceSubmit)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reloads on every resume so rows changed while the fragment was hidden are picked up.
        reloadData();
    }
}
