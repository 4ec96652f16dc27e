/*
 * Serializable holder for one workflow task as thirteen string fields, from business key and
 * parameters through promoter details to state, subject and type, with a plain getter and setter
 * for each. No field is validated or converted: dates stay as strings and nulls pass through
 * unchanged, since nothing here parses or checks a value.
 */
package com.lorsavio.workflow.domain;

import java.io.Serializable;

public class TaskInfo implements Serializable{
	/**
	 * Fixed so that copies serialized before a field change can still be read back while the value
	 * stays the same; changing it makes older serialized copies fail to load.
	 */
	private static final long serialVersionUID = -8689277601461031217L;
	
	private String bizKey;
	private String bizParam;
	private String businessId;
	/**
	 * Both dates are kept as raw strings, with no format enforced here.
	 */
	private String createDate;
	private String endDate;
	private String guid;
	private String promoter;
	private String promoterIcon;
	private String promoterName;
	private String rootProcessInstanceId;
	private String state;
	private String subject;
	private String type;

	public String getBizKey() {
		return bizKey;
	}

	public String getBizParam() {
		return bizParam;
	}

	public String getBusinessId() {
		return businessId;
	}

	public String getCreateDate() {
		return createDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getGuid() {
		return guid;
	}

	public String getPromoter() {
		return promoter;
	}

	public String getPromoterIcon() {
		return promoterIcon;
	}

	public String getPromoterName() {
		return promoterName;
	}

	public String getRootProcessInstanceId() {
		return rootProcessInstanceId;
	}

	public String getState() {
		return state;
	}

	public String getSubject() {
		return subject;
	}

	public String getType() {
		return type;
	}

	public void setBizKey(String bizKey) {
		this.bizKey = bizKey;
	}

	public void setBizParam(String bizParam) {
		this.bizParam = bizParam;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setPromoter(String promoter) {
		this.promoter = promoter;
	}

	public void setPromoterIcon(String promoterIcon) {
		this.promoterIcon = promoterIcon;
	}

	public void setPromoterName(String promoterName) {
		this.promoterName = promoterName;
	}

	public void setRootProcessInstanceId(String rootProcessInstanceId) {
		this.rootProcessInstanceId = rootProcessInstanceId;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setType(String type) {
		this.type = type;
	}


}
