/*
 * Holds the clear-history choices as a JavaBean: one flag per history category, an Everything
 * flag, a TimeType and an optional picked date. Every setter fires a property change through a
 * shared PropertyChangeSupport, which lets the dialog's data bindings follow the category flags.
 * isValid checks that something is selected, and getPastDate turns the time choice into a cutoff
 * date.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Date;

public class ClearHistoryModel {

    /**
     * Backs the add, remove and fire methods, and every setter reports through it.
     */
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * Set by the dialog's Everything listener rather than through a binding; on its own it makes
     * isValid true.
     */
    private boolean everything;

    /**
     * Each field name matches a ClearHistoryType property name, which the dialog's bindings use to
     * find the getter and setter.
     */
    private boolean cliTemplate;
    private boolean connection;
    private boolean dataSource;
    private boolean opt;
    private boolean permission;
    private boolean procDefinition;
    private boolean role;
    private boolean schedule;
    private boolean scheduleJob;
    private boolean user;
    private boolean userRole;
    private boolean viewDefinition;
    private boolean virtualSchema;

    /**
     * Null until a time option is chosen; getPastDate needs it to be set.
     */
    private TimeType timeType;
    /**
     * Used as the cutoff only when the time type's delta is negative.
     */
    private Date selectedPastTime;

    /**
     * A non-negative delta in milliseconds counts back from now; for example, a delta of 3600000
     * at 12:00 gives 11:00. A negative delta returns the picked date instead, which may be null.
     * Calling this with no time type set throws NullPointerException.
     */
    public Date getPastDate() {
        long dt = timeType.getDeltaTime();
        return (dt >= 0) ? new Date(new Date().getTime() - dt) : selectedPastTime;
    }
    
    public boolean getEverything() {
        return everything;
    }

    public void setEverything(boolean everything) {
        // Boxed so the old value can be passed as an Object; PropertyChangeSupport sends no event
        // when the old and new values are equal.
        final Boolean oldValue = this.everything;
        this.everything = everything;
        firePropertyChange ("everything", oldValue, everything); //$NON-NLS-1$
    }

    public boolean getCliTemplate() {
        return cliTemplate;
    }

    public void setCliTemplate(boolean cliTemplate) {
        final Boolean oldValue = this.cliTemplate;
        this.cliTemplate = cliTemplate;
        firePropertyChange ("cliTemplate", oldValue, cliTemplate); //$NON-NLS-1$
    }

    public boolean getConnection() {
        return connection;
    }

    public void setConnection(boolean connection) {
        final Boolean oldValue = this.connection;
        this.connection = connection;
        firePropertyChange ("connection", oldValue, connection); //$NON-NLS-1$
    }

    public boolean getDataSource() {
        return dataSource;
    }

    public void setDataSource(boolean dataSource) {
        final Boolean oldValue = this.dataSource;
        this.dataSource = dataSource;
        firePropertyChange ("dataSource", oldValue, dataSource); //$NON-NLS-1$
    }

    public boolean getOpt() {
        return opt;
    }

    public void setOpt(boolean opt) {
        final Boolean oldValue = this.opt;
        this.opt = opt;
        firePropertyChange ("opt", oldValue, opt); //$NON-NLS-1$
    }

    public boolean getPermission() {
        return permission;
    }

    public void setPermission(boolean permission) {
        final Boolean oldValue = this.permission;
        this.permission = permission;
        firePropertyChange ("permission", oldValue, permission); //$NON-NLS-1$
    }

    public boolean getProcDefinition() {
        return procDefinition;
    }

    public void setProcDefinition(boolean procDefinition) {
        final Boolean oldValue = this.procDefinition;
        this.procDefinition = procDefinition;
        firePropertyChange ("procDefinition", oldValue, procDefinition); //$NON-NLS-1$
    }

    public boolean getRole() {
        return role;
    }

    public void setRole(boolean role) {
        final Boolean oldValue = this.role;
        this.role = role;
        firePropertyChange ("role", oldValue, role); //$NON-NLS-1$
    }

    public boolean getSchedule() {
        return schedule;
    }

    public void setSchedule(boolean schedule) {
        final Boolean oldValue = this.schedule;
        this.schedule = schedule;
        firePropertyChange ("schedule", oldValue, schedule); //$NON-NLS-1$
    }

    public boolean getScheduleJob() {
        return scheduleJob;
    }

    public void setScheduleJob(boolean scheduleJob) {
        final Boolean oldValue = this.scheduleJob;
        this.scheduleJob = scheduleJob;
        firePropertyChange ("scheduleJob", oldValue, scheduleJob); //$NON-NLS-1$
    }

    public boolean getUser() {
        return user;
    }

    public void setUser(boolean user) {
        final Boolean oldValue = this.user;
        this.user = user;
        firePropertyChange ("user", oldValue, user); //$NON-NLS-1$
    }

    public boolean getUserRole() {
        return userRole;
    }

    public void setUserRole(boolean userRole) {
        final Boolean oldValue = this.userRole;
        this.userRole = userRole;
        firePropertyChange ("userRole", oldValue, userRole); //$NON-NLS-1$
    }

    public boolean getViewDefinition() {
        return viewDefinition;
    }

    public void setViewDefinition(boolean viewDefinition) {
        final Boolean oldValue = this.viewDefinition;
        this.viewDefinition = viewDefinition;
        firePropertyChange ("viewDefinition", oldValue, viewDefinition); //$NON-NLS-1$
    }

    public boolean getVirtualSchema() {
        return virtualSchema;
    }

    public void setVirtualSchema(boolean virtualSchema) {
        final Boolean oldValue = this.virtualSchema;
        this.virtualSchema = virtualSchema;
        firePropertyChange ("virtualSchema", oldValue, virtualSchema); //$NON-NLS-1$
    }
    
    /**
     * Null is allowed, and it is how the dialog clears the time choice.
     */
    public void setTimeType(TimeType timeType) {
        final TimeType oldTimeType = this.timeType;
        this.timeType = timeType;
        firePropertyChange ("timeType", oldTimeType, timeType); //$NON-NLS-1$
    }

    public TimeType getTimeType() {
        return this.timeType;
    }

    public Date getSelectedPastTime() {
        return selectedPastTime;
    }

    /**
     * Stored as given; the dialog builds a new Date on every pick.
     */
    public void setSelectedPastTime(Date selectedPastTime) {
        final Date oldSelectedPastTime = this.selectedPastTime;
        this.selectedPastTime = selectedPastTime;
        firePropertyChange ("selectedPastTime", oldSelectedPastTime, selectedPastTime); //$NON-NLS-1$
    }

    /**
     * True when any one of the fourteen flags is set, Everything included; for example, setting
     * only user gives true, and all flags false gives false.
     */
    public boolean isValid() {
        if (
                !getEverything() &&

                !getCliTemplate() &&
                !getConnection() &&
                !getDataSource() &&
                !getOpt() &&
                !getPermission() &&
                !getProcDefinition() &&
                !getRole() &&
                !getSchedule() &&
                !getScheduleJob() &&
                !getUser() &&
                !getUserRole() &&
                !getViewDefinition() &&
                !getVirtualSchema()
                ) {
            return false;
        }
        return true;
    }

    /**
     * JFace BeanProperties finds these methods by reflection to observe the bean; without them the
     * checkbox bindings would not hear model changes.
     */
    public void addPropertyChangeListener (final PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener (listener);
    }
    public void removePropertyChangeListener (final PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener (listener);
    }
    /**
     * Protected hook that every setter goes through, passing the old and new values on unchanged.
     */
    protected void firePropertyChange (final String propertyName, final Object oldValue, final Object newValue) {
        changeSupport.firePropertyChange (propertyName, oldValue, newValue);
    }
}
