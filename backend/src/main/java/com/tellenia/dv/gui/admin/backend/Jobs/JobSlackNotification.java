/*
 * Mutable data holder for one Slack notification rule: its id, the job it belongs to, which job
 * statuses trigger it, the webhook URLs to post to, the message text and whether it is
 * preformatted, excluded jobs, and the global and enabled flags. It does no validation or parsing;
 * the status, URL and exclusion fields are each held as one string, and their format is left to
 * the code that reads them.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

public class JobSlackNotification {

	private Long id;
	private Long jobId;
	private String jobStatuses;
	private String webHookURLs;
	private String message;
	private boolean isFormattedSlackMessage;
	private String excludedJobs;
	private boolean globalNotification;
	private boolean enabled;

	/**
	 * Leaves every object field null and both boolean flags false until the setters fill them in.
	 */
	public JobSlackNotification() {
	}

	public JobSlackNotification(Long id, Long jobId, String jobStatuses, String webHookURLs, String message,
			boolean isFormattedSlackMessage, String excludedJobs, boolean globalNotification, boolean enabled) {
		super();
		this.id = id;
		this.jobId = jobId;
		this.jobStatuses = jobStatuses;
		this.webHookURLs = webHookURLs;
		this.message = message;
		this.isFormattedSlackMessage = isFormattedSlackMessage;
		this.excludedJobs = excludedJobs;
		this.globalNotification = globalNotification;
		this.enabled = enabled;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public String getJobStatuses() {
		return jobStatuses;
	}

	public void setJobStatuses(String jobStatuses) {
		this.jobStatuses = jobStatuses;
	}

	public String getWebHookURLs() {
		return webHookURLs;
	}

	public void setWebHookURLs(String webHookURLs) {
		this.webHookURLs = webHookURLs;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isFormattedSlackMessage() {
		return isFormattedSlackMessage;
	}

	/**
	 * The setter name drops the "is" prefix, so the JavaBeans property name is
	 * formattedSlackMessage.
	 */
	public void setFormattedSlackMessage(boolean isFormattedSlackMessage) {
		this.isFormattedSlackMessage = isFormattedSlackMessage;
	}

	public String getExcludedJobs() {
		return excludedJobs;
	}

	public void setExcludedJobs(String excludedJobs) {
		this.excludedJobs = excludedJobs;
	}

	public boolean isGlobalNotification() {
		return globalNotification;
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
