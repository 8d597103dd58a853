/*
 * Holds the choices made in the clear-logs dialog: which kinds of logs to clear, a time type and
 * an optional chosen date, and turns them into a cut-off date with getPastDate. The boolean and
 * date setters report changes through a PropertyChangeSupport so that bean data binding can
 * observe them. setTimeType reports nothing, so the time type is only ever written directly by
 * callers.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Date;

public class ClearLogsModel {
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	private boolean clearQueryLogs;
	private boolean clearJobLogs;
	private boolean clearFinishedJobLogs;
	private TimeType timeType;
	private Date selectedPastTime;
	
	/**
	 * Needs a time type and throws a NullPointerException on null. A non-negative delta counts
	 * back from now, so a delta of 3,600,000 gives the moment one hour ago; a negative delta
	 * returns the stored chosen date, which is null if none was ever set.
	 */
	public Date getPastDate() {
		long dt = timeType.getDeltaTime();
		if (dt >= 0) {
			 return new Date(new Date().getTime() - dt);
		} else {
			return this.selectedPastTime;
		}
	}
	
	public boolean isClearQueryLogs() {
		return clearQueryLogs;
	}
	
	public void setClearQueryLogs(boolean clearQueryLogs) {
		// PropertyChangeSupport fires nothing when old and new values are equal, so setting the
		// same value again notifies no listener.
		Boolean oldValue = this.clearQueryLogs;
		this.clearQueryLogs = clearQueryLogs;
		firePropertyChange("clearQueryLogs", oldValue, clearQueryLogs); //$NON-NLS-1$
	}
	
	public boolean isClearJobLogs() {
		return clearJobLogs;
	}
	
	public void setClearJobLogs(boolean clearJobLogs) {
		Boolean oldValue = this.clearJobLogs;
		this.clearJobLogs = clearJobLogs;
		firePropertyChange("clearJobLogs", oldValue, clearJobLogs); //$NON-NLS-1$
	}
	
	public boolean isClearFinishedJobLogs() {
		return clearFinishedJobLogs;
	}
	
	public void setClearFinishedJobLogs(boolean clearFinishedJobLogs) {
		Boolean oldValue = this.clearFinishedJobLogs;
		this.clearFinishedJobLogs = clearFinishedJobLogs;
		firePropertyChange("clearFinishedJobLogs", oldValue, clearFinishedJobLogs); //$NON-NLS-1$
	}
	
	public void setTimeType(TimeType tt) {
		this.timeType = tt;
	}

	public void setSelectedPastTime(Date date) {
		Date oldSelectedPastTime = this.selectedPastTime;
		this.selectedPastTime = date;
		firePropertyChange("selectedPastTime", oldSelectedPastTime, date); //$NON-NLS-1$
	}
	
	public TimeType getTimeType() {
		return this.timeType;
	}

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        this.changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        this.changeSupport.removePropertyChangeListener(listener);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        this.changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
}
