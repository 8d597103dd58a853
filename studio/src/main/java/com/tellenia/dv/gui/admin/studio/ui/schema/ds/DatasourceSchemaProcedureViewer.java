/*
 * Shows one schema's stored procedures as a list part. The schema name is read from the part's
 * persisted state before the base class builds the controls. The input is the schema's procedures
 * in sorted order, and the details pane is always a ProcedureDetailsViewer. Settings come from
 * ProcedureSchemaViewerSettings, which turns cardinality off. generateId builds the part id from
 * the schema name, with a ".procedure" suffix.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema.ds;

import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.preferences.SchemaViewerSettings;
import com.tellenia.dv.gui.admin.studio.ui.schema.AbstractDatasourceViewer;
import com.tellenia.dv.gui.admin.studio.ui.schema.ProcedureDetailsViewer;
import com.tellenia.dv.gui.admin.studio.ui.schema.TableDetailsViewer;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

public class DatasourceSchemaProcedureViewer extends AbstractDatasourceViewer {

    @Inject
    public DatasourceSchemaProcedureViewer(MPart part) {
        this(part,"Schema");
    }

    protected DatasourceSchemaProcedureViewer(MPart part,String titlePrefix) {
        // Shows original descriptions, hides cardinalities and uses "Procedures" as the caption.
        super(true, false,"Procedures",part,titlePrefix);
    }

    protected DatasourceSchemaProcedureViewer(boolean showOriginalDescription, boolean showCardinalities,
                                          String caption, MPart part,String titlePrefix) {
        super(showOriginalDescription, showCardinalities, caption,part,titlePrefix);
    }

    @PostConstruct
    public void createControls(Composite parent, MPart part) {
        // The schema name is stored under the key "intpuURI" and must be set before the controls
        // are created under the part's element id.
        String input = part.getPersistedState().get("intpuURI");
        setSchemaName(input);
        createControls(parent,part.getElementId());
    }

    @Override
    protected SchemaViewerSettings getSettings() {
        // Made through ContextInjectionFactory, so the settings object's injected members resolve
        // from this viewer's context.
        return ContextInjectionFactory.make(ProcedureSchemaViewerSettings.class, context);
    }

    @Override
    protected TableDetailsViewer createDetailsViewer(SashForm sashForm,
                                                     SelectionAwareMenuManager menuManager,
                                                     SchemaViewerSettings schemaViewerSettings) {
        return new ProcedureDetailsViewer(sashForm, backEnd, selectionService, menuManager, schemaViewerSettings);
    }

    @Override
    public List<Table> getInput(Schema schema) {
        // The raw List cast lets procedures be returned as List<Table>. Natural ordering requires
        // them to be Comparable.
        return  (List) schema.getProcedures().stream().sorted().collect(Collectors.toList());
    }


    public static String generateId(Schema schema){
        // For a virtual schema named "hr" the result is
        // "com.tellenia.dv.gui.admin.studio.part.DatasourceSchemaViewer.virtual.hr.procedure".
        // Otherwise the result is "...DatasourceSchemaViewer.hr.procedure".
        if (schema instanceof  VirtualSchema){
            return new StringBuilder()
                    .append("com.tellenia.dv.gui.admin.studio.part.DatasourceSchemaViewer")
                    .append(".virtual.")
                    .append(schema.getName())
                    .append(".procedure")
                    .toString();
        }
        return new StringBuilder()
                .append("com.tellenia.dv.gui.admin.studio.part.DatasourceSchemaViewer")
                .append(".")
                .append(schema.getName())
                .append(".procedure")
                .toString();
    }

}
