/*
 * Lets a class be created by name and then set up against a BaseActivity.
 */
package com.lorsavio.lib.main.initable;

import com.lorsavio.lib.tool.BaseActivity;

public interface Initable {
    void init(BaseActivity activity);
}
