/*
 * Builds the advanced job options panel (enable check box, parallel run limit, retry on failure,
 * run timeout) and mirrors its widgets in int fields. Widget listeners call refresh, which enables
 * or disables dependent spinners and copies the current widget state into the fields, then fire a
 * property change with the new value to DomainBean listeners. The setters go the other way: they
 * store a value and set the radio buttons, check box and spinners to match, without calling
 * refresh. The getters only return the fields, so they reflect the last refresh or setter call.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import com.tellenia.dv.gui.admin.backend.utils.DomainBean;

import java.beans.PropertyChangeEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

@SuppressWarnings({ "nls" })
public class AdvancedJobForm extends DomainBean {
    // Parallel limit meaning no cap; setParallelRunsAllowed treats any value at or below it as
    // unlimited.
    public static final int INFINITE_LIMIT = -1;
    public static final int DEFAULT_RETRY_COUNTER = 3;
    public static final int DEFAULT_RETRY_DELAY = 30;
    public static final int DEFAULT_RUN_TIMEOUT = 0;
    // Upper bound for every spinner; larger parallel limits are clamped to it when shown.
    public static final int MAX_LIMIT = Integer.MAX_VALUE - 2;
    public static final String PARALLEL_LIMIT_PROPERTY = "parallelRunsAllowed";
    public static final String RETRY_COUNTER_PROPERTY = "retryCounter";
    public static final String RETRY_DELAY_PROPERTY = "retryDelay";
    public static final String ENABLED_PROPERTY = "enabled";

    // Encoded as INFINITE_LIMIT for unlimited, 0 for not allowed, or the custom spinner value.
    private int parallelRunsAllowed = INFINITE_LIMIT;
    private int retryCounter = DEFAULT_RETRY_COUNTER;
    private int retryDelay = DEFAULT_RETRY_DELAY;
    private int runTimeOut = DEFAULT_RUN_TIMEOUT;

    private Button unlimitedRb;
    private Button notAllowedRb;
    private Button customRb;
    private Spinner customSpinner;
    private Button retryOnFailureCb;
    private Spinner retryCounterSpinner;
    private Spinner retryDelaySpinner;
    private Spinner runTimeOutSpinner;
    private boolean enabled = true;
    private Button enabledButton;

    // Shared by the three radio buttons and the custom spinner, so any of them recomputes
    // parallelRunsAllowed before the event is fired with a null old value.
    protected SelectionAdapter parallelRunsAllowedListener = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
            refresh();
            firePropertyChange(new PropertyChangeEvent(AdvancedJobForm.this,
                    PARALLEL_LIMIT_PROPERTY, null, parallelRunsAllowed));
        }
    };

    protected SelectionAdapter retryCounterListener = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
            refresh();
            firePropertyChange(new PropertyChangeEvent(AdvancedJobForm.this,
                    RETRY_COUNTER_PROPERTY, null, retryCounter));
        }
    };

    protected SelectionAdapter retryDelayListener = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
            refresh();
            // Re-packs the spinner so its size fits the changed value.
            retryDelaySpinner.pack();
            firePropertyChange(new PropertyChangeEvent(AdvancedJobForm.this,
                    RETRY_DELAY_PROPERTY, null, retryDelay));
        }
    };

    protected SelectionAdapter runTimeoutListener = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
            refresh();
            runTimeOutSpinner.pack();
            firePropertyChange(new PropertyChangeEvent(AdvancedJobForm.this,
                    RETRY_DELAY_PROPERTY, null, runTimeOut));
        }
    };

    // The enabled check box sits in its own composite added directly to parent, ahead of the
    // option groups.
    public AdvancedJobForm(Composite parent) {

        Composite enabledButtonComposite = new Composite(parent, SWT.NONE);
        enabledButtonComposite.setLayout(new GridLayout());
        enabledButton = new Button(enabledButtonComposite, SWT.CHECK);
        enabledButton.setText("Enable this job");
        enabledButton.setSelection(enabled);
        enabledButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Only the field is updated; no property change is fired for this box.
                AdvancedJobForm.this.enabled = enabledButton.getSelection();
            }
        });

        Composite superContainer = new Composite(parent, SWT.NONE);
        superContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
        superContainer.setLayout(new GridLayout(1, false));
        // parallel run limiter
        Group container = new Group(superContainer, SWT.NONE);
        GridData layoutData = new GridData(GridData.FILL_BOTH);
        layoutData.horizontalSpan = 2;
        container.setLayoutData(layoutData);
        container.setLayout(new GridLayout(2, false));
        container.setText("Parallel runs allowed");

        unlimitedRb = new Button(container, SWT.RADIO);
        unlimitedRb.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
                false, false, 2, 1));
        unlimitedRb.setText("Unlimited");
        unlimitedRb.addSelectionListener(parallelRunsAllowedListener);

        notAllowedRb = new Button(container, SWT.RADIO);
        notAllowedRb.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
                false, false, 2, 1));
        notAllowedRb.setText("Job execution not allowed");
        notAllowedRb.addSelectionListener(parallelRunsAllowedListener);

        customRb = new Button(container, SWT.RADIO);
        customRb.setText("Custom");
        customRb.addSelectionListener(parallelRunsAllowedListener);
        // Custom is preselected, so before any setter runs the custom spinner is enabled and its
        // value defines the limit.
        customRb.setSelection(true);

        customSpinner = new Spinner(container, SWT.BORDER);
        customSpinner.setMinimum(1);
        customSpinner.setMaximum(MAX_LIMIT);
        customSpinner.addSelectionListener(parallelRunsAllowedListener);

        Group container2 = new Group(superContainer, SWT.NONE);
        // layoutData is the same object the parallel group uses, so this span also applies to that
        // group and to the retry group below.
        layoutData.horizontalSpan = 1;
        container2.setLayoutData(layoutData);
        container2.setLayout(new GridLayout(3, false));
        // retry limiter
        container = new Group(container2, SWT.NONE);
        container.setLayoutData(layoutData);
        container.setLayout(new GridLayout(4, false));
        container.setText("Retry on failure");

        retryOnFailureCb = new Button(container, SWT.CHECK);
        retryOnFailureCb.setLayoutData(new GridData(SWT.LEFT,
                SWT.CENTER, true, false, 4, 1));
        retryOnFailureCb.setText("Retry on failure");
        retryOnFailureCb.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                refresh();
            }
        });

        Label titleLabel = new Label(container, SWT.NONE);
        titleLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
                false, false, 1, 1));
        titleLabel.setText("Retry Counter");

        retryCounterSpinner = new Spinner(container, SWT.BORDER);
        retryCounterSpinner.setSelection(retryCounter);
        retryCounterSpinner.setMinimum(0);
        retryCounterSpinner.setMaximum(MAX_LIMIT);
        // Disabled until the retry check box is ticked; refresh keeps both retry spinners in step
        // with it.
        retryCounterSpinner.setEnabled(false);
        retryCounterSpinner.addSelectionListener(retryCounterListener);

        titleLabel = new Label(container, SWT.NONE);
        titleLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
                false, false, 1, 1));
        titleLabel.setText("Retry Delay (seconds)");

        retryDelaySpinner = new Spinner(container, SWT.BORDER);
        retryDelaySpinner.setSelection(retryDelay);
        retryDelaySpinner.setMinimum(0);
        retryDelaySpinner.setMaximum(MAX_LIMIT);
        retryDelaySpinner.setEnabled(false);
        retryDelaySpinner.addSelectionListener(retryDelayListener);

        titleLabel = new Label(container2, SWT.NONE);
        titleLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
                false, false, 1, 1));
        titleLabel.setText("Run Timeout (minutes)");

        runTimeOutSpinner = new Spinner(container2, SWT.BORDER);
        runTimeOutSpinner.setSelection(runTimeOut);
        runTimeOutSpinner.setMinimum(0);
        runTimeOutSpinner.setMaximum(MAX_LIMIT);
        // Unlike the retry spinners, this one is not tied to any check box.
        runTimeOutSpinner.setEnabled(true);
        runTimeOutSpinner.addSelectionListener(runTimeoutListener);

        // Initial sync from the widgets. The retry box starts unticked, so retryCounter and
        // retryDelay become 0 here, while their spinners still show 3 and 30.
        refresh();
    }

    // Disabled retry settings map to 0 retries and 0 delay. For example, unticking the box while
    // the counter spinner shows 5 makes getRetryCounter return 0, and the spinner keeps showing 5.
    protected void refresh() {
        customSpinner.setEnabled(customRb.getSelection());
        retryCounterSpinner.setEnabled(retryOnFailureCb.getSelection());
        retryDelaySpinner.setEnabled(retryOnFailureCb.getSelection());

        parallelRunsAllowed = getLimitValue(parallelRunsAllowed);

        retryCounter = retryOnFailureCb.getSelection() ? retryCounterSpinner
                .getSelection() : 0;
        retryDelay = retryOnFailureCb.getSelection() ? retryDelaySpinner
                .getSelection() : 0;
        runTimeOut = runTimeOutSpinner.getSelection();
    }

    public int getParallelRunsAllowed() {
        return this.parallelRunsAllowed;
    }

    public int getRetryCounter() {
        return this.retryCounter;
    }

    public int getRetryDelay() {
        return this.retryDelay;
    }

    // Writes its argument into the field, then returns a value derived from the radios; refresh
    // then overwrites the field with that result. If no radio is selected, the argument is
    // returned unchanged. For example, Custom with the spinner at 4 gives 4, and not allowed gives
    // 0.
    private int getLimitValue(int parallelRunsAllowed) {

        this.parallelRunsAllowed = parallelRunsAllowed;
        if (unlimitedRb.getSelection()) {
            parallelRunsAllowed = INFINITE_LIMIT;
        } else if (notAllowedRb.getSelection()) {
            parallelRunsAllowed = 0;
        } else if (customRb.getSelection()) {
            parallelRunsAllowed = customSpinner.getSelection();
        }

        return parallelRunsAllowed;
    }

    // All radios are cleared first so that exactly one ends up selected. For example, -1 or any
    // lower value selects Unlimited, 0 selects not allowed, 7 selects Custom with the spinner at
    // 7, and Integer.MAX_VALUE shows MAX_LIMIT. The field keeps the raw argument. SWT setSelection
    // raises no selection event, so no listener or refresh runs here.
    public void setParallelRunsAllowed(int parallelRunsAllowed) {
        this.parallelRunsAllowed = parallelRunsAllowed;
        unlimitedRb.setSelection(false);
        notAllowedRb.setSelection(false);
        customRb.setSelection(false);
        customSpinner.setEnabled(false);

        if (parallelRunsAllowed <= INFINITE_LIMIT) {
            unlimitedRb.setSelection(true);
            customSpinner.setEnabled(false);
        } else if (parallelRunsAllowed == 0) {
            notAllowedRb.setSelection(true);
            customSpinner.setEnabled(false);
        } else {
            customRb.setSelection(true);
            customSpinner.setEnabled(true);
            customSpinner
                    .setSelection(parallelRunsAllowed > MAX_LIMIT ? MAX_LIMIT
                            : parallelRunsAllowed);
        }
    }

    // A count above 0 ticks the retry box, enables both spinners and shows the count. A count of 0
    // or less leaves the box unticked and both spinners disabled, and the spinner value is left
    // unchanged.
    public void setRetryCounter(int retryCounter) {
        this.retryCounter = retryCounter;
        retryOnFailureCb.setSelection(false);
        retryCounterSpinner.setEnabled(false);
        retryDelaySpinner.setEnabled(false);
        if (this.retryCounter > 0) {
            retryOnFailureCb.setSelection(true);
            retryCounterSpinner.setEnabled(true);
            retryDelaySpinner.setEnabled(true);
            retryCounterSpinner.setSelection(this.retryCounter);
        }
    }

    // Resets and re-derives the same check box and spinners as setRetryCounter, based on the delay
    // alone. When both setters run, the later call decides whether the box is ticked.
    public void setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
        retryOnFailureCb.setSelection(false);
        retryCounterSpinner.setEnabled(false);
        retryDelaySpinner.setEnabled(false);
        if (this.retryDelay > 0) {
            retryOnFailureCb.setSelection(true);
            retryCounterSpinner.setEnabled(true);
            retryDelaySpinner.setEnabled(true);
            retryDelaySpinner.setSelection(this.retryDelay);
        }
    }

    public int getRunTimeOut() {
        return this.runTimeOut;
    }

    // Values of 0 or less are stored in the field but leave the spinner at its current value,
    // which starts at DEFAULT_RUN_TIMEOUT.
    public void setRunTimeOut(int runTimeOut) {
        this.runTimeOut = runTimeOut;
        if (this.runTimeOut > 0) {
            runTimeOutSpinner.setSelection(this.runTimeOut);
        }
    }

    // Updates the check box without triggering its selection listener, since SWT setSelection
    // sends no selection event.
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        enabledButton.setSelection(enabled);
    }

    public boolean enabled() {
        return this.enabled;
    }

}
