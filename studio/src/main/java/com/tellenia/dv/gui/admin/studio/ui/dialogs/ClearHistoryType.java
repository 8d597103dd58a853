package com.tellenia.dv.gui.admin.studio.ui.dialogs;

import org.eclipse.swt.widgets.Button;

/**
 * One constant per history table; the third value must name a boolean property of
 * ClearHistoryModel because the dialog binds checkboxes to it by that name.
 */
public enum ClearHistoryType {
    //table name - display name - property in the model(so we can bind the buttons)
    CLI_TEMPLATE("CliTemplateHistory", "Connector templates History", "cliTemplate"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    CONNECTION("ConnectionHistory", "Connections History", "connection"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    DATASOURCE("DataSourceHistory", "DataSource History", "dataSource"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    OPT("OptHistory", "Optimization History", "opt"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    PERMISSION("PermissionHistory", "Permission History", "permission"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    PROCDEFINITION("ProcDefinitionHistory", "Procedure Definitions History", "procDefinition"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    ROLE("RoleHistory", "Roles History", "role"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    SCHEDULE("ScheduleHistory", "Schedules History", "schedule"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    SCHEDULE_JOB("ScheduleJobHistory", "Job Schedules History", "scheduleJob"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    USER("UserHistory", "Users History", "user"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    USER_ROLE("UserRoleHistory", "User Roles History", "userRole"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    VIEW_DEFINITION("ViewDefinitionHistory", "View Definitions History", "viewDefinition"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    VIRTUAL_SCHEMA("VirtualSchemaHistory", "Virtual Schemas History", "virtualSchema"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    private String tableName;
    private String displayName;
    private String propertyName;

    /**
     * Enum constants are singletons, so this button is shared across all dialog instances and is
     * replaced each time a dialog builds its checkboxes.
     */
    private Button btn;

    private ClearHistoryType(String tableName, String displayName, String propertyName) {
        setTableName(tableName);
        setDisplayName(displayName);
        setPropertyName(propertyName);
    }

    public String getTableName() {
        return tableName;
    }
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
    public String getDisplayName() {
        return displayName;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public String getPropertyName() {
        return propertyName;
    }
    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }
    public Button getBtn() {
        return btn;
    }
    public void setBtn(Button btn) {
        this.btn = btn;
    }
}
