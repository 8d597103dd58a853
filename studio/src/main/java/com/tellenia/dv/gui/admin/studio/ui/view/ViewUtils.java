/*
 * Static helpers for the studio workbench. They open or reuse the editor part that lists a
 * schema's tables, procedures or functions. They build a call or select statement for a procedure
 * or function and send it to the SQL editor through the openSQLEditor command. They also append a
 * sort clause to a statement, close the startup splash, and read the preference that decides
 * whether generated statements reuse an editor tab. The two statement generators take formatting
 * settings from a throwaway SQL editor and share the placeholder stripping and the tab preference.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.studio.Activator;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.addon.PartDescriptorGenerator;
import com.tellenia.dv.gui.admin.studio.ui.schema.ds.DatasourceSchemaFunctionViewer;
import com.tellenia.dv.gui.admin.studio.ui.schema.ds.DatasourceSchemaProcedureViewer;
import com.tellenia.dv.gui.admin.studio.ui.schema.ds.DatasourceSchemaTableViewer;
import com.tellenia.dv.gui.admin.studio.ui.schema.virtualviews.VirtualFunctionViewer;
import com.tellenia.dv.gui.admin.studio.ui.schema.virtualviews.VirtualProcedureViewer;
import com.tellenia.dv.gui.admin.studio.ui.schema.virtualviews.VirtualViewsViewer;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.SQLFunctionCompletionProposal;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.SQLProcedureCompletionProposal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.descriptor.basic.MPartDescriptor;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.osgi.service.runnable.StartupMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.osgi.framework.ServiceReference;

public class ViewUtils {

    public static final String IGNORE_CUSTOM_NAME = "IGNORE_CUSTOM_NAME"; //$NON-NLS-1$
    public static final String SQL_EDITOR_TOOLTIP_PREFIX = "Sql Editor - "; //$NON-NLS-1$

    /**
     * Chooses the viewer class, part id and icon from two inputs: whether the schema is virtual or
     * a data source, and the child kind. Any kind other than PROCEDURE or FUNCTION, including
     * null, gets the table/views viewer. For example, a data-source schema with FUNCTION resolves
     * to DatasourceSchemaFunctionViewer and the "storedfunction" icon.
     */
    public static MPart openView(Schema schema, SchemaChild.SchemaChildType type, MApplication application, EModelService modelService,
            EPartService partService) {
        String classCanonicalName;
        String partId;
        String icon;
        if (schema instanceof VirtualSchema) {
            if (type == SchemaChild.SchemaChildType.PROCEDURE) {
                classCanonicalName = VirtualProcedureViewer.class.getCanonicalName();
                partId = VirtualProcedureViewer.generateId(schema);
                icon = "storedprocedure"; //$NON-NLS-1$
            } else if (type == SchemaChild.SchemaChildType.FUNCTION) {
                classCanonicalName = VirtualFunctionViewer.class.getCanonicalName();
                partId = VirtualFunctionViewer.generateId(schema);
                icon = "storedfunction"; //$NON-NLS-1$
            } else {
                classCanonicalName = VirtualViewsViewer.class.getCanonicalName();
                partId = VirtualViewsViewer.generateId(schema);
                icon = "virtual-view"; //$NON-NLS-1$
            }
        } else {
            if (type == SchemaChild.SchemaChildType.PROCEDURE) {
                classCanonicalName = DatasourceSchemaProcedureViewer.class.getCanonicalName();
                partId = DatasourceSchemaProcedureViewer.generateId(schema);
                icon = "storedprocedure"; //$NON-NLS-1$
            } else if (type == SchemaChild.SchemaChildType.FUNCTION) {
                classCanonicalName = DatasourceSchemaFunctionViewer.class.getCanonicalName();
                partId = DatasourceSchemaFunctionViewer.generateId(schema);
                icon = "storedfunction"; //$NON-NLS-1$
            } else {
                classCanonicalName = DatasourceSchemaTableViewer.class.getCanonicalName();
                partId = DatasourceSchemaTableViewer.generateId(schema);
                icon = "table"; //$NON-NLS-1$
            }
        }
        return showPart(schema.getName(), partId, classCanonicalName, icon, application, modelService,
                partService);
    }

    /**
     * Looks the part up by id first, so a second request for the same schema and kind activates
     * the existing part instead of adding a duplicate. Only a new part causes the editor stack to
     * be unminimized and made visible.
     */
    private static MPart showPart(final String schemaName, final String partId, final String classCanonicalName, String icon,
            MApplication application, EModelService modelService, EPartService partService) {
        MPart part = (MPart) modelService.find(partId, application);
        if (part == null) {
            // Assumes the editor stack element is present in the application model, since the
            // result is used without a null check.
            MPartStack stack = (MPartStack) modelService.find("com.tellenia.dv.gui.admin.studio.editostack", application); //$NON-NLS-1$
            if (stack.getTags().contains("Minimized")) { //$NON-NLS-1$
                stack.getTags().remove("Minimized"); //$NON-NLS-1$
            }
            stack.setVisible(true);

            part = MBasicFactory.INSTANCE.createPart();

            // The bundleclass URI names the bundle and class that the workbench instantiates for
            // the part's content.
            part.setContributionURI("bundleclass://com.tellenia.dv.gui.admin.studio/" + classCanonicalName); //$NON-NLS-1$
            part.setElementId(partId);
            // The schema name is stored under this exact key spelling, so any code reading it back
            // must use the same key.
            part.getPersistedState().put("intpuURI", schemaName); //$NON-NLS-1$
            part.setIconURI("platform:/plugin/com.tellenia.dv.gui.admin.studio/icons/" + icon + ".png"); //$NON-NLS-1$//$NON-NLS-2$
            part.setLabel(schemaName);
            part.setCloseable(true);
            // A descriptor generated from the part is registered in the application before the
            // part is added to the stack.
            MPartDescriptor descriptor = PartDescriptorGenerator.generateDescriptor(part, "mainStack"); //$NON-NLS-1$
            application.getDescriptors().add(descriptor);

            stack.getChildren().add(part);
        }
        // Activating and then showing with ACTIVATE brings both new and reused parts to the front
        // with focus.
        partService.activate(part);
        partService.showPart(part, EPartService.PartState.ACTIVATE);

        return part;
    }

    /**
     * Builds a call statement for a procedure or function and opens it in the SQL editor. If
     * fetching parameters fails, the error is swallowed and the statement is built with no
     * parameters. Procedures get a "call " prefix and functions get none. Every occurrence of the
     * statement separator is then removed and placeholder markers are stripped before the text
     * becomes the query command parameter.
     */
    public static void generateCallStatement(final Table proc, final IBackEnd backEnd, final Composite parent,
            final ECommandService commandService, final EHandlerService handlerService) {
        List<Column> params;
        try {
            params = proc.isFunction() ? backEnd.getSchemaService().getFunctionParameters(proc) : backEnd.getSchemaService().getProcedureParameters(
                    proc);
        } catch (BackEndException e) {
            params = new ArrayList<>();
        }
        StringBuilder result = new StringBuilder();

        // A temporary editor on a throwaway child composite supplies the tab width and statement
        // separator for formatting. It is disposed right after the signature is built, so parent
        // only needs to be a live composite.
        Composite temporaryComposite = new Composite(parent, SWT.NONE);
        SQLEditor fullEditor = SQLEditor.getFullEditor(temporaryComposite);
        int tabs = fullEditor.getTextWidget().getTabs();
        String statementSeparator = fullEditor.getStatementSeparator();
        if (proc.isFunction()) {
            // The proposal helper appends the formatted signature into result, using the editor's
            // tab width and separator.
            SQLFunctionCompletionProposal.getFuncCallSignature(0, params, proc.getFullName(), tabs, statementSeparator, result);
        } else {
            SQLProcedureCompletionProposal.getProcCallSignature(0, params, proc.getFullName(), tabs, statementSeparator, result);
        }
        temporaryComposite.dispose();

        Map<String, Object> sqlParams = new HashMap<>();

        // If the built text held a placeholder such as ${p1}, the query passed on contains just
        // p1.
        sqlParams.put(
                "com.tellenia.dv.gui.admin.studio.commandparameter.query", //$NON-NLS-1$
                removeParamCurlyBrackets(new StringBuilder(proc.isFunction() ? "" : "call ").append(result.toString().replace( //$NON-NLS-1$ //$NON-NLS-2$
                        statementSeparator, "")).toString())); //$NON-NLS-1$
        // Command parameter values are passed as strings, so the flags are sent as "true" or
        // "false".
        sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.showquery", String.valueOf(true)); //$NON-NLS-1$
        sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.openStatementInExistingTab", //$NON-NLS-1$
                String.valueOf(generateInExistingTab()));

        // Executing through the handler service runs whichever handler is currently active for the
        // openSQLEditor command, with these parameters.
        ParameterizedCommand command = commandService.createCommand("com.tellenia.dv.gui.admin.studio.openSQLEditor", sqlParams); //$NON-NLS-1$
        handlerService.executeHandler(command);
    }

    /**
     * Follows the same steps as generateCallStatement but prefixes "select " for both kinds.
     * Procedures use the select-form signature, while functions reuse the call-form signature, so
     * a function yields "select " followed by its call.
     */
    public static void generateSelectStatement(final Table proc, final IBackEnd backEnd, final Composite parent,
            final ECommandService commandService, final EHandlerService handlerService) {
        List<Column> params;
        try {
            params = proc.isFunction() ? backEnd.getSchemaService().getFunctionParameters(proc) : backEnd.getSchemaService().getProcedureParameters(
                    proc);
        } catch (BackEndException e) {
            params = new ArrayList<>();
        }
        StringBuilder result = new StringBuilder();

        Composite temporaryComposite = new Composite(parent, SWT.NONE);
        SQLEditor fullEditor = SQLEditor.getFullEditor(temporaryComposite);
        int tabs = fullEditor.getTextWidget().getTabs();
        String statementSeparator = fullEditor.getStatementSeparator();
        if (proc.isFunction()) {
            SQLFunctionCompletionProposal.getFuncCallSignature(0, params, proc.getFullName(), tabs, statementSeparator, result);
        } else {
            SQLProcedureCompletionProposal.getProcSelectSignature(0, params, proc.getFullName(), tabs, statementSeparator, result);
        }
        temporaryComposite.dispose();

        Map<String, Object> sqlParams = new HashMap<>();

        sqlParams.put(
                "com.tellenia.dv.gui.admin.studio.commandparameter.query", //$NON-NLS-1$
                removeParamCurlyBrackets(new StringBuilder("select ").append(result.toString().replace(statementSeparator, "")).toString())); //$NON-NLS-1$ //$NON-NLS-2$
        sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.showquery", String.valueOf(true)); //$NON-NLS-1$
        sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.openStatementInExistingTab", //$NON-NLS-1$
                String.valueOf(generateInExistingTab()));

        ParameterizedCommand command = commandService.createCommand("com.tellenia.dv.gui.admin.studio.openSQLEditor", sqlParams); //$NON-NLS-1$
        handlerService.executeHandler(command);
    }

    /**
     * Strips the markers of one ${...} placeholder per pass and keeps its content: it cuts the
     * first "${", then the first '}' at or after that position. Example: "f(${a}, ${b})" becomes
     * "f(a, ${b})" and then "f(a, b)". The loop ends because each pass removes one "${", even when
     * the only '}' comes before it.
     */
    private static String removeParamCurlyBrackets(String query) {
        while (query.contains("${") && query.contains("}")) { //$NON-NLS-1$ //$NON-NLS-2$
            int startIndex = query.indexOf("${"); //$NON-NLS-1$
            query = new StringBuilder(query.substring(0, startIndex)).append(query.substring(startIndex + 2, query.length())).toString();
            // The scan starts where "${" was, because removing it shifted the later text two
            // characters left. If no '}' follows, only the "${" is dropped.
            for (int i = startIndex; i < query.length(); i++) {
                if (query.toCharArray()[i] == '}') {
                    query = new StringBuilder(query.substring(0, i)).append(query.substring(i + 1, query.length())).toString();
                    break;
                }
            }
        }
        return query;
    }
    /**
     * String.valueOf turns a null statement into "null". For example, "select * from log" becomes
     * "select * from log ORDER BY operationTime DESC".
     */
    public static String addDescendingSortByOperationTime(String statement) {
        return new StringBuilder(String.valueOf(statement)).append(" ").append("ORDER BY operationTime DESC").toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Looks up the OSGi StartupMonitor service through the bundle context and tells it the
     * application is running, which lets the launcher take down the splash screen.
     */
    public static void closeSplash() {
        ServiceReference<?> serviceReference = Activator.getContext().getServiceReference(
                "org.eclipse.osgi.service.runnable.StartupMonitor"); //$NON-NLS-1$
        StartupMonitor startupMonitor = (StartupMonitor) Activator.getContext().getService(serviceReference);
        startupMonitor.applicationRunning();
    }

    /**
     * Inverts the stored "generate statement in new tab" preference, so true means reuse an
     * existing tab. When the key is unset, the IAppConstants default is used and inverted the same
     * way.
     */
    public static boolean generateInExistingTab() {
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio"); //$NON-NLS-1$
        return !prefs.getBoolean("ui.general.generateStatementInNewTab", IAppConstants.DEFAULT_GENERATE_STATMENT_IN_NEW_TAB); //$NON-NLS-1$
    }
}
