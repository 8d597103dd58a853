/*
 * Builds the SMTP Configuration tab, which has a single checkbox, on by default. `export` asks the
 * export service for the SMTP configuration only while that checkbox's flag is set.
 * `createControl` is overridden to build just the checkbox without calling the inherited version,
 * which is why `doCreateControls`, the select-all hooks and the data-fetch methods are all empty.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

import com.tellenia.dv.gui.admin.backend.BackEndException;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ExportSMTPConfigurationTab extends AbstractExportTab implements DataFetch {
    
    private Button customExportBtn;
    /**
     * Mirrors the checkbox and starts true, so the configuration is exported unless the user opts
     * out.
     */
    private boolean exportSMTPConfiguration = true;

    public ExportSMTPConfigurationTab() {
        super("SMTP Configuration");
    }
    
    @Override
    public void export(StringBuilder builder, String separator) throws BackEndException, IOException {
        // When the flag is false, nothing is appended to the builder.
        if (exportSMTPConfiguration) {
            backEnd.getExportService().exportSMTPCOnfiguration(builder, separator);
        }
    }
    
    /**
     * `setSelection` fires no listener, so the flag is cleared here as well to keep it matching
     * the button.
     */
    @Override
    protected void uncheckAdditionalElements() {
        customExportBtn.setSelection(false);
        exportSMTPConfiguration = false;
    }
    
    @Override
    protected void checkAll(boolean checked) {}
    
    @Override
    protected void checkAllUsed(boolean checked) {}
    
    @Override
    protected void doCreateControls(Composite parent) {}
    
    /**
     * Builds its own container instead of calling `super.createControl`, so this tab holds only
     * the one checkbox.
     */
    @Override
    public Composite createControl(Composite parent) {
        
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout());
        
        customExportBtn = new Button(container, SWT.CHECK);
        customExportBtn.setText("Export SMTP Configuration");
        customExportBtn.setSelection(this.exportSMTPConfiguration);
        customExportBtn.addSelectionListener(new SelectionAdapter() {
            
            @Override
            public void widgetSelected(SelectionEvent e) {
                exportSMTPConfiguration = customExportBtn.getSelection();
            }
        });
        return container;
    }

    @Override
    public void fetchInput() {}

    @Override
    public void refreshTabView() {}
    

}
