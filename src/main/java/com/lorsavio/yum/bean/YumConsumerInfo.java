/*
 * A fastjson bean for one customer. It holds four text fields whose accessors are named after the
 * server keys cusid, cusname, cuslevel and address, so keys map through those names and absent
 * keys stay null.
 */
package com.lorsavio.yum.bean;

import java.io.Serializable;

/**
 * One customer of the finance customer list ("pssing-biz/v1/get-cus-list"), read with fastjson.
 * Field names follow the server's keys.
 */
public class YumConsumerInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps a serialized customer readable across compatible changes to
     * the class.
     */
    private static final long serialVersionUID = 1L;

    private String cusid;
    private String cusname;
    private String cuslevel;
    private String address;

    public String getCusid() {
        return cusid;
    }

    public void setCusid(String cusid) {
        this.cusid = cusid;
    }

    public String getCusname() {
        return cusname;
    }

    public void setCusname(String cusname) {
        this.cusname = cusname;
    }

    public String getCuslevel() {
        return cuslevel;
    }

    public void setCuslevel(String cuslevel) {
        this.cuslevel = cuslevel;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
