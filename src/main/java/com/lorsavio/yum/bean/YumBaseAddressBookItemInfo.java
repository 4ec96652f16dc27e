package com.lorsavio.yum.bean;

/**
 * A row of the Yum address book lists: a department or level node (YumAddressBookItemInfo) or an
 * employee (YumEmpInfo). Lists keep both kinds together and tell them apart with isEmpInfo.
 */
public abstract class YumBaseAddressBookItemInfo {

    /**
     * True when the row matches the search key typed into the list.
     */
    public abstract boolean filter(String key);

    /**
     * True for an employee row; department and level rows keep false.
     */
    public boolean isEmpInfo() {
        return false;
    }
}
