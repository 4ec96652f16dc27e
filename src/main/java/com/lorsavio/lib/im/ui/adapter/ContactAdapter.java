/*
 * Backs a contact list in which each row shows a circular avatar, the user's name, and a header
 * label that appears only at the first row of each run of equal headers. Filtering keeps users
 * whose names contain the typed text, reading from a snapshot taken at construction, and refills
 * the displayed list in place. getSections rebuilds both section tables from the current items, so
 * getPositionForSection and getSectionForPosition have data only after it has run.
 */
package com.lorsavio.lib.im.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.tool.bean.IMUser;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends ArrayAdapter<IMUser> implements SectionIndexer {
    private LayoutInflater layoutInflater;
    /**
     * userList is the same list handed to ArrayAdapter, so clearing and refilling it in
     * publishResults changes what the adapter shows; copyUserList is the unfiltered snapshot made
     * in the constructor.
     */
    private List<IMUser> userList, copyUserList;
    private MyFilter myFilter;
    /**
     * Section labels built by getSections; index 0 is always "↑".
     */
    private List<String> list;
    /**
     * Maps a section index to the position of its first item; null until getSections runs.
     */
    private SparseIntArray positionOfSection;
    /**
     * Maps an item position to its section index; null until getSections runs.
     */
    private SparseIntArray sectionOfPosition;
    private int res;

    public ContactAdapter(Context context, int res, List<IMUser> objects) {
        super(context, res, objects);
        this.res = res;
        this.userList = objects;
        copyUserList = new ArrayList<IMUser>();
        // Filtering always reads this snapshot, so items added to userList later are never matched
        // or restored.
        copyUserList.addAll(objects);
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @NonNull
    @Override
    public Filter getFilter() {
        // Created on first request and reused after that.
        if (myFilter == null) {
            myFilter = new MyFilter();
        }
        return myFilter;
    }

    private class MyFilter extends Filter {
        // performFiltering会在一个背景线程被呼叫
        @Override
        protected synchronized FilterResults performFiltering(CharSequence constraint) {
            FilterResults newResult = new FilterResults();
            // With an empty snapshot the result keeps null values and a count of 0, so
            // publishResults clears the list and invalidates.
            if (copyUserList == null || copyUserList.isEmpty())
                return newResult;

            // A user matches when the text appears anywhere in its name, compared
            // case-sensitively; "ang" matches "Wang" but not "ANG".
            if (constraint != null && constraint.length() != 0) {
                String prefixString = constraint.toString();
                List<IMUser> newValues = new ArrayList<IMUser>();
                for (IMUser value : copyUserList) {
                    if (value.getName().contains(prefixString)) {
                        newValues.add(value);
                    }
                }
                newResult.values = newValues;
                newResult.count = newValues.size();
            } else {
                // Empty text restores the full snapshot; publishResults copies its items into
                // userList, so the snapshot itself is not altered.
                newResult.values = copyUserList;
                newResult.count = copyUserList.size();
            }
            return newResult;
        }
        //而publicResults会在ui线程被呼叫,传递过滤后的资料
        @Override
        protected synchronized  void publishResults(CharSequence constraint,
                                       FilterResults results) {
            // The list is changed in place because it is the adapter's own backing list.
            userList.clear();
            if (results.values != null)
                userList.addAll((List<IMUser>) results.values);
            // A count of 0 invalidates the list instead of only refreshing it.
            if (results.count > 0)
                notifyDataSetChanged();
            else
                notifyDataSetInvalidated();
        }
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // SparseIntArray.get returns 0 for a missing key, so an unknown section maps to the first
        // item.
        return positionOfSection.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        // A missing position likewise maps to section 0.
        return sectionOfPosition.get(position);
    }

    @Override
    public Object[] getSections() {
        // Example with headers A, A, B: labels become ["↑","A","B"], positionOfSection {0:0, 1:0,
        // 2:2} and sectionOfPosition {0:1, 1:1, 2:2}; the entry put at 0 below is overwritten once
        // there is an item.
        positionOfSection = new SparseIntArray();
        sectionOfPosition = new SparseIntArray();
        int count = getCount();
        list = new ArrayList<>();
        list.add("↑");
        positionOfSection.put(0, 0);
        sectionOfPosition.put(0, 0);
        for (int i = 0; i < count; i++) {
            String header = getItem(i).getHeader();
            int sectionPos = list.size() - 1;
            String sectionString = list.get(sectionPos);

            // A new section starts only when the header differs from the last label added, so
            // items must be grouped by header for each label to appear once.
            if (sectionString != null && !sectionString.equals(header)) {
                list.add(header);
                sectionPos++;
                positionOfSection.put(sectionPos, i);
            }
            sectionOfPosition.put(i, sectionPos);
        }
        return list.toArray(new String[list.size()]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent; recycled rows keep their earlier view.
            convertView = layoutInflater.inflate(res, null);
        }
        CommonImageView avatar = convertView.findViewById(R.id.avatar);
        TextView name = convertView.findViewById(R.id.name);
        TextView header = convertView.findViewById(R.id.header);
        avatar.setLocalCache(true, HtmlResZipUtil.imHeadDir);
        IMUser user = getItem(position);

        avatar.setCircularImage(true);
        avatar.setPhone(user.getMobile());
        if (TextUtils.isEmpty(user.getName())) {
            avatar.setText("#");
        } else {
            // The avatar shows the last character of the name, e.g. "Wang" gives "g"; an empty or
            // null name shows "#".
            int namelength = user.getName().length();
            if (namelength > 1)
                avatar.setText(user.getName().substring(namelength - 1, namelength));
            else
                avatar.setText(user.getName());
        }

        avatar.loadUserIcon(user);
        name.setText(user.getName());
        String headerString = user.getHeader();
        // The header shows on the first row or when it differs from the previous row's header; an
        // empty header is always hidden.
        if (position == 0 || (headerString != null && !headerString.equals(getItem(position - 1).getHeader()))) {
            if ("".equals(headerString)) {
                header.setVisibility(View.GONE);
            } else {
                header.setVisibility(View.VISIBLE);
                header.setText(headerString);
            }
        } else {
            header.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public IMUser getItem(int position) {
        return super.getItem(position);
    }

}
