package com.lorsavio.workflow.domain;

import java.io.Serializable;

/**
 * One step of a workflow process as workflow-service2/wf/process_detail returns it: the task,
 * who handled it, the remark, and the dates (millisecond text) and state. Kept as strings like
 * TaskInfo.
 */
public class TaskStepInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String taskId;
	private String assigneeName;
	private String opinion;
	private String createDate;
	private String endDate;
	private String state;

	public String getTaskId() {
		return taskId;
	}

	public String getAssigneeName() {
		return assigneeName;
	}

	public String getOpinion() {
		return opinion;
	}

	public String getCreateDate() {
		return createDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getState() {
		return state;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setAssigneeName(String assigneeName) {
		this.assigneeName = assigneeName;
	}

	public void setOpinion(String opinion) {
		this.opinion = opinion;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setState(String state) {
		this.state = state;
	}
}
