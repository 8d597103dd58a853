/*
 * Modal dialog with a single OK button that shows the sync script in a read-only SQL editor. The
 * script is copied into the editor when the dialog area is built, so setSyncText must be called
 * before the dialog is opened. Later calls do not change what is shown.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.dvsynctool;

import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.SQLContentProvider;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DvSyncPreviewDialog extends MessageDialog{
	
	/**
	 * Filled by field injection, which runs after the constructor, so it is only usable once the
	 * dialog has been built through the context.
	 */
	@Inject
    private IEclipseContext context;
	
    private SQLEditor sqlEditor;
    
	private String syncText;

	@Inject
	public DvSyncPreviewDialog(@Named(IServiceConstants.ACTIVE_SHELL) final Shell parentShell, final IEclipseContext context) {
		super(parentShell, "CData Virtuality synchronization preview", null, "The following is the preview of CData Virtuality synchronization:",
				MessageDialog.INFORMATION, new String[] { IDialogConstants.OK_LABEL }, 0);
		this.setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		// Starts empty, so opening the dialog without setSyncText shows a blank editor.
		syncText = "";
	}
	
	protected Control createCustomArea(Composite composite) {
		
        Composite editorPanel = new Composite(composite, SWT.NONE);

        GridData layoutData = new GridData(GridData.FILL_BOTH);
        editorPanel.setLayoutData(layoutData);

        FillLayout layout = new FillLayout();
        editorPanel.setLayout(layout);


        // The editor is filled with the full script at once and made read-only, but Ctrl+A still
        // selects all of its text.
        sqlEditor = SQLEditor.getFullEditor(editorPanel, 2048, false);
        sqlEditor.initialize(true, false, false);
        sqlEditor.setContentProvider(ContextInjectionFactory.make(SQLContentProvider.class, context));
        StyledText styledText = sqlEditor.getTextWidget();
        UiTools.enableCtrlAfor(styledText);
        styledText.setEditable(false);
        styledText.setText(syncText);

        // This minimum is overwritten by initializeBounds, which runs after the dialog area is
        // created.
        getShell().setMinimumSize(IAppConstants.Sizes.getGenericWizardPage());
        return composite;
    }
	
	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// Keeps the dialog from shrinking below the size it opened with.
		getShell().setMinimumSize(getInitialSize());
	}

	public void setSyncText(String syncText){
		this.syncText = syncText;
	}
}
