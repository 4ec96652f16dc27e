/*
 * Keeps the six values a visit-step screen needs: setParams and two setters write them, and the
 * IVisitItemSubmitable getters return them unchanged. Nothing is validated, so any value left
 * unset reads as null, or false for showWebView.
 */
package com.lorsavio.lib.common.visitstep;

/**
 * Plain holder of a visit step's submission context. Step actions fill it with setParams and the
 * description settings before starting the step's screen.
 */
public class CommonVisitItemSubmitable implements IVisitItemSubmitable {
    /**
     * A fixed serialVersionUID, so Java serialization matches the class by this number instead of
     * one computed from its members.
     */
    private static final long serialVersionUID = 3870245619083125513L;

    private String storeGuid;
    private String visitGuid;
    private String stepItemGuid;
    private String storeName;
    private boolean showWebView;
    private String webViewScript;

    public CommonVisitItemSubmitable() {
    }

    /**
     * Overwrites all four identifiers together; the web-view settings are left as they were.
     */
    public void setParams(String storeGuid, String visitGuid, String stepItemGuid, String storeName) {
        this.storeGuid = storeGuid;
        this.visitGuid = visitGuid;
        this.stepItemGuid = stepItemGuid;
        this.storeName = storeName;
    }

    public void setShowWebView(boolean showWebView) {
        this.showWebView = showWebView;
    }

    public void setWebViewScript(String webViewScript) {
        this.webViewScript = webViewScript;
    }

    @Override
    public String getStoreGuid() {
        return storeGuid;
    }

    @Override
    public String getVisitGuid() {
        return visitGuid;
    }

    @Override
    public String getStepItemGuid() {
        return stepItemGuid;
    }

    @Override
    public String getStoreName() {
        return storeName;
    }

    @Override
    public boolean isShowWebView() {
        return showWebView;
    }

    @Override
    public String getWebViewScript() {
        return webViewScript;
    }
}
