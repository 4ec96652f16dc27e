/*
 * A reply's data as the form fills it and passes it on: the two factories build one from the
 * comment or reply being answered, copying its category, business guid and tenant and making its
 * author the target. CommentInfo.newInstance reads the fields back, with commentGuid becoming the
 * new list entry's own guid. Serializable lets the object travel inside an Intent or Bundle.
 */
package com.lorsavio.lib.comment.bean;

import java.io.Serializable;

/**
 * A reply (or, with type 3, a new comment) written in SimpleCommentSubmitActivity. type 1 answers
 * a comment, type 2 answers a reply; target is the person answered.
 */
public class ReplyInfo implements Serializable {

    private static final long serialVersionUID = -2967405183629157442L;

    private int type;
    /**
     * Guid of the comment the reply sits under; for type 2 it is inherited from the answered
     * reply, so a chain of answers stays under one comment.
     */
    private String commentGuid;
    private String targetGuid;
    private String targetName;
    private String empGuid;
    private String empName;
    private String content;
    private String category;
    private String bizGuid;
    private String tenantId;
    /**
     * Neither factory sets this; CommentInfo.newInstance copies it into phone_desc.
     */
    private String phoneDesc;
    /**
     * Index, in the all-comments list, of the comment this reply belongs to.
     */
    private int commentPosition;

    /**
     * A reply by the given user to a comment (type 1).
     */
    public static ReplyInfo newInstance(String empGuid, String empName, CommentInfo comment) {
        ReplyInfo info = new ReplyInfo();
        info.setType(1);
        info.setEmpGuid(empGuid);
        info.setEmpName(empName);
        info.setCommentGuid(comment.getGuid());
        // The comment's author becomes the person answered.
        info.setTargetGuid(comment.getEmpGuid());
        info.setTargetName(comment.getEmpName());
        info.setCategory(comment.getCategory());
        info.setBizGuid(comment.getBizGuid());
        info.setTenantId(comment.getTenantId());
        // Carries the comment's list index, e.g. a comment shown at position 4 gives
        // commentPosition 4.
        info.setCommentPosition(comment.getPosition());
        // content and phoneDesc are still null here; the caller fills them in.
        return info;
    }

    /**
     * A reply by the given user to another reply (type 2), under the same comment.
     */
    public static ReplyInfo newInstance(String empGuid, String empName, ReplyInfo reply) {
        ReplyInfo info = new ReplyInfo();
        info.setType(2);
        info.setEmpGuid(empGuid);
        info.setEmpName(empName);
        // The answered reply's commentGuid, not a guid of the reply itself.
        info.setCommentGuid(reply.getCommentGuid());
        // The target is whoever wrote the answered reply, not the person that reply was aimed at.
        info.setTargetGuid(reply.getEmpGuid());
        info.setTargetName(reply.getEmpName());
        info.setCategory(reply.getCategory());
        info.setBizGuid(reply.getBizGuid());
        info.setTenantId(reply.getTenantId());
        // The index passes down unchanged, so every reply in a chain points at the same list row.
        info.setCommentPosition(reply.getCommentPosition());
        return info;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCommentGuid() {
        return commentGuid;
    }

    public void setCommentGuid(String commentGuid) {
        this.commentGuid = commentGuid;
    }

    public String getTargetGuid() {
        return targetGuid;
    }

    public void setTargetGuid(String targetGuid) {
        this.targetGuid = targetGuid;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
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

    public String getPhoneDesc() {
        return phoneDesc;
    }

    public void setPhoneDesc(String phoneDesc) {
        this.phoneDesc = phoneDesc;
    }

    public int getCommentPosition() {
        return commentPosition;
    }

    public void setCommentPosition(int commentPosition) {
        this.commentPosition = commentPosition;
    }
}
