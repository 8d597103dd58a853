/*
 * Adds two push buttons, "Uncheck all tabs" and "Refresh metadata", next to the help control of a
 * wizard dialog whose wizard must be an ExportWizard. Clicking the first button clears the
 * selection on every tab of the export settings page. Clicking the second asks that page to
 * refresh its tabs, using this dialog's shell, and swallows an IllegalStateException from the
 * refresh. A page-change listener shows both buttons only while the export settings page is
 * current. Both buttons are created inside createHelpControl, so their listeners are registered at
 * the end of that same method, once the buttons exist.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards;

import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.wizards.export.AbstractExportTab;
import com.tellenia.dv.gui.admin.studio.ui.wizards.export.ExportSettingsPage;
import com.tellenia.dv.gui.admin.studio.ui.wizards.export.ExportWizard;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ClearSelectionExportWizardDialog extends HelpAwareWizardDialog {

    private Button clearSelectionButton;
    private Button refreshButton;

    @Inject
    public ClearSelectionExportWizardDialog(@Named("activeShell") Shell parentShell,
                    IHelpService helpService, final IWizard newWizard) {
        super(parentShell, helpService, newWizard);
    }

    @Override
    protected Control createHelpControl(Composite parent) {
        // The base help control is built first so the new buttons follow it in the same row.
        Control helpControl = super.createHelpControl(parent);
        ((GridLayout)parent.getLayout()).numColumns += 1;
        GridData layoutData;
        // Each added button first gets one more grid column in the parent's GridLayout, so the row
        // grows instead of wrapping.
        clearSelectionButton = new Button(parent, SWT.PUSH);
        clearSelectionButton.setText("Uncheck all tabs");
        layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
        layoutData.horizontalIndent = 5;
        clearSelectionButton.setLayoutData(layoutData);
        ((GridLayout)parent.getLayout()).numColumns += 1;
        refreshButton = new Button(parent, SWT.PUSH);
        refreshButton.setText("Refresh metadata");
        // Unlike the first button, the refresh button grabs the spare horizontal space in the row.
        layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 1, 1);
        layoutData.horizontalIndent = 10;
        refreshButton.setLayoutData(layoutData);
        registerClickListener();
        registerRefreshDataClickListener();
        registerPageChangeListener();
        return helpControl;
    }

    private void registerClickListener() {
        SelectionListener selectionListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {

                // The casts expect an ExportWizard with a page registered under the export
                // settings page name; any other wizard or a missing page makes the click fail with
                // an exception.
                ExportWizard exportWizard = (ExportWizard)getWizard();
                ExportSettingsPage exportSettingsPage = ((ExportSettingsPage)exportWizard
                                .getPage(ExportSettingsPage.EXPORT_SETTINGS_PAGE_NAME));
                for (AbstractExportTab exportTab : exportSettingsPage.getTabs()) {
                    exportTab.clearSelection();
                }
            }
        };
        clearSelectionButton.addSelectionListener(selectionListener);
    }

    private void registerRefreshDataClickListener() {
        SelectionListener selectionListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {

                ExportWizard exportWizard = (ExportWizard)getWizard();
                ExportSettingsPage exportSettingsPage = ((ExportSettingsPage)exportWizard
                                .getPage(ExportSettingsPage.EXPORT_SETTINGS_PAGE_NAME));
                // An IllegalStateException from the refresh is caught and ignored, so it does not
                // escape the listener.
                try {
                    exportSettingsPage.refreshTabs(getShell());
                } catch (IllegalStateException e1) {
                 // DO NOTHING
                }

            }
        };
        refreshButton.addSelectionListener(selectionListener);
    }

    private void registerPageChangeListener() {
        addPageChangedListener(new IPageChangedListener() {
            @Override
            public void pageChanged(PageChangedEvent event) {
                // The selected page is cast to IWizardPage because the event carries it as a plain
                // Object.
                IWizardPage selectedPage = (IWizardPage)event.getSelectedPage();
                String selectedPageName = selectedPage.getName();
                // Calling equals on the constant means a page with a null name simply hides the
                // buttons.
                if (ExportSettingsPage.EXPORT_SETTINGS_PAGE_NAME.equals(selectedPageName)) {
                    clearSelectionButton.setVisible(true);
                    refreshButton.setVisible(true);
                } else {
                    clearSelectionButton.setVisible(false);
                    refreshButton.setVisible(false);
                }
            }
        });
    }

}
