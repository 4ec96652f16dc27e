package com.lorsavio.lib.common.visitstep;

import java.io.Serializable;

/**
 * What a visit-step screen is handed (as a Serializable extra): the store, visit and step item the
 * submission belongs to, and whether a description web view is shown above the content.
 */
public interface IVisitItemSubmitable extends Serializable {
    String getStoreGuid();

    String getVisitGuid();

    String getStepItemGuid();

    String getStoreName();

    boolean isShowWebView();

    /**
     * The step's description as HTML, shown when isShowWebView is true; null when the step has
     * none.
     */
    String getWebViewScript();
}
