/*
 * Base fragment for user pickers that keeps two optional callbacks for subclasses to fire: one
 * when the data has loaded, and one when a user is picked, which passes the host activity and the
 * chosen user. Subclasses check both for null before calling them.
 */
package com.lorsavio.lib.common.fragment;

import androidx.fragment.app.Fragment;

import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.IMUser;

public class BaseUserSelectFragment extends Fragment {
    protected OnDataSelectedListener selectedListener;
    protected OnDataReadyListener readyListener;

    public void setReadyListener(OnDataReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    public void setSelectedListener(OnDataSelectedListener selectedListener){
        this.selectedListener = selectedListener;
    }

    public interface OnDataSelectedListener{
        void onSelected(BaseActivity activity, IMUser selectedUser);
    }

    public interface OnDataReadyListener{
        void ready();
    }


}
