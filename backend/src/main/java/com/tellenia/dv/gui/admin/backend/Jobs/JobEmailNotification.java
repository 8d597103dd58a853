package com.tellenia.dv.gui.admin.backend.Jobs;

/**
 * Settings for one email notification, either tied to a single job or global: status filter,
 * recipients and the subject and message templates, each held as one string.
 */
public class JobEmailNotification {

	/**
	 * Stays 0 when the server returned no row, because getJobEmailNotification returns the object
	 * anyway.
	 */
	private long id;
	private long jobId;
	/**
	 * Held as the single string the server sent, not split into a list.
	 */
	private String jobStatuses;
	private String recipients;
	private String subjectTemplate;
	private String messageTemplate;
	private boolean globalNotification;
	private boolean enabled;

	public void setId(long id) {
		this.id = id;
	}

	public void setJobId(long jobId) {
		this.jobId = jobId;
	}

	public String getJobStatuses() {
		return jobStatuses;
	}

	public void setJobStatuses(String jobStatuses) {
		this.jobStatuses = jobStatuses;
	}

	public String getRecipients() {
		return recipients;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public String getSubjectTemplate() {
		return subjectTemplate;
	}

	public void setSubjectTemplate(String subjectTemplate) {
		this.subjectTemplate = subjectTemplate;
	}

	public String getMessageTemplate() {
		return messageTemplate;
	}

	public void setMessageTemplate(String messageTemplate) {
		this.messageTemplate = messageTemplate;
	}

	public void setGlobalNotification(boolean globalNotification) {
		this.globalNotification = globalNotification;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
