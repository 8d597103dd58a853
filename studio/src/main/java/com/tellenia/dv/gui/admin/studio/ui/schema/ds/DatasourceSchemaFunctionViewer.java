/*
 * Shows one schema's functions as a list part. The schema name comes from the part's persisted
 * state, and the base class then builds the controls. A details pane is chosen by whether the
 * schema is a system schema, and the input list holds the schema's functions in sorted order.
 * Settings come from ProcedureSchemaViewerSettings made through the e4 context, so the cardinality
 * setting is off. generateId derives the part id from the schema name, with a ".function" suffix.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema.ds;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.preferences.SchemaViewerSettings;
import com.tellenia.dv.gui.admin.studio.ui.schema.AbstractDatasourceViewer;
import com.tellenia.dv.gui.admin.studio.ui.schema.FunctionDetailsViewer;
import com.tellenia.dv.gui.admin.studio.ui.schema.TableDetailsViewer;
import com.tellenia.dv.gui.admin.studio.ui.schema.virtualviews.VirtualFunctionDetailsViewer;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

public class DatasourceSchemaFunctionViewer extends AbstractDatasourceViewer {

    @Inject
    public DatasourceSchemaFunctionViewer(MPart part) {
        // The injected constructor uses "Schema" as the title prefix.
        this(part,"Schema");
    }

    protected DatasourceSchemaFunctionViewer(MPart part,String titlePrefix) {
        // Shows original descriptions, hides cardinalities and uses "Functions" as the caption.
        super(true, false,"Functions",part,titlePrefix);
    }

    protected DatasourceSchemaFunctionViewer(boolean showOriginalDescription, boolean showCardinalities,
                                          String caption, MPart part,String titlePrefix) {
        super(showOriginalDescription, showCardinalities, caption,part,titlePrefix);
    }

    @PostConstruct
    public void createControls(Composite parent, MPart part) {
        // The schema name is stored under the key "intpuURI" and is set before the base class
        // builds the controls under the part's element id.
        String input = part.getPersistedState().get("intpuURI");
        setSchemaName(input);
        createControls(parent,part.getElementId());
    }

    @Override
    protected SchemaViewerSettings getSettings() {
        // Each call makes a new settings object through ContextInjectionFactory, so its injected
        // members resolve from this viewer's context.
        return ContextInjectionFactory.make(ProcedureSchemaViewerSettings.class, context);
    }

    @Override
    protected TableDetailsViewer createDetailsViewer(SashForm sashForm,
                                                     SelectionAwareMenuManager menuManager,
                                                     SchemaViewerSettings schemaViewerSettings) {
        // Non-system schemas get the virtual function details pane. If getSchema throws
        // BackEndException, the exception is ignored and the plain FunctionDetailsViewer below is
        // used.
        try {
            if (getSchema().isNotSystem()) {
                return new VirtualFunctionDetailsViewer(sashForm, backEnd, selectionService, menuManager, schemaViewerSettings);
            }
        } catch (BackEndException e) { }
        return new FunctionDetailsViewer(sashForm, backEnd, selectionService, menuManager, schemaViewerSettings);
    }



    @Override
    public List<Table> getInput(Schema schema) {
        // The raw List cast lets the function objects be returned as List<Table>. sorted() uses
        // natural ordering, so the elements must be Comparable.
        return  (List) schema.getFunctions().stream().sorted().collect(Collectors.toList());
    }


    public static String generateId(Schema schema){
        // For a virtual schema named "sales" the id is
        // "com.tellenia.dv.gui.admin.studio.part.DatasourceSchemaViewer.virtual.sales.function".
        // Any other schema of that name gets "...DatasourceSchemaViewer.sales.function".
        if (schema instanceof  VirtualSchema){
            return new StringBuilder()
                    .append("com.tellenia.dv.gui.admin.studio.part.DatasourceSchemaViewer")
                    .append(".virtual.")
                    .append(schema.getName())
                    .append(".function")
                    .toString();
        }
        return new StringBuilder()
                .append("com.tellenia.dv.gui.admin.studio.part.DatasourceSchemaViewer")
                .append(".")
                .append(schema.getName())
                .append(".function")
                .toString();
    }

}
