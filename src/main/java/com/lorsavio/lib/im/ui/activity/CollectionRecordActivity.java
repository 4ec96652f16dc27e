/*
 * A record screen whose four tabs each use a CollectionRecordFragment set to the "query-favorites"
 * query type.
 */
package com.lorsavio.lib.im.ui.activity;

import com.lorsavio.lib.im.ui.fragment.AbstractRecordFragment;
import com.lorsavio.lib.im.ui.fragment.CollectionRecordFragment;

public class CollectionRecordActivity extends AbstractRecordActivity {

	@Override
	protected AbstractRecordFragment createFragment() {
		AbstractRecordFragment fragment=new CollectionRecordFragment();
		fragment.setQueryType("query-favorites");
		return fragment;
	}

}
