/*
 * Shows a selected job in two tabs. One is a properties view. The other is a read-only SQL view
 * that holds a script of SYSADMIN create-job procedure calls built from the job's settings.
 * Callers push a selection in through setDefinition, which picks a builder by the job's Java class
 * or its type string, writes the generated script into the editor widget and turns the toolbar on
 * or off. The toolbar buttons then act on whatever text that widget holds: they format it in
 * place, copy it, or pass it to an open-SQL-editor command through the injected menu manager.
 * refreshUi forwards only to the properties view.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.IPropertiesBean;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.OptimizationJob;
import com.tellenia.dv.gui.admin.backend.Jobs.SqlJob;
import com.tellenia.dv.gui.admin.backend.Jobs.StatisticJob;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.studio.handlers.jobs.JobUtil;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;
import com.tellenia.dv.gui.admin.studio.ui.viewers.DomainViewer;
import com.tellenia.dv.gui.admin.studio.ui.viewers.JobTreeViewer;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class JobDetailsViewer extends Composite {

    private TabFolder tabFolder;
    private PropertiesView propertiesView;
    private SQLEditor sqlSourceViewer;
    private StyledText definitionWidget;
    private SelectionAwareMenuManager menuManager;
    private Button copyButton;
    private Button formatButton;
    private Button editButton;

    /**
     * Last enable state pushed to the toolbar buttons; setDefinition sets it to true for any job
     * one of the builders handles, false otherwise.
     */
    private boolean toolbarEnabled;
    /**
     * Type string of the job last shown, or null after a selection that is not a Job.
     */
    private String jobType;

    /**
     * jobTreeViewer must also be a DomainViewer, because createPropertiesTab casts it; context
     * supplies what the injected menu manager needs.
     */
    public JobDetailsViewer(Composite parent, JobTreeViewer jobTreeViewer, IEclipseContext context) {
        super(parent, SWT.NONE);
        this.setLayout(new FillLayout());
        // ContextInjectionFactory creates the menu manager and injects it from the given context;
        // the edit button later sends its command through it.
        this.menuManager = ContextInjectionFactory.make(JobsMonitoringMenuManager.class, context);

        tabFolder = new TabFolder(this, SWT.NONE);
        UiTools.adjustPartBackground(parent, this);

        // Tabs appear in creation order, so Columns comes first and Definition second.
        createPropertiesTab(jobTreeViewer);
        createDefinitionTab();
    }

    private void createPropertiesTab(JobTreeViewer jobTreeViewer) {
        TabItem columnTab = new TabItem(tabFolder, SWT.NONE);
        columnTab.setText("Columns");

        propertiesView = new PropertiesView(tabFolder, SWT.NONE);
        propertiesView.setJobDetailsViewer(this);
        // Throws ClassCastException if the tree viewer passed to the constructor is not a
        // DomainViewer.
        propertiesView.setParentView((DomainViewer)jobTreeViewer);
        columnTab.setControl(propertiesView);
        propertiesView.setLayoutData(new GridData(GridData.FILL_BOTH));
    }

    private void createDefinitionTab() {
        final TabItem definitionTab = new TabItem(tabFolder, SWT.NONE);
        definitionTab.setText("Definition");

        final Composite definitionPanel = new Composite(tabFolder, SWT.NONE);
        // Two columns: the button strip is created first and takes the first cell, and the editor
        // panel takes the second, so createToolbar has to run before the editor panel is added.
        definitionPanel.setLayout(UiTools.createZeroMarginGridLayout(2));

        createToolbar(definitionPanel);

        Composite editorPanel = new Composite(definitionPanel, SWT.NONE);
        GridData layoutData = new GridData(GridData.FILL_BOTH);
        editorPanel.setLayoutData(layoutData);
        editorPanel.setLayout(new FillLayout());

        sqlSourceViewer = SQLEditor.getFullEditor(editorPanel, SWT.BORDER, true);
        definitionWidget = sqlSourceViewer.getTextWidget();
        UiTools.enableCtrlAfor(definitionWidget);

        // The text shown is generated, never typed, so the editor stays read-only with error
        // marking off; only formatText lifts the read-only flag, and only for the length of the
        // format.
        sqlSourceViewer.setEditable(false);
        sqlSourceViewer.setEnableErrorMarking(false);

        definitionTab.setControl(definitionPanel);
    }

    private void createToolbar(Composite definitionPanel) {

        Composite panel = new Composite(definitionPanel, SWT.NONE);
        GridData layoutData = new GridData();
        layoutData.verticalAlignment = SWT.TOP;
        panel.setLayoutData(layoutData);
        // A single column makes the buttons stack vertically, and the small right and top margins
        // keep them off the editor border.
        GridLayout layout = UiTools.createZeroMarginGridLayout(1);
        layout.marginRight = 2;
        layout.marginTop = 2;
        panel.setLayout(layout);

        formatButton = new Button(panel, SWT.NONE);
        formatButton.setImage(UiTools.getPNGImage("format"));
        formatButton.setToolTipText("Format definition");
        formatButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                formatText();
            };
        });
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.TOP;
        formatButton.setLayoutData(layoutData);

        copyButton = new Button(panel, SWT.NONE);
        copyButton.setImage(UiTools.getPNGImage("copy"));
        copyButton.setToolTipText("Copy definition to clipboard");
        copyButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                UiTools.copyToClipBoard(definitionWidget.getText());
            };
        });
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.TOP;
        copyButton.setLayoutData(layoutData);

        editButton = new Button(panel, SWT.NONE);
        editButton.setImage(UiTools.getPNGImage("edit"));
        editButton.setToolTipText("Open definition in SQL editor");
        // Only the edit button starts disabled; format and copy stay enabled until the first
        // setDefinition call sets all three together.
        editButton.setEnabled(false);
        editButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Every parameter value is a string: the current editor text goes in as the query,
                // and the two flags are passed as "true" through String.valueOf.
                Map<String, Object> sqlParams = new HashMap<String, Object>();
                sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.query", definitionWidget.getText());
                sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.showquery", String.valueOf(true));
                sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.ignorestatementseparator", String.valueOf(true));
                sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.customname", "IGNORE_CUSTOM_NAME");
                menuManager.callCommand("com.tellenia.dv.gui.admin.studio.openSQLEditor", sqlParams);
            };
        });
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.TOP;
        editButton.setLayoutData(layoutData);
    }

    private void formatText() {
        try {
            // The finally block restores read-only mode and redraw even if formatting throws, so
            // the view never stays editable or frozen after a failed format.
            sqlSourceViewer.getControl().setRedraw(false);
            sqlSourceViewer.setEditable(true);
            sqlSourceViewer.formatText();

            definitionWidget.setText(definitionWidget.getText());
        } finally {
            sqlSourceViewer.setEditable(false);
            sqlSourceViewer.getControl().setRedraw(true);
        }
    }

    /**
     * Callers pass the currently selected bean; a null bean fails the instanceof test just like
     * any non-Job bean, which clears the editor, forgets the type and disables all three buttons.
     */
    public void setDefinition(IPropertiesBean currentElement) {
        if(!(currentElement instanceof Job)) {
            definitionWidget.setText("");
            toolbarEnabled = false;
            jobType = null;
            enableToolControls(toolbarEnabled);
            return;
        }
        Job job = (Job)currentElement;

        jobType = job.getType();
        toolbarEnabled = true;

        // Order of checks matters: a SqlJob is shown as SQL whatever its type string, and the
        // backup and copy-over type checks run before the StatisticJob and OptimizationJob class
        // checks, so a job whose type string says backup or copy-over gets that script regardless
        // of its class. Any other job is shown empty with the toolbar off.
        if(job instanceof SqlJob) {
            definitionWidget.setText(buildSqlJobDefinition((SqlJob)job));
        } else if(isBackup(jobType)) {
            definitionWidget.setText(buildBackupJobDefinition(job));
        } else if(isCopyOverSQL(jobType) || isCopyOverSourceTable(jobType)) {
            definitionWidget.setText(buildCopyOverJobDefinition(job));
        } else if(job instanceof StatisticJob) {
            definitionWidget.setText(buildGatherStatisticsJobDefinition((StatisticJob)job));
        } else if(job instanceof OptimizationJob) {
            definitionWidget.setText(buildOptimizationJobDefinition((OptimizationJob)job));
        } else {
            definitionWidget.setText("");
            toolbarEnabled = false;
        }

        enableToolControls(toolbarEnabled);
    }

    private void enableToolControls(boolean enabled) {
        editButton.setEnabled(enabled);
        copyButton.setEnabled(enabled);
        formatButton.setEnabled(enabled);
    }

    /**
     * Case-insensitive, so "BACKUP" also matches; a null type gives false and the job falls
     * through to the later checks.
     */
    private boolean isBackup(String jobType) {
        return "backup".equalsIgnoreCase(jobType);
    }

    private boolean isCopyOverSourceTable(String jobType) {
        return "copyOverSourceTable".equalsIgnoreCase(jobType);
    }

    private boolean isCopyOverSQL(String jobType) {
        return "copyOverSQL".equalsIgnoreCase(jobType);
    }

    /**
     * The script first has each newline followed by four tabs collapsed to a bare newline, then
     * every newline expanded to a newline plus four tabs, so existing indentation is not doubled:
     * "a\n\t\t\t\tb\nc" becomes "a\nb\nc" and then "a\n\t\t\t\tb\n\t\t\t\tc". The description
     * argument is read from the "description" key of the backup-description parser, not from the
     * raw job description.
     */
    private String buildSqlJobDefinition(SqlJob job) {
        Map<String, String> params = JobUtil.parseBackupJobDescription(job.getDescription());
        StringBuilder sb = new StringBuilder();
        // The variable name carries the job id as a suffix, so id 42 declares jobId42, and the
        // assignment that follows reuses that name; every builder here follows the same pattern.
        sb.append(String.format("BEGIN\nDECLARE BIGINTEGER jobId%d;\n", job.getId()));
        // the script is re-indented so that it lines up inside the generated call
        sb.append(String.format("jobId%d = EXEC SYSADMIN.createSQLJob(\n\t\"script\" => %s,\n\t\"description\" => %s,\n\t\"parallelRunsAllowed\" => %d,\n\t\"retryCounter\" => %d,\n\t\"retryDelay\" => %d,\n\t\"runTimeout\" => %d,\n\t\"jobName\" => %s,\n\t\"uuid\" => %s) OPTION $NOFAIL;",
                job.getId(), JDBCUtils.toSqlString(job.getSql().replace("\n\t\t\t\t", "\n").replace("\n", "\n\t\t\t\t")), JDBCUtils.toSqlString(params.get("description")),
                job.getParallelRunsAllowed(), job.getRetryCounter(), job.getRetryDelay(), job.getRunTimeOut(),
                JDBCUtils.toSqlString(job.getJobName()), JDBCUtils.toSqlString(job.getUuid().toString())
            ));
        // Each builder closes its block with END followed by ";;". Strings go through
        // JDBCUtils.toSqlString and numbers through %d, and getUuid() must not return null.
        sb.append("\nEND").append(";;");

        return sb.toString();
    }

    private String buildBackupJobDefinition(Job job) {
        // Returns an empty string for any type other than backup, matched case-insensitively.
        if(!isBackup(job.getType())) {
            return "";
        }

        // Backup settings come from the parsed description, not from Job getters. A missing or
        // non-"true" exportMattables value makes Boolean.valueOf give false, and
        // additionalProperties is formatted by JobUtil rather than quoted with toSqlString.
        Map<String, String> params = JobUtil.parseBackupJobDescription(job.getDescription());
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("BEGIN\nDECLARE BIGINTEGER jobId%d;\n", job.getId()));
        sb.append(String.format("jobId%d = EXEC SYSADMIN.createBackupJob(\n\t\"description\" => %s,\n\t\"parallelRunsAllowed\" => %d,\n\t\"retryCounter\" => %d,\n\t\"retryDelay\" => %d,\n\t\"runTimeout\" => %d,\n\t\"jobName\" => %s,\n\t\"uuid\" => %s,\n\t\"jarFileLocation\" => %s,\n\t\"exportMattables\" => %b,\n\t\"backupFolder\" => %s,\n\t\"fileNamePattern\" => %s,\n\t\"additionalProperties\" => %s) OPTION $NOFAIL;",
                job.getId(), JDBCUtils.toSqlString(params.get("description")), job.getParallelRunsAllowed(), job.getRetryCounter(),
                job.getRetryDelay(), job.getRunTimeOut(), JDBCUtils.toSqlString(job.getJobName()), JDBCUtils.toSqlString(job.getUuid().toString()),
                JDBCUtils.toSqlString(params.get("jarFileLocation")), Boolean.valueOf(params.get("exportMattables")), JDBCUtils.toSqlString(params.get("backupFolder")),
                JDBCUtils.toSqlString(params.get("fileNamePattern")), JobUtil.formatAdditionalProperties(params.get("additionalProperties"))
               ));
        sb.append("\nEND").append(";;");

        return sb.toString();
    }

    private String buildCopyOverJobDefinition(Job job) {
       // Both copy-over types share this builder. The flag picks the procedure name and the first
       // argument: sqlStatement comes from the job itself, while sourceTable comes from the parsed
       // description.
       boolean isCopyOverSQL = isCopyOverSQL(job.getType());
       if(!isCopyOverSQL && !isCopyOverSourceTable(job.getType())) {
            return "";
        }
        Map<String, String> params = JobUtil.parseCopyOverJobDescription(job.getDescription());
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("BEGIN\nDECLARE BIGINTEGER jobId%d;\n", job.getId()));
        // The format string is assembled first so both variants keep the same placeholder order
        // for the argument list below. Its trailing newline puts the changeJobParameters call on
        // its own line.
        sb.append(String.format(
                new StringBuilder("jobId%d = EXEC SYSADMIN.")
                .append(isCopyOverSQL ? "createCopyOverSQLJob" : "createCopyOverSourceTableJob")
                .append("(\n\t")
                .append(isCopyOverSQL ? "\"sqlStatement\" => %s,\n\t" :"\"sourceTable\" => %s,\n\t")
                .append("\"targetTable\" => %s,\n\t")
                .append("\"cleanupMethod\" => %s,\n\t")
                .append("\"description\" => %s,\n\t")
                .append("\"refreshTarget\" => %b,\n\t")
                .append("\"allowsAlterTableStatements\" => %b,\n\t")
                .append("\"retryCounter\" => %d,\n\t")
                .append("\"retryDelay\" => %d,\n\t")
                .append("\"runTimeout\" => %d,\n\t")
                .append("\"jobName\" => %s,\n\t")
                .append("\"uuid\" => %s) OPTION $NOFAIL;\n")
                .toString(),
                job.getId(), JDBCUtils.toSqlString(isCopyOverSQL ? job.getSqlStatement() : params.get("sourceTable")), JDBCUtils.toSqlString(params.get("targetTable")),
                JDBCUtils.toSqlString(params.get("cleanupMethod")), JDBCUtils.toSqlString(params.get("description")), Boolean.valueOf(params.get("refreshTarget")),
                Boolean.valueOf(params.get("allowsAlterTableStatements")), job.getRetryCounter(), job.getRetryDelay(), job.getRunTimeOut(),
                JDBCUtils.toSqlString(job.getJobName()), JDBCUtils.toSqlString(job.getUuid().toString())
            ));
        // parallelRunsAllowed is not an argument of the copy-over create calls, so it is applied
        // afterwards through the declared job id variable.
        sb.append(String.format("EXEC SYSADMIN.changeJobParameters(jobid => jobId%d, parallelRunsAllowed => %d);", job.getId(), job.getParallelRunsAllowed()));
        sb.append("\nEND").append(";;");
        return sb.toString();
    }

    /**
     * The job's schema is passed as the datasource argument, and the three gather flags print as
     * true or false via %b.
     */
    private String buildGatherStatisticsJobDefinition(StatisticJob job) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("BEGIN\nDECLARE BIGINTEGER jobId%d;\n", job.getId()));
        sb.append(String.format("jobId%d = EXEC SYSADMIN.createGatherStatisticsJob(\n\t\"datasource\" => %s,\n\t\"gatherTableCardinalities\" => %b,\n\t\"gatherColumnCardinalities\" => %b,\n\t\"gatherNetworkStats\" => %b,\n\t\"excludeTables\" => %s,\n\t\"parallelRunsAllowed\" => %d,\n\t\"retryCounter\" => %d,\n\t\"retryDelay\" => %d,\n\t\"runTimeout\" => %d,\n\t\"jobName\" => %s,\n\t\"uuid\" => %s) OPTION $NOFAIL;",
                job.getId(), JDBCUtils.toSqlString(job.getSchema()), job.isTableStats(), job.isColumnStats(), job.isNetworkStats(),
                JDBCUtils.toSqlString(job.getExcludedTables()), job.getParallelRunsAllowed(), job.getRetryCounter(), job.getRetryDelay(),
                job.getRunTimeOut(), JDBCUtils.toSqlString(job.getJobName()), JDBCUtils.toSqlString(job.getUuid().toString())));
        sb.append("\nEND").append(";;");

        return sb.toString();
    }

    private String buildOptimizationJobDefinition(OptimizationJob job) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("BEGIN\nDECLARE BIGINTEGER jobId%d;\n", job.getId()));
        // Incremental and full optimization call different procedures with different leading
        // arguments. Each branch's format ends with ",\n\t" so the shared tail appended below
        // completes the argument list, and the job id fills both the variable suffix and recOptId.
        if(job.isIncremental()) {
            sb.append(String.format("jobId%d = EXEC SYSADMIN.createIncrementalOptimizationJob(\n\t\"recOptId\" => %d,\n\t\"newRowCheckExpression\" => %s,\n\t\"identityExpression\" => %s,\n\t\"deleteOldData\" => %b,\n\t\"gatherNativeStats\" => %b,\n\t",
                    job.getId(), job.getId(), JDBCUtils.toSqlString(job.getNewRowCheckExp()), JDBCUtils.toSqlString(job.getIdentityExpression()), job.isDeleteOldData(), job.isGatherNativeStats()));
        } else {
            // Index-creation type and status are written as enum constant names quoted with
            // toSqlString, so getOptimization() and both enum values must be non-null.
            sb.append(String.format("jobId%d = EXEC SYSADMIN.createOptimizationJob(\n\t\"recOptId\" => %d,\n\t\"allowIndexCreation\" => %s,\n\t\"gatherNativeStats\" => %b,\n\t\"indexCreationByStatus\" => %s,\n\t",
                    job.getId(), job.getId(), JDBCUtils.toSqlString(job.getOptimization().getAllowIndexCreationByType().name()), job.isGatherNativeStats(), JDBCUtils.toSqlString(job.getOptimization().getAllowIndexCreationByStatus().name())));
        }
        sb.append(String.format("\"parallelRunsAllowed\" => %d,\n\t\"retryCounter\" => %d,\n\t\"retryDelay\" => %d,\n\t\"runTimeout\" => %d,\n\t\"jobName\" => %s,\n\t\"uuid\" => %s) OPTION $NOFAIL;",
                job.getParallelRunsAllowed(), job.getRetryCounter(), job.getRetryDelay(), job.getRunTimeOut(), JDBCUtils.toSqlString(job.getJobName()), JDBCUtils.toSqlString(job.getUuid().toString())));
        sb.append("\nEND").append(";;");

        return sb.toString();
    }

	/**
	 * Refreshes only the properties tab; the definition tab changes only through setDefinition.
	 */
	public void refreshUi() {
		propertiesView.refreshUi();
	}
}
