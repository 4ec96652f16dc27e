package com.lorsavio.lib.comment.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One work-moments comment as the forum-service list returns it (fastjson matches the
 * underscored keys such as biz_guid or data_time to these fields). position, attentioned and
 * the replies added locally are kept only on the client.
 */
public class CommentInfo implements Serializable {

    private static final long serialVersionUID = 4718392650184730215L;

    private String guid;
    private String category;
    private String bizGuid;
    private String tenantId;
    private String empGuid;
    private String empName;
    private String content;
    private String images;
    private String address;
    private String type_str;
    private String to_user;
    private String detail;
    private String phone_desc;
    private long data_time;
    /**
     * Guids of the users following this comment, joined by commas.
     */
    private String attention;
    private List<ReplyInfo> replies;

    /**
     * Index of the comment in the list it is shown in.
     */
    private int position;
    private boolean attentioned;

    /**
     * Makes the list entry for a comment just posted from the simple form: the guid is the one
     * the server returned for it, the time is now.
     */
    public static CommentInfo newInstance(ReplyInfo replyInfo) {
        CommentInfo info = new CommentInfo();
        info.setGuid(replyInfo.getCommentGuid());
        info.setCategory(replyInfo.getCategory());
        info.setBizGuid(replyInfo.getBizGuid());
        info.setTenantId(replyInfo.getTenantId());
        info.setEmpGuid(replyInfo.getEmpGuid());
        info.setEmpName(replyInfo.getEmpName());
        info.setContent(replyInfo.getContent());
        info.setPhone_desc(replyInfo.getPhoneDesc());
        info.setAddress("");
        info.setData_time(System.currentTimeMillis());
        return info;
    }

    /**
     * Appends a reply at the end of the reply list.
     */
    public void addReply(ReplyInfo reply) {
        if (replies == null)
            replies = new ArrayList<ReplyInfo>();
        replies.add(reply);
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getBizGuid() {
        return bizGuid;
    }

    public void setBizGuid(String bizGuid) {
        this.bizGuid = bizGuid;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getEmpGuid() {
        return empGuid;
    }

    public void setEmpGuid(String empGuid) {
        this.empGuid = empGuid;
    }

    public String getEmpName() {
        return empName;
    }

    public void setEmpName(String empName) {
        this.empName = empName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getType_str() {
        return type_str;
    }

    public void setType_str(String type_str) {
        this.type_str = type_str;
    }

    public String getTo_user() {
        return to_user;
    }

    public void setTo_user(String to_user) {
        this.to_user = to_user;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getPhone_desc() {
        return phone_desc;
    }

    public void setPhone_desc(String phone_desc) {
        this.phone_desc = phone_desc;
    }

    public long getData_time() {
        return data_time;
    }

    public void setData_time(long data_time) {
        this.data_time = data_time;
    }

    public String getAttention() {
        return attention;
    }

    public void setAttention(String attention) {
        this.attention = attention;
    }

    public List<ReplyInfo> getReplies() {
        return replies;
    }

    public void setReplies(List<ReplyInfo> replies) {
        this.replies = replies;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isAttentioned() {
        return attentioned;
    }

    public void setAttentioned(boolean attentioned) {
        this.attentioned = attentioned;
    }
}
