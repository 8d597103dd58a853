/*
 * Builds a tabbed details panel whose four tabs each host one editor for a view definition
 * (sources, output columns, joins, SQL), all bound to the same ViewModel. The first three editors
 * also share one selection manager, while the SQL tab gets only the model. goTo lets callers bring
 * a given tab to the front.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor;

import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.ViewModel;

import javax.inject.Inject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * SWT GUI that contains a tabbed list of the view definition details: sources, output columns, joins and SQL.
 * 
 */
public class ViewBuilderDetails extends Composite {

    /**
     * Tab items are kept as fields so goTo can select them after construction.
     */
    private TabFolder tabFolder;
    private TabItem tbtmSources;
    private TabItem tbtmOutput;
    private TabItem tbtmJoin;
    private TabItem tbtmSQL;

    @Inject
    public ViewBuilderDetails(Composite parent, ViewModel model, ViewBuilderSelectionManager selectionManager) {
        super(parent, SWT.NONE);
        this.setLayout(new FillLayout(SWT.HORIZONTAL));
        tabFolder = new TabFolder(this, SWT.NONE);

        // Tabs appear in the order they are created, so Sources is first and SQL last.
        tbtmSources = new TabItem(tabFolder, SWT.NONE);
        tbtmSources.setText("Sources");
        SourcesSettings sourcesPanel = new SourcesSettings(tabFolder, model, selectionManager);
        tbtmSources.setControl(sourcesPanel);

        tbtmOutput = new TabItem(tabFolder, SWT.NONE);
        tbtmOutput.setText("Output columns");
        OutputSettings outputPanel = new OutputSettings(tabFolder, model, selectionManager);
        tbtmOutput.setControl(outputPanel);
        
        tbtmJoin = new TabItem(tabFolder, SWT.NONE);
        tbtmJoin.setText("Joins");
        JoinSettings joinPanel = new JoinSettings(tabFolder, model, selectionManager);
        tbtmJoin.setControl(joinPanel);

        tbtmSQL = new TabItem(tabFolder, SWT.NONE);
        tbtmSQL.setText("SQL");
        SQLView sqlPanel = new SQLView(tabFolder, model);
        tbtmSQL.setControl(sqlPanel);

    }

    /**
     * Maps a ViewBuilder place to its tab: COLUMNS, JOINS and SQL each select their tab. Any other
     * place, including any that would match Sources, leaves the current selection unchanged.
     */
    public void goTo(ViewBuilder.Place place) {
        switch (place) {
            case COLUMNS: 
                tabFolder.setSelection(tbtmOutput);
                break;
            case JOINS: 
                tabFolder.setSelection(tbtmJoin);
                break;
            case SQL: 
                tabFolder.setSelection(tbtmSQL);
                break;
            default:
                // do nothing
                break;
        }
    }

}
