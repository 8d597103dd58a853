/*
 * A one-page wizard for changing an existing SQL job. Its page is built from the given SqlJob with
 * advanced options shown, and the wizard supplies the "editschedule64" PNG as its default page
 * image. performFinish copies the description, script and advanced form from the page into fields
 * and always returns true, so the getters return null until the wizard has finished.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor;

import com.tellenia.dv.gui.admin.backend.Jobs.SqlJob;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.AdvancedJobForm;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Image;

public class EditSQLJobWizard extends Wizard {

    private EditSQLJobWizardPage jobDescPage;
    private String jobDescription;
    private String script;
    private AdvancedJobForm advancedJobForm;

    /**
     * The page is prefilled from the job.
     */
    public EditSQLJobWizard(SqlJob job, IEclipseContext context) {
        super();
        setWindowTitle("Edit SQL job");
        jobDescPage = new EditSQLJobWizardPage(job, false, context);
        jobDescPage.setShowAdvancedOptions(true);
    }

    @Override
    public void addPages() {
        addPage(jobDescPage);
    }

    @Override
    public Image getDefaultPageImage() {
        return UiTools.getPNGImage("editschedule64");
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
        jobDescription = jobDescPage.getJobDescription();
        script = jobDescPage.getScript();
        advancedJobForm = jobDescPage.getAdvancedJobForm();
        return true;
    }
}
