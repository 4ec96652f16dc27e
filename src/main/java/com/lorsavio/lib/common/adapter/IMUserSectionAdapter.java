/*
 * Feeds a ListView with IMUser rows that carry a group header and provides the SectionIndexer
 * tables a fast-scroll index uses. getSections rebuilds the section list and both lookup tables
 * from the current items, and the two lookup methods only read those tables, so getSections must
 * run first. convert shows a header only on the first row of each run of equal headers.
 */
package com.lorsavio.lib.common.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lorsavio.lib.common.R;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.util.ProjectUtil;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class IMUserSectionAdapter extends CommonAdapter<IMUser> implements SectionIndexer {

	private SparseIntArray sectionToPosition;
	private SparseIntArray positionToSection;
	private List<String> sectionHeaders;

	/**
	 * Read once when the adapter is created and applied to every row.
	 */
	private boolean hidePhone = ProjectUtil.shouldHideMobile();

	public IMUserSectionAdapter(Context context, int layoutId, List<IMUser> datas) {
		super(context, layoutId, datas);
	}

	@Override
	public int getPositionForSection(int section) {
		return sectionToPosition.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return positionToSection.get(position);
	}

	@Override
	public Object[] getSections() {
		sectionToPosition = new SparseIntArray();
		positionToSection = new SparseIntArray();
		sectionHeaders = new ArrayList<String>();

		// Section 0 is a fixed "↑" entry at position 0. Example: headers A, A, B give sections ↑,
		// A, B, section-to-position {0:0, 1:0, 2:2} and position-to-section {0:1, 1:1, 2:2}; the
		// loop overwrites the entry for position 0.
		sectionHeaders.add("↑");
		sectionToPosition.put(0,0);
		positionToSection.put(0,0);

		for (int i = 0, size = getCount(); i < size; i++) {
			String header = getItem(i).getHeader();

			int lastSection = sectionHeaders.size() - 1;
			String lastHeader = sectionHeaders.get(lastSection);

			// A new section starts only when the header differs from the previous section's
			// header, so consecutive equal headers share one section.
			if (lastHeader != null && !lastHeader.equals(header)) {
				sectionHeaders.add(header);
				lastSection++;

				sectionToPosition.put(lastSection, i);
			}

			positionToSection.put(i, lastSection);
		}

		return sectionHeaders.toArray(new String[sectionHeaders.size()]);
	}

	@Override
	public void convert(ViewHolder holder, IMUser user, int position) {
		holder.setText(R.id.name, user.getName());

		if(hidePhone){
			holder.setVisible(R.id.phone, false);
		}else {
			holder.setText(R.id.phone, user.getMobile());
			holder.setVisible(R.id.phone, true);
		}

		TextView headerView = (TextView) holder.getView(R.id.header);
		String header = user.getHeader();
		// The header is hidden when it is empty, or when it repeats the previous row's header or
		// is null on any row but the first, so each header shows once above its group.
		if (position != 0 && (header==null || header.equals(getItem(position - 1).getHeader()))) {
			headerView.setVisibility(View.GONE);
		}else if("".equals(header)){
			headerView.setVisibility(View.GONE);
		}else {
			headerView.setVisibility(View.VISIBLE);
			headerView.setText(header);
		}

		CommonImageView iv = (CommonImageView) holder.getView(R.id.name_view);
		iv.setCircularImage(true);
		iv.setPlaceholderText(user.getName(),user.getMobile());
		iv.loadUserIcon(user);
	}
}
