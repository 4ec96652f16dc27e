package com.lorsavio.lib.net.bean;

import java.io.Serializable;

/**
 * Page requested by a query: 1-based page number and rows per page. Sent inside QueryInfo.
 */
public class Pager implements Serializable {
    private static final long serialVersionUID = 1L;

    private int pageNumber = 1;
    private int pageSize = 20;

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
