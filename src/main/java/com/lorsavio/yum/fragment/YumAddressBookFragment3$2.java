package com.lorsavio.yum.fragment;

import com.lorsavio.lib.component.view.SearchLayoutView;

class YumAddressBookFragment3$2 implements SearchLayoutView.OnSearchListener {
    final YumAddressBookFragment3 this$0;

    YumAddressBookFragment3$2(YumAddressBookFragment3 fragment) {
        this.this$0 = fragment;
    }

    @Override
    public void onSearch(String key) {
        // When initial members exist, search filters the in-memory list instead of querying the
        // database.
        if (this.this$0.hasSelectedUsers()) {
            this.this$0.filterItems(key);
        } else if (this.this$0.searchLayout.isContentEmpty()) {
            this.this$0.loadAddressBook();
        } else {
            // Searches with the box's current content rather than the key argument.
            this.this$0.searchEmployees(this.this$0.searchLayout.getContent());
        }
    }
}
