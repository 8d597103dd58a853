/*
 * Shows a schema's tables and views as a list part with cardinalities on. The schema name is read
 * from the part's persisted state before the controls are built. The input is a sorted copy of the
 * schema's tables. The list is redrawn when a true value arrives on the table UI refresh event
 * topic.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema.ds;

import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.studio.ui.schema.AbstractDatasourceViewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.widgets.Composite;

public class DatasourceSchemaTableViewer extends AbstractDatasourceViewer {


    @Inject
    public DatasourceSchemaTableViewer(MPart part) {
        // The injected constructor uses the "Schema" prefix and shows original descriptions.
        this(part,"Schema",true);
    }

    protected DatasourceSchemaTableViewer(MPart part,String titlePrefix,boolean showOriginalDescription) {
        super(showOriginalDescription, true,"Tables / views",part, titlePrefix);
    }


    @PostConstruct
    public void createControls(Composite parent, MPart part) {
        String input = part.getPersistedState().get("intpuURI");
        setSchemaName(input);
        createControls(parent,part.getElementId());
    }

    @Override
    public List<Table> getInput(Schema schema) {
        // The tables are copied into a new list and sorted, so the schema's own collection is not
        // reordered.
        List<Table> schemaTables = new ArrayList<>(schema.getTables());
        Collections.sort(schemaTables);
        return schemaTables;
    }

    @Override
    protected boolean refreshPublishedSchema() {
        return true;
    }

    /**
     * Unlike the function and procedure viewers, this id has no suffix. For example, a virtual
     * schema "sales" gives "...DatasourceSchemaViewer.virtual.sales".
     */
    public static String generateId(Schema schema){
        if (schema instanceof  VirtualSchema){
            return new StringBuilder()
                    .append("com.tellenia.dv.gui.admin.studio.part.DatasourceSchemaViewer")
                    .append(".virtual.")
                    .append(schema.getName())
                    .toString();
        }
        return new StringBuilder()
                .append("com.tellenia.dv.gui.admin.studio.part.DatasourceSchemaViewer")
                .append(".")
                .append(schema.getName())
                .toString();
    }

    @Inject
    @Optional
    public void refreshTableUi(@UIEventTopic("EVENTTOPIC_TABLEUI_REFRESH") boolean refresh) {
        if (refresh) {
            getListViewer().refreshViewer();
        }
    }
}
