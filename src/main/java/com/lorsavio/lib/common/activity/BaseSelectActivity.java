/*
 * Declares the base activity that selection screens extend, each supplying its own loadData.
 */
package com.lorsavio.lib.common.activity;

import com.lorsavio.lib.tool.BaseActivity;

abstract public class BaseSelectActivity extends BaseActivity {
    abstract public void loadData();
}
