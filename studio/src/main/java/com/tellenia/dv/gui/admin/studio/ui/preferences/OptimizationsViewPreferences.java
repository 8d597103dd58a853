/*
 * Lets the user tune how optimizations are split into high, middle and low priority and choose the
 * optimization table's orientation, all kept in the instance-scope preference node
 * "optimizations.priority". createContents loads the stored values into two percentage scales, a
 * minimum-frequency spinner and a checkbox. Every change to a scale or the spinner goes through
 * updateControls, which keeps the low bound at or below the high bound and rewrites the
 * explanatory notices. performOk stores the scale values back as fractions, flushes the node and,
 * if the back end is initialized, asks its job service to refresh.
 */
package com.tellenia.dv.gui.admin.studio.ui.preferences;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;

import javax.inject.Inject;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Spinner;
import org.osgi.service.prefs.BackingStoreException;

public class OptimizationsViewPreferences extends PreferencePage {

    private static final String MIN_FREQUENCY = "Minimal low priority upper bound (absolute)";
    private static final String HIRATIO_LABEL = "High priority lower bound";
    private static final String MIDRATIO_LABEL = "Low priority upper bound";
    /**
     * In these format strings %d takes a percentage or the frequency, %n is a line break, and %%
     * prints a literal percent sign.
     */
    private static final String HIRATIO_NOTICE =  "Optimizations with the position >= %d%% in the list are considered%nHIGH priority (top %d%% of all optimizations in the list)";
    private static final String MIDRATIO_NOTICE = "Optimizations with the position between %d%% and %d%% are%nconsidered MIDDLE priority";
    private static final String LOWRATIO_NOTICE = "Optimizations with the position between 0%% and %d%% are %nconsidered LOW priority. If an optimization has a %nfrequency <= %d, it is considered LOW priority %n(overrides low priority upper bound)";
    
    private Label lblHighPriorityRatio;
    private Scale hiRatioScale;
    private Label lblMidPriorityRatio;
    private Scale lowRatioScale;
    private Spinner minFreqspinner;
    /**
     * Obtained once in the constructor and used both to load values in createContents and to save
     * them in performOk.
     */
    private IEclipsePreferences prefs;
    private CLabel hiPriorityNotice;
    private CLabel midPriorityNotice;
    private CLabel lowPriorityNotice;
    private Button optimizationHorizanotalOrientation;
    /**
     * Set at the end of createContents; performOk saves nothing until then, because the widgets
     * are still null.
     */
    private boolean wasShown = false;

    @Inject
    private IBackEnd backEnd;
    private Label noticeHeader;
     
    public OptimizationsViewPreferences() {
        super("Optimizations");
        this.prefs = InstanceScope.INSTANCE
                .getNode("optimizations.priority");
        setImageDescriptor(UiTools.getPNGImageDescriptor("optimizations"));
    }

    @Override
    public Control createContents(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        container.setLayout(new GridLayout());
        
        // A missing key means vertical orientation (false).
        boolean orientation = prefs.getBoolean("ui.optimizationview.orientation.horizontal", false);
        
        optimizationHorizanotalOrientation = new Button(container, SWT.CHECK);
        optimizationHorizanotalOrientation.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        optimizationHorizanotalOrientation.setSelection(orientation);
        optimizationHorizanotalOrientation.setText("Optimization table horizontal orientation.");
            
        Group grpPriorityAdjustment = new Group(container, SWT.NONE);
        grpPriorityAdjustment.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        grpPriorityAdjustment.setText("Priority adjustment");
        // Each row has four cells: label, "0%", scale and "100%"; the spinner panel and the
        // notices span all four.
        GridLayout gl_grpPriorityAdjustment = new GridLayout(4, false);
        grpPriorityAdjustment.setLayout(gl_grpPriorityAdjustment);
        
        lblHighPriorityRatio = new Label(grpPriorityAdjustment, SWT.NONE);        
        lblHighPriorityRatio.setText(HIRATIO_LABEL);

        Label percentLabel = new Label(grpPriorityAdjustment, SWT.NONE);
        percentLabel.setText("0%");

        hiRatioScale = new Scale(grpPriorityAdjustment, SWT.NONE);
        hiRatioScale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Stored as a fraction with a default of 0.85 and shown as a whole percent, so 0.853
        // becomes 85.3 and rounds to 85; the scale keeps SWT's default 0 to 100 range.
        double hiRatio = 100.0 * prefs.getDouble(
                "optimizations.priority.hi",
                0.85);
        this.hiRatioScale.setSelection((int) Math.round(hiRatio));

        hiRatioScale.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateControls();
            }
        });

        percentLabel = new Label(grpPriorityAdjustment, SWT.NONE);
        percentLabel.setText("100%");

        lblMidPriorityRatio = new Label(grpPriorityAdjustment, SWT.NONE);
        lblMidPriorityRatio.setText(MIDRATIO_LABEL);

        percentLabel = new Label(grpPriorityAdjustment, SWT.NONE);
        percentLabel.setText("0%");

        lowRatioScale = new Scale(grpPriorityAdjustment, SWT.NONE);
        lowRatioScale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // The "mid" key holds the low-priority upper bound, with a default of 0.5, which shows as
        // 50.
        double midRatio = 100.0 * prefs.getDouble(
                "optimizations.priority.mid",
                0.5);
        this.lowRatioScale.setSelection((int) Math.round(midRatio));

        lowRatioScale.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateControls();
            }
        });

        percentLabel = new Label(grpPriorityAdjustment, SWT.NONE);
        percentLabel.setText("100%");

        Composite minFreqPanel = new Composite(grpPriorityAdjustment, SWT.NONE);
        minFreqPanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4,1));
        minFreqPanel.setLayout(UiTools.createZeroMarginGridLayout(2));
        Label lblMinFreq = new Label(minFreqPanel, SWT.NONE);
        lblMinFreq.setText(MIN_FREQUENCY);
        lblMinFreq.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        minFreqspinner = new Spinner(minFreqPanel, SWT.BORDER);
        // The range is 0 to 1000 (the minimum is SWT's default), with a step of 5 and a page step
        // of 20.
        minFreqspinner.setPageIncrement(20);
        minFreqspinner.setIncrement(5);
        minFreqspinner.setMaximum(1000);
        long minFreq = prefs.getLong("optimizations.priority.minfreq",
                20L);
        // The stored long is cast to int; the spinner clamps a value such as 1500 to its maximum
        // of 1000.
        minFreqspinner.setSelection((int) minFreq);
        
        minFreqspinner.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateControls();
            }
        });
        
        // Acts as a spacer: it fills one cell of a new row, and the four-column header after it
        // cannot fit there, so it wraps to the row below.
        new Label(grpPriorityAdjustment,SWT.NONE);
        
        noticeHeader = new Label(grpPriorityAdjustment, SWT.NONE);
        noticeHeader.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4,1));
        noticeHeader.setText("To calculate priorities all optimizations are sorted by their frequency");
        
        hiPriorityNotice = new CLabel(grpPriorityAdjustment, SWT.WRAP);
        hiPriorityNotice.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4,1));
        hiPriorityNotice.setImage(UiTools.getPNGImage("priority_0"));
        midPriorityNotice = new CLabel(grpPriorityAdjustment, SWT.NONE);
        midPriorityNotice.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4,1));
        midPriorityNotice.setImage(UiTools.getPNGImage("priority_1"));        
        lowPriorityNotice = new CLabel(grpPriorityAdjustment, SWT.NONE);
        lowPriorityNotice.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4,1));
        lowPriorityNotice.setImage(UiTools.getPNGImage("priority_2"));
        
        // Needed once here so the labels show their percentages and the notices have text before
        // the user changes anything.
        updateControls();
        wasShown = true;
        return container;
    }

    /**
     * Only the low scale is ever moved: if low ends up above high, whichever scale the user
     * dragged, low snaps to high, so high 60 with low 70 becomes low 60. The labels and all three
     * notices are then rebuilt from the current values.
     */
    private void updateControls() {
        if (this.lowRatioScale.getSelection() > this.hiRatioScale
                .getSelection()) {
            this.lowRatioScale.setSelection(this.hiRatioScale.getSelection());
        }
        lblHighPriorityRatio.setText(HIRATIO_LABEL+" ("+hiRatioScale.getSelection()+"%)");
        lblMidPriorityRatio.setText(MIDRATIO_LABEL+" ("+lowRatioScale.getSelection()+"%)");
        
        // With high at 85 this reads "position >= 85%" and "top 15%", since the second value is
        // 100 minus the high bound.
        hiPriorityNotice.setText(String.format(HIRATIO_NOTICE, hiRatioScale.getSelection(),100-hiRatioScale.getSelection()));
        // pack and then laying out the parent let the wrapping high-priority notice take its new
        // size.
        hiPriorityNotice.pack();
        hiPriorityNotice.getParent().layout();
        
        midPriorityNotice.setText(String.format(MIDRATIO_NOTICE, lowRatioScale.getSelection(),hiRatioScale.getSelection()));
        lowPriorityNotice.setText(String.format(LOWRATIO_NOTICE, lowRatioScale.getSelection(),minFreqspinner.getSelection()));
        
    }
    
    @Override
    public boolean performOk() {
        if (wasShown) {
            // the low ratio is kept <= the high ratio by updateControls
            prefs.putDouble("optimizations.priority.hi",
                    hiRatioScale.getSelection() / 100.0);
    
            prefs.putDouble("optimizations.priority.mid",
                    lowRatioScale.getSelection() / 100.0);
    
            prefs.putLong("optimizations.priority.minfreq",
                    minFreqspinner.getSelection());
            prefs.putBoolean("ui.optimizationview.orientation.horizontal",
                    optimizationHorizanotalOrientation.getSelection());
            try {
                // A failed flush is reported through ExceptionUtils together with a supplier of
                // the server version, and the job refresh below is still attempted.
                prefs.flush();
            } catch (BackingStoreException e) {
                ExceptionUtils.handleException(e,"Preferences not save",()->ServerVersion.getServerVersion(backEnd));
            }
            // The refresh is requested only on an initialized back end. A refresh failure is
            // reported, and the super.performOk result is returned either way.
            if(backEnd.isInitialized()) {
                try {
                    backEnd.getJobService().refresh();
                } catch(BackEndException e) {
                    ExceptionUtils.handleException(e, "Optimizations not refreshed",()->ServerVersion.getServerVersion(backEnd));
                }
            }
        }
        
        return super.performOk();
    }
    
    @Override
    protected void performDefaults() {
        // These are the same defaults createContents uses for missing keys (20, 0.5, false, 0.85);
        // only the widgets change, and nothing is stored until performOk.
        minFreqspinner.setSelection(20);
        double midRatio = 50.0;
        lowRatioScale.setSelection((int) Math.round(midRatio));
        optimizationHorizanotalOrientation.setSelection(false);
        double hiRatio = 85.0;
        this.hiRatioScale.setSelection((int) Math.round(hiRatio));
        // Re-applies the low-not-above-high rule and rewrites the labels and notices for the
        // default values.
        updateControls();
    }

}
