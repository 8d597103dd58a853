/*
 * Edits two query-log settings in the instance-scope node "com.tellenia.dv.gui.admin.studio":
 * whether the live history search delay is enabled, and how long that delay is in milliseconds.
 * createContents reads the enable flag from that node and the delay from an injected preference
 * field, and it links the spinner's enabled state to the checkbox. performOk writes both values
 * back and flushes the node.
 */
package com.tellenia.dv.gui.admin.studio.ui.preferences;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import javax.inject.Inject;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.osgi.service.prefs.BackingStoreException;

public class QueryHistoryPreferences extends PreferencePage {
    /**
     * Injected from the preference key and possibly null; createContents then shows 800 instead.
     */
    @Inject
    @Preference("ui.queryistory.liveSearchDelay")
    private Integer liveHistorySearchDelay;
    
    private Button enableLiveHistorySearchDelayButton;
    private Spinner liveHistorySearchDelaySpinner;
    private Label liveHistorySearchDelayLabel;

    /**
     * Also injected, but createContents overwrites it with the value read from the node, which
     * defaults to true.
     */
    @Inject
    @Preference("ui.queryistory.enableLiveSearchDelay")
    private boolean enableLiveHistorySearchDelay;
    private boolean wasShown = false;
    
    public QueryHistoryPreferences() {
        super("Query logs");
        setImageDescriptor(UiTools.getPNGImageDescriptor("queryhistory"));
    }

    protected Control createContents(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Three columns, holding the checkbox, its label and the spinner on one row.
        container.setLayout(new GridLayout(3, false));
        
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");
        
        enableLiveHistorySearchDelay = prefs.getBoolean("ui.queryistory.enableLiveSearchDelay",true);
        
        enableLiveHistorySearchDelayButton = new Button(container, SWT.CHECK);
        enableLiveHistorySearchDelayButton.setSelection(enableLiveHistorySearchDelay);
        enableLiveHistorySearchDelayButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The spinner is editable only while the checkbox is checked.
                liveHistorySearchDelaySpinner.setEnabled(enableLiveHistorySearchDelayButton.getSelection());
            }
        });
        
        liveHistorySearchDelayLabel = new Label(container, SWT.NONE);
        liveHistorySearchDelayLabel.setText("Live search in history delay (ms) ");
        
        liveHistorySearchDelaySpinner = new Spinner(container, SWT.BORDER);
        liveHistorySearchDelaySpinner.setIncrement(20);
        // The maximum is set before the minimum because the Spinner's default maximum is 100, and
        // SWT ignores a minimum above the current maximum, so setting 400 first would have no
        // effect.
        liveHistorySearchDelaySpinner.setMaximum(8000);
        liveHistorySearchDelaySpinner.setMinimum(400);
        liveHistorySearchDelaySpinner.setEnabled(enableLiveHistorySearchDelayButton.getSelection());
        // A missing delay or one below 400 shows 800; for example, 300 becomes 800, while 9000 is
        // clamped by the spinner to 8000.
        liveHistorySearchDelaySpinner.setSelection(liveHistorySearchDelay == null || liveHistorySearchDelay < 400 ?  800 : liveHistorySearchDelay);
        liveHistorySearchDelaySpinner.setPageIncrement(20);
        liveHistorySearchDelaySpinner.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false,1,1));
        liveHistorySearchDelaySpinner.setFocus();
        liveHistorySearchDelaySpinner.setToolTipText("Enter the delay in milliseconds the Live search in Query logs window should have.");
        
        wasShown = true;
        return container;
    }
    
    @Override
    protected void performDefaults() {
        // Only the widgets are reset, to a delay of 800 and an enabled checkbox; nothing is stored
        // until performOk.
        liveHistorySearchDelaySpinner.setSelection(800);
        enableLiveHistorySearchDelayButton.setSelection(true);
        super.performDefaults();
    }
    
    @Override
    public boolean performOk() {
        // Skipped when createContents never ran, since the widgets are still null then.
        if (wasShown) {
            // This is the same node and the same keys that createContents and the injected fields
            // use, so the saved values are what the page shows the next time it opens.
            IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio");
            prefs.putInt("ui.queryistory.liveSearchDelay", liveHistorySearchDelaySpinner.getSelection());
            prefs.putBoolean("ui.queryistory.enableLiveSearchDelay", enableLiveHistorySearchDelayButton.getSelection());
            try {
                prefs.flush();
            } catch (BackingStoreException e1) {
                // do nothing;
            }                
        }        
        return super.performOk();
    }

}
