/*
 * Opens the dialogs and wizards that the SQL editor launches, and passes any SQL they produce back
 * to the injected editor part through appendQuery. All collaborators are injected. Wizards shown
 * in a HelpAwareWizardDialog are registered under IWizard in the shared Eclipse context before the
 * dialog is built from that context. The XML/JSON wizard and the CSV builder first ask the schema
 * service whether any web-service or file-type data source exists, and stop if none does. Failures
 * are passed to ExceptionUtils with a supplier of the server version.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Schemas.SchemaService;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.handlers.jobs.JobUtil;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.Datasource;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.AdvancedJobForm;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv.CsvBuilderDialog;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv.CsvExportDialog;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.ga.querybuilder.GABuilderInitializer;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.wizard.XmlImportWizard;
import com.tellenia.dv.gui.admin.studio.ui.wizards.HelpAwareWizardDialog;

import java.util.List;

import javax.inject.Inject;

import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class SQLEditorWizards {

    /**
     * Receives generated SQL through appendQuery(sql, true) whenever a dialog finishes with OK.
     */
    @Inject private SQLEditorPart part;

    @Inject private IBackEnd backEnd;
    @Inject private IHelpService helpService;
    /**
     * Shared with the dialogs built here; each wizard opening overwrites its IWizard entry.
     */
    @Inject private IEclipseContext context;

    @Inject private NotificationService notificationService;

    /**
     * isXmlPage is passed to the wizard to choose its page. A BackEndException from the data
     * source check is reported here and not rethrown, so the caller never sees it.
     */
    public void openXmlJsonWizard(final boolean isXmlPage) {
        try {
            if (!checkWebOrFileDatasourcesExist()) {
                return;
            }
            UiTools.safeExecute(new ExceptionExecutable() {
                @Override
                public void run() throws Exception {
                    XmlImportWizard wiz = ContextInjectionFactory.make(XmlImportWizard.class,context);
                    wiz.setXmlPage(isXmlPage);
                    // This must happen before the dialog is made from the same context, or the
                    // dialog would get whichever wizard was registered last.
                    context.set(IWizard.class, wiz);
                    HelpAwareWizardDialog wizardDialog = ContextInjectionFactory.make(HelpAwareWizardDialog.class,context);
                    // Only OK appends the wizard's SQL, so cancelling leaves the editor text
                    // unchanged.
                    if (wizardDialog.open() == Window.OK) {
                        part.appendQuery(wiz.getSql(), true);
                    }
                }

            }, "Unable to open wizard", () -> ServerVersion.getServerVersion(backEnd));
        } catch (BackEndException e) {
            ExceptionUtils.handleException(e, "Can`t retrieve file data sources", () -> ServerVersion.getServerVersion(backEnd));
        }
    }

    public void createGoogleAnalyticsQuery() {
        String sql = (new GABuilderInitializer(backEnd, helpService, getActiveShell())).openBuilder();
        // A null result, for example when nothing is built, leaves the editor untouched.
        if(sql!=null) {
            part.appendQuery(sql, true);
        }
    }

    /**
     * The wizard collects a description and advanced run settings. After OK, a SQL job is created
     * on the backend with those values, and the schedule dialog is then opened for it.
     */
    public void scheduleQuery(String script) {
        final CreateSQLJobWizard wiz = new CreateSQLJobWizard(script, backEnd, context);
        context.set(IWizard.class, wiz);
        HelpAwareWizardDialog wizardDialog = ContextInjectionFactory.make(HelpAwareWizardDialog.class,context);
        wizardDialog.setPageSize(IAppConstants.Sizes.getGenericWizardPage());


        // Cancelling returns before any backend call, so no job is created.
        if(wizardDialog.open() != Window.OK) return;

        UiTools.safeExecute(new ExceptionExecutable() {

            @Override
            public void run() throws Exception {
                AdvancedJobForm form = wiz.getAdvancedJobForm();
                // The script is read back from the wizard rather than taken from the argument, and
                // the four advanced-form values set parallelism, retries, retry delay and timeout.
                Job newJob = backEnd.getJobService().createSQLJob(wiz.getScript(), wiz.getJobDescription(), form.getParallelRunsAllowed(), form.getRetryCounter(), form.getRetryDelay(), form.getRunTimeOut());
                // No schedule dialog is shown when the backend returns no job.
                if (newJob != null) {
                    JobUtil.showAddScheduleDialog(newJob, backEnd, context);
                }
            }
        }, "Can`t create SQL job", () -> ServerVersion.getServerVersion(backEnd));

    }

    /**
     * Hands the dialog the SQL text. The overload below hands it rows and headers that are already
     * in memory.
     */
    public void exportAsCsv(String sql) {
        CsvExportDialog dialog = new CsvExportDialog(getActiveShell(), sql, helpService, backEnd,notificationService,
            context);
        dialog.open();
    }

    public void exportAsCsv(List<List<String>> objects, String[] columnheaders) {
        CsvExportDialog dialog = new CsvExportDialog(getActiveShell(), objects, columnheaders, helpService, backEnd,notificationService,
            context);
        dialog.open();

    }

    /**
     * Offers the given history list for search. The chosen query is appended only on OK and only
     * when a row was selected.
     */
    public void openHistoryDialog(WritableList queryHistory) {

        SQLQueryHistorySearchDialog searchDialog = new SQLQueryHistorySearchDialog(getActiveShell(),queryHistory,helpService);
        int result = searchDialog.open();
        if ( result == IDialogConstants.OK_ID){
            String query = searchDialog.getSelectedQuery();
            if (query != null) {
                part.appendQuery(query, true);
            }
        }

    }

    /**
     * Dialogs are parented to whichever shell of the default display is active when they open.
     */
    private Shell getActiveShell() {
        return Display.getDefault().getActiveShell();
    }

    public void openCSVbuilder() {
        try {
            if (!checkWebOrFileDatasourcesExist()) {
                return;
            }
            CsvBuilderDialog csvDlg = new CsvBuilderDialog(getActiveShell(), helpService, backEnd);
            if (csvDlg.open() == Window.OK) {
                // The text appended to the editor is the builder model's toString output.
                part.appendQuery(csvDlg.getCsvSourceModel().toString(), true);
            }
        } catch (BackEndException e) {
            ExceptionUtils.handleException(e, "Can`t retrieve file data sources", () -> ServerVersion.getServerVersion(backEnd));
        }
    }

    /**
     * Returns true if any of six translator types (web service, file, S3, Azure Blob, OData 2,
     * OData 4) has schemas. Otherwise it shows a message and returns false. Because &&
     * short-circuits, lookups stop at the first non-empty list: if WS has schemas, the other five
     * are never queried.
     */
    private boolean checkWebOrFileDatasourcesExist() throws BackEndException {
        SchemaService schemaService = backEnd.getSchemaService();
        boolean noDataSources = schemaService.getSchemasByTranslator(Datasource.WS.getTranslatorName()).isEmpty() && schemaService.getSchemasByTranslator(Datasource.FILE.getTranslatorName()).isEmpty() && schemaService.getSchemasByTranslator(Datasource.S3.getTranslatorName()).isEmpty() && schemaService.getSchemasByTranslator(Datasource.AZURE_BLOB.getTranslatorName()).isEmpty() && schemaService.getSchemasByTranslator(Datasource.ODATA2.getTranslatorName()).isEmpty() && schemaService.getSchemasByTranslator(Datasource.ODATA4.getTranslatorName()).isEmpty();
        if (noDataSources) {
            ExceptionUtils.handleException("No file or web service data sources",
                "Please ensure that you have added at least one file/web service data source.");
            return false;
        }
        return true;
    }

}
