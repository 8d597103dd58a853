/*
 * Shows every notification as a checkbox row, taking each row's initial state from
 * NotificationService.isEnabled, and writes the final states back to that service when the dialog
 * is confirmed. createContents builds the rows in four groups (advice, info, confirm, form), each
 * sorted by title. It also keeps a tri-state "Enable/disable all" box in step with the rows
 * through updateSelectAllButton. performOk touches the service only once createContents has run,
 * because the viewer and the list are created there.
 */
package com.tellenia.dv.gui.admin.studio.ui.preferences;

import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** Manage user's preference concerning notification.
 */
public class NotificationPreferencesPage extends PreferencePage {

    /**
     * Gives each row its initial check state and receives every notification's final state in
     * performOk.
     */
    @Inject
    private NotificationService notificationService;

    /**
     * Set at the end of createContents; until then checkboxTableViewer and allNotificaitons are
     * null, so performOk checks this before reading them.
     */
    private boolean wasShown = false;
    private CheckboxTableViewer checkboxTableViewer;
    private Button selectAll;

    /**
     * Also the viewer's input, so in updateSelectAllButton the size of the input is the size of
     * this list.
     */
    private List<Notification> allNotificaitons;
    
    @Override
    protected Control createContents(Composite parent) {
              
        Composite container = new Composite(parent, SWT.NULL);
        container.setLayout(new GridLayout(1, false));

        Composite tableContainer = new Composite(container, SWT.NONE);
        tableContainer.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));
               
        // The table is alone in tableContainer because TableColumnLayout sizes columns from the
        // layout of the table's parent composite.
        checkboxTableViewer = CheckboxTableViewer.newCheckList(tableContainer, SWT.MULTI|SWT.V_SCROLL|SWT.BORDER|SWT.FULL_SELECTION);
        
        TableColumnLayout tableColumnLayout = new TableColumnLayout();
        tableContainer.setLayout(tableColumnLayout);
        
        TableViewerColumn col = new TableViewerColumn(checkboxTableViewer, SWT.NONE);
        // The only column gets weight 1, so it takes the table's whole width; making it
        // non-resizable keeps the user from narrowing it.
        tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(1));
        col.getColumn().setResizable(false);
        
        checkboxTableViewer.setContentProvider(new ArrayContentProvider());
        checkboxTableViewer.setLabelProvider(new LabelProvider(){
            
            @Override
            public Image getImage(Object element) {
                // The icon depends on which nested notification type the element is; any other
                // element falls back to LabelProvider's default image.
                if (element instanceof Notification.Info) {
                    return UiTools.getPNGImage("notification-info");
                }
                if (element instanceof Notification.Advice) {
                    return UiTools.getPNGImage("notification-advice");
                }
                if (element instanceof Notification.Confirm) {
                    return UiTools.getPNGImage("notification-confirm");
                }
                if (element instanceof Notification.Form) {
                    return UiTools.getPNGImage("notification-form");
                }
                return super.getImage(element);
            }
            
            @Override
            public String getText(Object element) {
                // The row text is the notification title; elements that are not notifications get
                // null text.
                if (element instanceof Notification) {
                    return ((Notification)element).getTitle();
                }
                return null;
            }
        });
        
        checkboxTableViewer.setCheckStateProvider(new ICheckStateProvider() {
            
            // Rows are never shown in the third, grayed state; only the select-all box uses that
            // state.
            @Override
            public boolean isGrayed(Object element) {
                return false;
            }
            
            @Override
            public boolean isChecked(Object element) {
                if (element instanceof Notification) {
                    // Checks come from the service, so reopening the page shows what was last
                    // saved rather than edits made in an earlier session.
                    return notificationService.isEnabled((Notification)element);
                }
                return false;
            }
        });
        
        allNotificaitons = new ArrayList<Notification>();
        // Each group is sorted on its own and then appended, so groups stay together and titles
        // are ordered only within a group; for example, an advice titled "Z" still comes before an
        // info titled "A".
        List<Notification.Advice> advices = Arrays.asList(Notification.Advice.values());
        Collections.sort(advices,notificationComparator);
        allNotificaitons.addAll(advices);

        List<Notification.Info> infos = Arrays.asList(Notification.Info.values());
        Collections.sort(infos,notificationComparator);
        allNotificaitons.addAll(infos);

        List<Notification.Confirm> confirms = Arrays.asList(Notification.Confirm.values());
        Collections.sort(confirms,notificationComparator);
        allNotificaitons.addAll(confirms);

        List<Notification.Form> forms = Arrays.asList(Notification.Form.values());
        Collections.sort(forms,notificationComparator);
        allNotificaitons.addAll(forms);
        
        checkboxTableViewer.setInput(allNotificaitons);
        
        selectAll = new Button(container, SWT.CHECK);
        selectAll.setText("Enable/disable all");
        // A click clears the grayed look and checks or unchecks every row to match the box's new
        // selection.
        selectAll.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                selectAll.setGrayed(false);
                checkboxTableViewer.setAllChecked(selectAll.getSelection());
            }
        });
        // Toggling a single row recomputes the select-all state.
        checkboxTableViewer.addCheckStateListener(new ICheckStateListener() {
            
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                updateSelectAllButton();
            }
        });
        // Sets the box's first state from the checks the service supplied.
        updateSelectAllButton();
                
        wasShown  = true;
        
        return container;
    }

    public NotificationPreferencesPage() {
        super("Notification management");
        setImageDescriptor(UiTools.getPNGImageDescriptor("notification"));
    }

    @Override
    public boolean performOk() {
        if(wasShown) {
            // The checked elements are wrapped in a list so contains can test membership; each
            // notification is then explicitly enabled or disabled, so every one is written, not
            // only the ones that changed.
            List<Object> checked = Arrays.asList(checkboxTableViewer.getCheckedElements());
            for (Notification notification : allNotificaitons) {
                if (checked.contains(notification)) {
                    notificationService.enableNotification(notification);
                }
                else {
                    notificationService.disableNotification(notification);
                }
            }
            return true;
        }
        return true;
    }
    
    @Override
    protected void performDefaults() {
        // Defaults mean every notification is enabled, but only the rows change here; the service
        // is updated later by performOk.
        checkboxTableViewer.setAllChecked(true);
        updateSelectAllButton();
    }
    
    /**
     * Orders by String.compareTo on titles, which is case-sensitive, so "Zeta" sorts before
     * "alpha". As a field initialiser, it exists before createContents runs.
     */
    private Comparator<Notification> notificationComparator = new Comparator<Notification>(){
        @Override
        public int compare(Notification o1, Notification o2) {
            return o1.getTitle().compareTo(o2.getTitle());
        }
    };
    
    
    
    /**
     * For example, 3 of 10 rows checked makes both flags false, so the box is selected and grayed;
     * 10 of 10 makes it selected and not grayed; 0 makes it unselected. An empty input makes both
     * flags true, and the box ends up selected and not grayed.
     */
    private void updateSelectAllButton() {
        boolean allSelected = checkboxTableViewer.getCheckedElements().length == ((List<Notification>)checkboxTableViewer.getInput()).size(); 
        boolean noSelected = checkboxTableViewer.getCheckedElements().length == 0;
        selectAll.setGrayed(!allSelected && !noSelected);
        if(allSelected) {
            selectAll.setSelection(allSelected);
        } else {
            selectAll.setSelection(!noSelected);
        }           
    }
}
