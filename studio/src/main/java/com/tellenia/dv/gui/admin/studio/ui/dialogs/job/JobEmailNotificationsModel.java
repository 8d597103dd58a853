/*
 * Holds the email notification settings as a JavaBean whose setters, apart from the job ids,
 * announce changes through PropertyChangeSupport, which is what lets the dialog's bean bindings
 * observe it. isValid both checks and normalizes the state: when notifications are enabled it
 * turns blank strings into null before requiring a status and a recipient.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class JobEmailNotificationsModel {
	/**
	 * Listeners registered here receive every change fired by the setters.
	 */
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(
			this);

	private String jobIds;
	private String jobStatuses;
	private String recipients;
	private String subjectTemplate;
	private String messageTemplate;

	private boolean enabled = false;

	public String getJobIds() {
		return jobIds;
	}

	/**
	 * Fires no change event, unlike the other setters, so a binding to job ids would not see
	 * updates.
	 */
	public void setJobIds(String jobIds) {
		this.jobIds = jobIds;
	}

	public String getJobStatuses() {
		return jobStatuses;
	}

	public void setJobStatuses(String jobStatuses) {
		String jobStatuses1 = this.jobStatuses;
		this.jobStatuses = jobStatuses;
		firePropertyChange("jobStatuses", jobStatuses1, jobStatuses);
	}

	public String getRecipients() {
		return recipients;
	}

	public void setRecipients(String recipients) {
		String recipients1 = this.recipients;
		this.recipients = recipients;
		firePropertyChange("recipients", recipients1, recipients);
	}

	public String getSubjectTemplate() {
		return subjectTemplate;
	}

	public void setSubjectTemplate(String subjectTemplate) {
		String subjectTemplate1 = this.subjectTemplate;
		this.subjectTemplate = subjectTemplate;
		firePropertyChange("subjectTemplate", subjectTemplate1, subjectTemplate);
	}

	public String getMessageTemplate() {
		return messageTemplate;
	}

	public void setMessageTemplate(String messageTemplate) {
		String messageTemplate1 = this.messageTemplate;
		this.messageTemplate = messageTemplate;
		firePropertyChange("messageTemplate", messageTemplate1, messageTemplate);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		// Boxes the old value so it can be passed as an Object; PropertyChangeSupport skips the
		// event when old and new are equal and non-null.
		Boolean b = this.enabled;
		this.enabled = enabled;
		firePropertyChange("enabled", b, enabled);
	}

	public PropertyChangeSupport getChangeSupport() {
		return changeSupport;
	}

	/**
	 * When disabled, it always returns true and leaves the fields as they are. When enabled, each
	 * whitespace-only string is set to null through its setter, which fires a change event. It
	 * then fails if statuses or recipients are null; for example, recipients of "  " become null
	 * and the result is false. Blank templates are nulled but never cause a failure.
	 */
	public boolean isValid() {
		if (isEnabled()) {
			if (this.getJobStatuses() instanceof String
					&& this.getJobStatuses().trim().length() == 0) {
				this.setJobStatuses(null);
			}
			if (this.getMessageTemplate() instanceof String
					&& this.getMessageTemplate().trim().length() == 0) {
				this.setMessageTemplate(null);
			}
			if (this.getSubjectTemplate() instanceof String
					&& this.getSubjectTemplate().trim().length() == 0) {
				this.setSubjectTemplate(null);
			}
			if (this.getRecipients() instanceof String
					&& this.getRecipients().trim().length() == 0) {
				this.setRecipients(null);
			}
			if (!(getJobStatuses() instanceof String)
					|| !(getRecipients() instanceof String)) {
				return false;
			}
		}
		return true;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	protected void firePropertyChange(String propertyName, Object oldValue,
			Object newValue) {
		changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

}
