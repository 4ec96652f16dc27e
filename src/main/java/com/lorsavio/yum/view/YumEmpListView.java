/*
 * Vertical list of employees. Each row shows the employee's name, main post and mobile number,
 * plus a round avatar whose text comes from the name. Tapping a row passes that employee and its
 * position to the listener, if one is set. The adapter is built once in the constructor over the
 * items list, which it reads directly.
 */
package com.lorsavio.yum.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsavio.lib.component.view.CheckableImageView;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumEmpInfo;
import com.zhy.adapter.recyclerview.CommonAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 员工列表视图
 */
public class YumEmpListView extends RecyclerView {

    private Context context;
    /**
     * The adapter's backing list; the adapter is constructed with this same list object.
     */
    private List<YumEmpInfo> items=new ArrayList<>();

    private CommonAdapter<YumEmpInfo> adapter;
    private OnItemClickListener listener;

    public YumEmpListView(Context context) {
        this(context, null);
    }

    public YumEmpListView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public YumEmpListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.initAdapter();
    }

    private void initAdapter(){
        setLayoutManager(new LinearLayoutManager(context,RecyclerView.VERTICAL,false));

        // Each row uses the user_select_fragment_item layout; convert fills it from one
        // YumEmpInfo.
        adapter = new CommonAdapter<YumEmpInfo>(context, R.layout.user_select_fragment_item, items) {
            @Override
            protected void convert(com.zhy.adapter.recyclerview.base.ViewHolder holder, YumEmpInfo data, final int position) {
                CommonImageView image = (CommonImageView) holder.getView(R.id.image);
                TextView nameView = (TextView) holder.getView(R.id.name);
                TextView phoneView=(TextView)holder.getView(R.id.phone);
                TextView roleNameView = (TextView) holder.getView(R.id.roleName);
                final CheckableImageView checkboxView = (CheckableImageView) holder.getView(R.id.checkbox);

                final String name = data.getEmpName();
                String phone = data.getMobile();
                final String roleName = data.getMainPostName();

                nameView .setText(name);
                roleNameView.setText(roleName);
                phoneView.setText(phone);

                // The avatar gets the mobile number and is drawn as a circle before its text is
                // set.
                image.setPhone(phone);
                image.setCircularImage(true);
                // The avatar text is the last character of the name. For example, a five-character
                // name gives substring(4, 5). A one-character name is used whole, and an empty or
                // null name shows "#".
                if (TextUtils.isEmpty(name)) {
                    image.setText("#");
                } else {
                    int nameLen = name.length();
                    if (nameLen > 1) {
                        image.setText(name.substring(nameLen - 1, nameLen));
                    } else {
                        image.setText(name);
                    }
                }
                image.loadUrl(null);

                // The click listener is set again on every bind, so a recycled row reports the
                // employee it currently shows. With no listener set, taps do nothing.
                holder.getConvertView().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener!=null){
                            listener.onItemClick(data,position);
                        }
                    }
                });

            }
        };

        setAdapter(adapter);
    }

    /**
     * Receives the tapped employee and the adapter position it was bound at.
     */
    public static interface OnItemClickListener {
        public void onItemClick(YumEmpInfo item,int position);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
