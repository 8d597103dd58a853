package com.tellenia.dv.gui.admin.studio.ui.wizards.dvsynctool;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.studio.NotificationService;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Base class for one tab of the sync tool. It provides a "select all" check box above the controls
 * that the subclass creates.
 */
public abstract class AbstractDvSyncToolTab {


    @Inject
    protected IBackEnd backEnd;
    protected Button selectAllBtn;
    @Inject
    protected NotificationService notificationService;
    protected String title;
    /**
     * Defaults to true. Subclasses may read it when generating sync output.
     */
    protected boolean generateDropDelete = true;

    public AbstractDvSyncToolTab(String title) {
        super();
        this.title =  title;
    }

    public Composite createControl(Composite parent) {

        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout());

        // create "select all" button
        selectAllBtn = new Button(container, SWT.CHECK);
        // The title must not be null, because it is lowercased for the label.
        selectAllBtn.setText("Select all " + title.toLowerCase());
        selectAllBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A user click always clears the grayed (mixed) state before every item is checked
                // or unchecked.
                selectAllBtn.setGrayed(false);
                checkAll(selectAllBtn.getSelection());
            }
        });

        // create controls for the tab
        Composite pagePanel = new Composite(container, SWT.NONE);
        pagePanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        pagePanel.setLayout(new FillLayout());
        // Subclasses can only add their controls after the select-all button exists, and the
        // button is unchecked once they are built.
        doCreateControls(pagePanel);

        selectAllBtn.setSelection(false);
        return container;

    }

    /**
     * When preview is true, the implementation returns the sync text for display rather than
     * applying it.
     */
    public abstract String sync(boolean preview ) throws BackEndException, IOException ;


    public String getTitle() {
        return title;
    }

    /**
     * When the 'select all' button is selected the child classes are notified so check-boxes can correspondingly
     * be updated.
     *
     * @param selected the status of the 'select all' button
     */
    protected abstract void checkAll(boolean selected);

    /**
     * Invoked at the end of the {@link #createControl(Composite)} method to allow the child class to define the
     * controls for this tab.
     *
     * @param parent the parent composite (never <code>null</code>)
     */
    protected abstract void doCreateControls(Composite parent);

    /**
     * Enable the tab if the 'select all' button is selected or null.
     * @return whether the tab is enabled
     */
    protected boolean isEnabled() {
        // Before createControl runs, the button is null and the tab counts as enabled. After that,
        // the tab is enabled only while "select all" is checked.
        if((selectAllBtn != null && selectAllBtn.getSelection()) || (selectAllBtn == null)) {
            return true;
        }

        return false;
    }
    abstract List getSelectedDvSyncObjects();

    public void setTitle(String title) {
        this.title = title;
    }

    protected abstract void initialize(List objects) throws BackEndException;
}
