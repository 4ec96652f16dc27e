/*
 * Loader for a page's HTML resources: it checks readiness, loads them and reports through a
 * callback, and is Serializable so it can travel as an Intent extra.
 */
package com.lorsavio.html.interfaces;

import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.click.CompletionCallback;

import java.io.Serializable;

public interface IHtmlResLoadable extends Serializable {

    boolean checkLoadReady(AbstractBasicActivity activity);

    void loadRes(AbstractBasicActivity activity, CompletionCallback completionCallback);
}
