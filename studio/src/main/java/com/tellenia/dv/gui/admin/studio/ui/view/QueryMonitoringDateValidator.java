/*
 * Checks the query monitoring view's start-time range and flags it when the from value is later
 * than the to value. It puts hidden error decorations on the two date labels, then listens to the
 * date filter check buttons and to the four date and time pickers. When filters are enabled and
 * the range is inverted, it shows both decorations, writes a notice in the progress label and
 * disables the sash form. It undoes all three once the range is valid again or a date filter is
 * switched off.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.Arrays;
import java.util.Date;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DateTime;

class QueryMonitoringDateValidator {

    private static final String START_DATE_VALIDATION_ERROR_TEXT = "Start date should be less than end date";
    private static final String END_DATE_VALIDATION_ERROR_TEXT = "End date should be greater than start date";
    private static final String DISABLED_SEARH_ERROR_TEXT = "Search is disabled because dates are invalid. Start date should be less than end date.";

    private final QueryMonitoringView queryView;
    private ControlDecoration startDateErrorDecorator;
    private ControlDecoration endDateErrorDecorator;

    QueryMonitoringDateValidator(QueryMonitoringView queryView) {
        this.queryView = queryView;
        init();
    }

    /**
     * The decorations are created before the listeners are registered, because both listeners show
     * or hide them.
     */
    void init() {
        decorateDateLabels();
        registerDateFilterListener();
        registerDateChangeListener();
    }

    boolean areDatesInvalid() {
        Date startTimeFrom = queryView.getStartTimeFrom();
        Date startTimeTo = queryView.getStartTimeTo();
        // Only a from time strictly after the to time is invalid: from 10:00 to 09:59 is rejected,
        // while 10:00 to 10:00 passes.
        return startTimeFrom.after(startTimeTo);
    }

    private void decorateDateLabels() {
        startDateErrorDecorator = new ControlDecoration(queryView.getStartDateFromLabel(), SWT.TOP | SWT.RIGHT);
        decorateDateLabel(startDateErrorDecorator, START_DATE_VALIDATION_ERROR_TEXT);
        // The second decoration sits on the start-date-to label, because the range being checked
        // is the start time's from and to values.
        endDateErrorDecorator = new ControlDecoration(queryView.getStartDateToLabel(), SWT.TOP | SWT.RIGHT);
        decorateDateLabel(endDateErrorDecorator, END_DATE_VALIDATION_ERROR_TEXT);
    }

    /**
     * Uses the platform's standard error icon, and each decoration starts out hidden.
     */
    private void decorateDateLabel(ControlDecoration controlDecoration, String errorText) {
        FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault()
                .getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
        Image img = fieldDecoration.getImage();
        controlDecoration.setImage(img);
        controlDecoration.setDescriptionText(errorText);
        controlDecoration.hide();
    }

    private void showDateValidationError() {
        startDateErrorDecorator.show();
        endDateErrorDecorator.show();

        queryView.getProgress().setLabel(DISABLED_SEARH_ERROR_TEXT);
        // Disabling the whole sash form blocks searching while the range is invalid.
        UiTools.deepEnable(queryView.getSashForm(), false);
    }

    private void hideDateValidationError() {
        startDateErrorDecorator.hide();
        endDateErrorDecorator.hide();

        queryView.getProgress().setLabel(
                "Please type in your search terms. Hint: configure the live search delay at Preferences -> Query logs.");
        // Re-enables the sash form and puts the search hint back in the progress label.
        UiTools.deepEnable(queryView.getSashForm(), true);
    }

    private void registerDateFilterListener() {
        SelectionListener dateFilterListener = new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                Button dateFilterButton = (Button)e.widget;
                // Both decorations are always shown and hidden together, so the start decoration's
                // visibility stands for the error state.
                if (!dateFilterButton.getSelection() && startDateErrorDecorator.isVisible()) {
                    //date filters are switched off, error labels should be hidden and UI enabled
                    hideDateValidationError();
                } else {
                    // Otherwise the check runs again, so turning a filter on while the range is
                    // inverted shows the error.
                    if (queryView.areFiltersEnabled() && areDatesInvalid()) {
                        showDateValidationError();
                    }
                }
            }
        };
        queryView.getStartDateFromFilterEnable().addSelectionListener(dateFilterListener);
        queryView.getStartDateToFilterEnable().addSelectionListener(dateFilterListener);
    }

    private void registerDateChangeListener() {
        SelectionListener dateChangeListener = new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Runs after every date or time change; hiding is skipped when no error is
                // showing.
                if (queryView.areFiltersEnabled() && areDatesInvalid()) {
                    showDateValidationError();
                } else if (startDateErrorDecorator.isVisible()) {
                    // no date validation errors
                    hideDateValidationError();
                }
            }
        };
        // All four pickers share one listener.
        for (DateTime dateTime : Arrays.asList(queryView.getStartDate(), queryView.getStartTime(), queryView.getEndDate(),
                queryView.getEndTime())) {
            dateTime.addSelectionListener(dateChangeListener);
        }
    }

}
