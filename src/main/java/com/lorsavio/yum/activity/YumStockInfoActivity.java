/*
 * Supplies the page title and the two API query ids the shared sale notice screen uses to list all
 * and unread stock notices.
 */
package com.lorsavio.yum.activity;

/***
 * 库存信息
 */
public class YumStockInfoActivity extends AbstractSaleNoticeActivity {

    @Override
    protected String getPageTitle() {
        return "库存信息";
    }

    @Override
    protected String getAllNoticesApi() {
        return "75A2D1ACC3CB4B2A9F62018221B48337";
    }

    @Override
    protected String getUnreadNoticesApi() {
        return "E44D598863DE4AE186DFD9A115A13FD0";
    }
}
