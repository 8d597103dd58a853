/*
 * A one-page wizard that collects a new SQL job. Both constructors build an EditSQLJobWizardPage
 * with advanced options shown, prefilled with an empty description and either the given script or
 * an empty one. performFinish copies the description, script and advanced form from the page into
 * fields and always succeeds, so the getters return null until the wizard has finished.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.AdvancedJobForm;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.wizard.Wizard;

public class CreateSQLJobWizard extends Wizard {

    private EditSQLJobWizardPage jobDescPage;
    private AdvancedJobForm advancedJobForm;
    private String jobDescription;
    private String script;

    /**
     * The script argument goes only to the page, and getScript returns the page's text after
     * finish.
     */
    public CreateSQLJobWizard(String script, IBackEnd backEnd, IEclipseContext context) {
        super();
        setWindowTitle("Create SQL job");
        jobDescPage = new EditSQLJobWizardPage(script, "", false, context);
        jobDescPage.setShowAdvancedOptions(true);
    }

    public CreateSQLJobWizard(IBackEnd backEnd, IEclipseContext context) {
        super();
        setWindowTitle("Create SQL job");
        // Same page as the other constructor, starting with an empty script.
        jobDescPage = new EditSQLJobWizardPage("", "", false, context);
        jobDescPage.setShowAdvancedOptions(true);
    }

    @Override
    public void addPages() {
        addPage(jobDescPage);
    }

    public String getJobDescription() {
        return jobDescription;
    }

    public String getScript() {
        return this.script;
    }

    public AdvancedJobForm getAdvancedJobForm() {
        return advancedJobForm;
    }

    @Override
    public boolean performFinish() {
        advancedJobForm = jobDescPage.getAdvancedJobForm();
        jobDescription = jobDescPage.getJobDescription();
        script = jobDescPage.getScript();
        return true;
    }
}
