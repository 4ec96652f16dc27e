/*
 * Fills in the page title and the identifiers returned for all and unread notices, on top of
 * AbstractSaleNoticeActivity.
 */
package com.lorsavio.yum.activity;

/**
 * 销售份额
 */

public class YumSaleQuotaActivity extends AbstractSaleNoticeActivity
{
    @Override
    protected String getPageTitle() {
        return "销售份额";
    }

    @Override
    protected String getAllNoticesApi() {
        return "AE3CB2D8B0124C4AB82331B4A470CC1B";
    }

    @Override
    protected String getUnreadNoticesApi() {
        return "B2CDECAC88CF4DC783C20021F38487A5";
    }
}
