/*
 * Wizard page that shows an SQL job's description in a text field and its script in a full SQL
 * editor, and hands both back through getJobDescription and getScript. Scripts are kept with ';'
 * between statements: when shown and when read, replaceWithJobSeparator rewrites any ';;' that
 * ends a command region of the editor document into ';'. Read-only mode and setShowAdvancedOptions
 * must be set before createControl runs, because both take effect only while the controls are
 * built. getAdvancedJobForm returns null until the collapsible panel's renderControls has run.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor;

import com.tellenia.dv.gui.admin.backend.Jobs.SqlJob;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.CollapsibleDialogPanel;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.ICollapsiblePanelListener;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.job.AdvancedJobForm;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.SQLCommandPartitionScanner;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.SQLContentProvider;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TypedRegion;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditSQLJobWizardPage extends WizardPage {

    private static final Logger LOG = LoggerFactory.getLogger( EditSQLJobWizardPage.class );

    private Text descriptionText;

    private StyledText scriptText;

    private SQLEditor sqlEditor;

    private String script;

    private String description;

    private boolean readOnly;

    private IEclipseContext context;

    private boolean showAdvancedOptions = false;

    private SqlJob job = null;

    private AdvancedJobForm advancedJobForm;

    /**
     * Takes the script and description from the job, then keeps the job so the advanced options
     * panel can prefill its form. The job must not be null, since its getters are called first.
     */
    public EditSQLJobWizardPage( SqlJob job,
                                 boolean readOnly,
                                 IEclipseContext context ) {
        this( job.getSql(), job.getDescription(), readOnly, context );
        this.job = job;
    }

    /**
     * Only stores values. No widgets exist until createControl, so the script and description are
     * first shown there.
     */
    public EditSQLJobWizardPage( String script,
                                 String description,
                                 boolean readOnly,
                                 IEclipseContext context ) {
        super( "wizardPage" );
        this.script = script;
        this.description = description;
        this.readOnly = readOnly;
        setTitle( "SQL job summary" );
        setDescription( readOnly ? "Define SQL job description" : "Update SQL job description or script" );
        this.context = context;
    }

    /**
     * An empty field is reported as null, so an empty description counts as absent. This must be
     * called after createControl, because descriptionText is null before it.
     */
    public String getJobDescription() {
        if (descriptionText.getText().isEmpty())
            return null;

        return descriptionText.getText();
    }

    /**
     * Reads the live editor document, so the result includes user edits. The normalization
     * rewrites that document in place, turning a trailing ';;' on each command into ';'.
     */
    public String getScript() {
        return replaceWithJobSeparator( sqlEditor.getSQLDocument() );
    }

    @Override
    public void createControl( Composite parent ) {
        super.setImageDescriptor( UiTools.getPNGImageDescriptor( "editschedule64" ) );

        Composite container = new Composite( parent, SWT.NONE );										// Create wizard container

        setControl( container );

        container.setLayout( new GridLayout( 2, false ) );

        Label descriptionLabel = new Label( container, SWT.NONE );
        descriptionLabel.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, false, false, 2, 1 ) );
        descriptionLabel.setText( "Description" );
        descriptionLabel.setToolTipText( "Human readable description, may be left empty" );

        descriptionText = new Text( container, SWT.BORDER );
        descriptionText.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 2, 1 ) );
        // A null description is shown as an empty field, which getJobDescription turns back into
        // null.
        descriptionText.setText( description != null ? description : "" );

        Label scriptLabel = new Label( container, SWT.NONE );
        scriptLabel.setText( "Script" );
        scriptLabel.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, false, false, 2, 1 ) );

        sqlEditor = SQLEditor.getFullEditor( container, SWT.BORDER, false );
        sqlEditor.initialize( true, true, true );
        // The content provider is built by dependency injection from the page's Eclipse context,
        // so its injected fields come from that context.
        SQLContentProvider contentProvider = ContextInjectionFactory.make( SQLContentProvider.class, context );
        contentProvider.setStatementSeparator( ";" );
        sqlEditor.setContentProvider( contentProvider );
        sqlEditor.setStatementSeparator( ";" );
        sqlEditor.getControl().setLayoutData( new GridData( GridData.FILL_BOTH ) );

        scriptText = sqlEditor.getTextWidget();

        UiTools.enableCtrlAfor( scriptText );

        // In read-only mode the script stays visible but cannot be edited; the description field
        // stays editable either way.
        scriptText.setEditable( !readOnly );

        // Must run after the editor exists, since setScript writes into its text widget and reads
        // its document.
        setScript();

        // The flag is read only here, so setShowAdvancedOptions has no effect once the controls
        // exist.
        if (isShowAdvancedOptions()) {
            createAdvancedOptionsPanel( container );
        }

        getShell().setMinimumSize( IAppConstants.Sizes.getGenericWizardPage() );

    }

    private void createAdvancedOptionsPanel( final Composite container ) {

        // The wizard container is cast to a JFace Dialog, so this panel needs a dialog-hosted
        // wizard. The generic dialog size is the baseline minimum that the collapse listener works
        // from.
        final Dialog dialog = (Dialog)getContainer();
        final Point point = IAppConstants.Sizes.getGenericDialog();
        final CollapsibleDialogPanel advancedPanel =

        new CollapsibleDialogPanel( dialog, container ) {

            @Override
            protected void renderControls( final Composite panel ) {

                panel.setLayout( new GridLayout() );

                advancedJobForm = new AdvancedJobForm( panel );    		
                // instanceof is false for a null job, so a page built from a bare script and
                // description leaves the form at its defaults. The form is enabled exactly when
                // the job is not disabled.
                if( job instanceof SqlJob ) {
                    advancedJobForm.setParallelRunsAllowed( job.getParallelRunsAllowed() );
                    advancedJobForm.setRetryCounter( job.getRetryCounter() );
                    advancedJobForm.setRetryDelay( job.getRetryDelay() );
                    advancedJobForm.setRunTimeOut( job.getRunTimeOut() );
                    advancedJobForm.setEnabled( !job.disabled() ); 
                }
            }
        };

        advancedPanel.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, false, false, 2, 1 ) );

        // Measured before any expansion; the listener adds only the growth beyond this height.
        final int advancedPanelInitialHeight = advancedPanel.computeSize( SWT.DEFAULT, SWT.DEFAULT ).y;

        advancedPanel.addCollapseListener( new ICollapsiblePanelListener() {

            @Override
            public void handleEvent( boolean expanded, boolean pre ) {
                // After expanding, the minimum shell height grows by the panel's extra height.
                // With a baseline of 500, an initial panel height of 30 and an expanded height of
                // 180, the minimum becomes 500 + 180 - 30 = 650. A new Point is made so the shared
                // baseline is not changed.
                if( expanded && !pre ) {
                    Point size = new Point( point.x, point.y );
                    Point advancedPanelSize = advancedPanel.computeSize( SWT.DEFAULT, SWT.DEFAULT );
                    size.y = size.y + advancedPanelSize.y - advancedPanelInitialHeight;
                    getShell().setMinimumSize( size );
                }

                // Just before collapsing, the baseline minimum is restored.
                if( !expanded && pre ) {
                    getShell().setMinimumSize( point );
                }
            }

        } );

    }

    /**
     * Loads the raw script into the widget so the editor document holds it, then normalizes
     * separators in that document. It stores the result in the script field and shows it. From
     * then on the field holds the normalized text, which replaceWithJobSeparator returns as its
     * fallback.
     */
    private void setScript() {
        scriptText.setText( script );

        script = replaceWithJobSeparator( sqlEditor.getSQLDocument() );

        scriptText.setText( script );

    }

    /**
     * Regions come from one scan of the unmodified document, so each replacement of ';;' by ';'
     * shifts later regions left by one, and delta carries that shift. Example: command regions
     * ending at 20 and 45 give a check at 18 and a replacement, which sets delta to -1. The next
     * check is at 45 - 2 - 1 = 42. Only sql_command_code regions whose last two characters are
     * ';;' are changed.
     */
    private String replaceWithJobSeparator( Document document ) {
        // The editor separator is ';;' only while regions are processed. The finally block and the
        // reset after the loop set it back to ';' on both return paths.
        sqlEditor.setStatementSeparator( ";;" );
        TypedRegion regions[] = (TypedRegion[]) SQLCommandPartitionScanner.getDocumentRegions( document );
        int delta = 0;
        for (TypedRegion region: regions) {
            final String type = region.getType();
            if ("sql_command_code".equals( type )) {
                final int offset = region.getOffset() + region.getLength() - ";;".length() + delta;
                try {
                    if (";;".equals( document.get( offset, ";;".length() ) )) {
                        document.replace( offset, ";;".length(), ";" );
                        delta += ";".length() - ";;".length();
                    }
                } catch (BadLocationException e) {
                    LOG.error( "Can't parse SQL script and replace separator", e );
                    // On a bad offset, the stored script field is returned instead of the document
                    // text.
                    return script;
                } finally {
                    sqlEditor.setStatementSeparator( ";" );
                }
            }
        }
        sqlEditor.setStatementSeparator( ";" );
        return document.get();
    }

    public void setShowAdvancedOptions( boolean showAdvancedOptions ) {
        this.showAdvancedOptions = showAdvancedOptions;
    }

    public boolean isShowAdvancedOptions() {
        return showAdvancedOptions;
    }

    /**
     * Null until the advanced panel has rendered its controls, and null whenever advanced options
     * are off.
     */
    public AdvancedJobForm getAdvancedJobForm() {
        return advancedJobForm;
    }
}
