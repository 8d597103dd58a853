/*
 * Central store of shared constants for the studio client: ids for application-model parts,
 * stacks, commands and command parameters; preference keys and their default values; event topic
 * names; system property keys for automatic connection; name-validation limits; and dialog sizes.
 * Most ids are built by concatenating a suffix onto APP_ID, so changing APP_ID changes the value
 * of every constant derived from it. As interface fields they are implicitly public static final
 * and are evaluated once, when the interface is first initialized. The nested Sizes class keeps
 * its Points private and hands out copies, while Constraints pairs length limits with regular
 * expressions.
 */
package com.tellenia.dv.gui.admin.studio;

import com.tellenia.dv.gui.admin.studio.ui.connect.ConnectionData;

import java.io.File;
import java.util.regex.Pattern;

import org.eclipse.swt.graphics.Point;

/**
 * Holds application constants
 *
 */
@SuppressWarnings("nls")
public interface IAppConstants {
    /**
     * Application ID
     */
    String APP_ID = "com.tellenia.dv.gui.admin.studio";
    String APP_BUNDLECLASSPATH = "bundleclass://" + APP_ID + "/";

    /**
     * Notification ID
     */
    String NOTIFICATION_ID = APP_ID + ".notifications";

    /**
     * Written out in full rather than built from APP_ID, so it keeps its value if APP_ID is
     * changed.
     */
    String WINDOW = "com.tellenia.dv.gui.window";

    /**
     * Title of the IDE
     */
    String WINDOW_TITLE = "CData Virtuality Studio";

    String EDITOR_COMMAND_OPEN = APP_ID + ".openEditor";

    /**
     * This key and the next are plain literals with no APP_ID prefix, unlike the
     * ".commandparameter." ids further down.
     */
    String EDITOR_COMMANDPARAM_SCHEMA = "dv.gui.schmeaName";

    String EDITOR_COMMANDPARAM_OBJECT = "dv.gui.objectName";

    /**
     * EDITOR_STACK further down is assigned the same string, so both constants evaluate to one id.
     */
    String UI_EDITOR_STACK = APP_ID + ".editostack";

    /**
     * These category names are short bare literals, not APP_ID-based ids, so they stay unchanged
     * if APP_ID changes.
     */
    String UI_MAIN_STACK_DESCRIPTOR_CATEGORY = "mainStack";

    String UI_HELP_STACK_DESCRIPTOR_CATEGORY = "helpStack";

    String UI_NAVIGATION_STACK_DESCRIPTOR_CATEGORY = "navStack";


    /*
     * handled menu items
     */
    String HANDLED_MENU_ITEM_ABOUT_ID = APP_ID + ".handledmenuitem.about";


    /**
     * element ids from the application model
     */

    String UI_SQL_PARTDESCRIPTOR = APP_ID + ".partdescriptor.sqleditor";

    /**
     * The part ids in this block all share the pattern APP_ID + ".part." + a name, except where
     * noted.
     */
    String UI_JOBS_PART = APP_ID + ".part.jobsMonitoring";
    String UI_JOBS_HISTORY_PART = APP_ID + ".part.jobsHistoryView";

    String UI_OPTS_PART = APP_ID + ".part.optimizations";

    String UI_VIRTUAL_VIEWS_PART = APP_ID + ".part.VirtualViewsView";
    String UI_VIRTUAL_PROCS_PART = APP_ID + ".part.VirtualProcsView";

    String UI_DWH_PART = APP_ID + ".part.DWHSchemaView";
    String UI_DATAEXPLORER_PART = APP_ID + ".part.dataExplorer";
    String UI_QUERIES_PART = APP_ID + ".part.queries";

    String UI_USERMANAGEMENT_PART = APP_ID + ".part.users";

    String UI_DEPENDENCY_GRAPH_PART = APP_ID + ".part.dependencyGraph";

    /**
     * This id and the inverted one below differ only in their final word, so a lookup by the wrong
     * constant still yields a valid-looking part id.
     */
    String UI_TABLE_DEPENDENCY_GRAPH_PART = APP_ID + ".part.tableDdependencyGraph";

    String UI_TABLE_DEPENDENCY_INVERTED_GRAPH_PART = APP_ID + ".part.tableDdependencyInvertedGraph";

    String UI_HELP_PART = APP_ID + ".part.help";

    String UI_METADATA_PART = APP_ID + ".part.Metadata";

    /**
     * Unlike the part ids above, this one has no ".part." segment: it is APP_ID followed directly
     * by ".publishedObjects".
     */
    String UI_PUBLISHED_OBJECTS_PART = APP_ID + ".publishedObjects";
    /**
     * element id from the application model
     */
    String UI_DATA_LINEAGE_PART = APP_ID + ".partdescriptor.datalineage";

    /**
     * Like UI_SQL_PARTDESCRIPTOR, this id uses a ".partdescriptor." segment rather than ".part.".
     */
    String UI_QUERY_PLAN_PART = APP_ID + ".partdescriptor.queryplan";


    String DWH_VIEW_COMMAND_OPEN = APP_ID + ".showDWHSchemaView";
    String DWH_COMMAND_MANAGE_INDEXES = APP_ID + ".manageDwhIndexes";

    String USERMANAGEMENT_COMMAND_SHOW = APP_ID + ".showUserManagementCommand";

    String DEPENDENCY_GRAPH_COMMAND_SHOW = APP_ID + ".showDependencyGraphCommand";

    /**
     * command ids
     */
    String SCHEDULE_COMMAND_ENABLE = APP_ID + ".enableScheduleCommand";
    /**
     * Parameter ids carry a ".commandparameter." segment after APP_ID, which keeps them apart from
     * command ids that share the same APP_ID prefix.
     */
    String SCHEDULE_COMMAND_DISABLE_PARAM = APP_ID + ".commandparameter.schedule.disable";

    String JOB_COMMAND_RUN = APP_ID + ".runJob";
    String JOB_COMMAND_STOP = APP_ID + ".stopRunningJob";

    String JOB_COMMAND_ENABLE = APP_ID + ".enableJob";
    String JOB_COMMAND_DISABLE = APP_ID + ".disableJob";

    String JOB_COMMAND_ADD_SCHEDULE = APP_ID + ".addJobSchedule";
    String JOB_COMMAND_SHOW = APP_ID + ".showJobs";
    String DWH_TABLES_SHOW = APP_ID + ".showDWHTables";

    String JOB_COMMAND_EDIT = APP_ID + ".editJob";
    String JOB_COMMAND_EDIT_ADVANCED_OPTIONS = APP_ID + ".editAdvancedJobOptions";
    String JOB_COMMAND_DELETE = APP_ID + ".deleteJob";

    String JOB_COMMAND_EMAIL_NOTIFICATIONS = APP_ID + ".command.showglobaljobemailnotificationscommand";
    String JOB_COMMAND_SLACK_NOTIFICATIONS = APP_ID + ".command.openJobSlackNotifications";

    /**
     * A single parameter id; the value it carries is interpreted by whoever handles the command.
     */
    String JOB_COMMAND_PARAMETER_JOBIDS = APP_ID + ".commandparameter.jobIds";

    String JOB_COMMAND_CREATE_REPLICATION = APP_ID + ".createReplicationJob";
    String JOB_COMMAND_CREATE_MATERIALIZATION = APP_ID + ".createMaterializationJob";

    String OPTIMIZATION_COMMAND_ACCEPT = APP_ID + ".acceptOptimization";
    String OPTIMIZATION_COMMAND_ACCEPT_RUN = APP_ID + ".acceptAndRunOptimization";
    String OPTIMIZATION_COMMAND_RUN = APP_ID + ".runOptimization";
    String OPTIMIZATION_COMMAND_DISABLE = APP_ID + ".revertOptimization";
    String OPTIMIZATION_COMMAND_DELETE = APP_ID + ".deleteOptimization";

    String OPTIMIZATION_COMMAND_HIDE = APP_ID + ".hideOptimizaiton";
    String OPTIMIZATION_COMMAND_UNHIDE = APP_ID + ".unhideOptimizaiton";

    String OPTIMIZATION_COMMAND_SHOW_VIEW = APP_ID + ".showOptimizaitons";

    String OPTIMIZATION_COMMAND_MANAGE_REC_INDEXES = APP_ID + ".manageOptIndexes";


    /**
     * Data Explorer
     */
    String DATAEXPLORER_COMMAND_ADD_DATASOURCE = APP_ID + ".backend.addDatasource";
    String DATAEXPLORER_COMMAND_EDIT_DATASOURCE = APP_ID + ".backend.editDatasource";
    
    String DATAEXPLORER_COMMAND_EDIT_DWH = APP_ID + ".command.editDwh";
    String DATAEXPLORER_COMMAND_ADD_DWH_DATASOURCE = APP_ID + ".backend.addDwhDatasource";
    
    String DATAEXPLORER_COMMAND_DELETE_STATS = APP_ID + ".deleteStats";
    String DATAEXPLORER_COMMAND_GATHER_STATS = APP_ID + ".gatherStats";
    String DATAEXPLORER_COMMAND_GATHER_TABLE_STATS = APP_ID + ".gatherTableStatsCommand";
    /**
     * The three parameter ids here share the ".commandparameter." form and differ only in their
     * final segment.
     */
    String DATAEXPLORER_PARAM_GATHER_COL_STATS = APP_ID + ".commandparameter.gatherColStats";
    String DATAEXPLORER_PARAM_GATHER_NOW = APP_ID + ".commandparameter.gatherNow";
    String DATAEXPLORER_PARAM_GATHER_FOR_ONLY_TABLES_WITHOUT_STATS = APP_ID + ".commandparameter.gatherForOnlyTablesWithoutStats";
    String DATAEXPLORER_COMMAND_REFRESH_DATASOURCE = APP_ID + ".backend.refreshDatasource";
    String DATAEXPLORER_COMMAND_REFRESH_DWH = APP_ID + ".backend.refreshDWH";
    String DATAEXPLORER_COMMAND_REFRESH_ALL_DATASOURCES = APP_ID + ".backend.refreshAllDatasources";
    String DATAEXPLORER_COMMAND_REMOVE_DATASOURCE = APP_ID + ".backend.removeDatasource";
    String DATAEXPLORER_COMMAND_REMOVE_DWH = APP_ID + ".command.removeDwh";
    /**
     * VIRTUAL_SCHEMA_COMMAND_REFRESH below evaluates to the same string, so both constants name a
     * single command id.
     */
    String DATAEXPLORER_COMMAND_REFRESH_LIST = APP_ID + ".refreshSchemaListCommand";
    String DATAEXPLORER_COMMAND_COLLAPSE_ALL_SCHEMAS = APP_ID + ".collapseAllSchemas";

    String COPY_NAME_INTO_CLIPBOARD_COMMAND = APP_ID + ".copyNameIntoClipboard";

    String PERMISSIONS_COMMAND_SET_OBJECT_PERMISSIONS = APP_ID + ".setResourcePermissionsCommand";
    String REMARKS_COMMAND_SET_REMARK = APP_ID + ".setRemarkCommand";
    String OWNER_CMD_SET_OWNER = APP_ID + ".setOwnerCommand";
    /**
     * Virtual schemas
     */
    String VIRTUAL_SCHEMA_COMMAND_CREATE_VIEW = APP_ID + ".createView";
    String VIRTUAL_SCHEMA_COMMAND_DROP_ELEMENTS = APP_ID + ".dropView";
    String VIRTUAL_SCHEMA_COMMAND_CREATE_SCHEMA = APP_ID + ".newVirtualSchema";
    String VIRTUAL_SCHEMA_COMMAND_COPY_ELEMENTS = APP_ID + ".copyVirtualElements";
    String VIRTUAL_SCHEMA_COMMAND_DROP_SCHEMA = APP_ID + ".dropVirtualSchema";
    String VIRTUAL_SCHEMA_COMMAND_ALTER_ELEMENT = APP_ID + ".alterVirtualElementCommand";
    /**
     * Same value as DATAEXPLORER_COMMAND_REFRESH_LIST above; changing one without the other makes
     * them two separate ids.
     */
    String VIRTUAL_SCHEMA_COMMAND_REFRESH = APP_ID + ".refreshSchemaListCommand";

    String TABLE_COMMAND_MATERIALIZE = APP_ID + ".materializeTable";
    String TABLE_COMMAND_MATERIALIZE_WITH_SCHEDULE = APP_ID + ".materializeTableWithSchedule";
    /**
     * Parameter id, not a command id, despite sitting among the TABLE_COMMAND constants.
     */
    String TABLE_COMMAND_MATERIALIZE_NOW_PARAM = APP_ID + ".commandparameter.materializeTablesNow";
    String TABLE_COMMAND_MATERIALIZE_WITH_JOB = APP_ID + ".command.createTableJobSchedule";
    String TABLE_COMMAND_REPLICATION_WITH_JOB = APP_ID + ".command.createTableReplicationJob";

    String TABLE_COMMAND_EXPORT_TO_CSV = APP_ID + ".command.exportTableToCsvCommand";

    /**
     * viewbuilder
     */
    String VIEWBUILDER_COMMAND_OPEN = APP_ID + ".openViewBuilder";
    String VIEWBUILDER_COMMAND_OPENTABLES = APP_ID + ".openTablesInViewBuilder";

    /**
     * SQL editor command ids
     */
    String SQLEDITOR_COMMAND_SHOW = APP_ID + ".openSQLEditor";
    /**
     * Every SQL editor parameter id in this block is APP_ID + ".commandparameter." + a suffix;
     * only the suffix differs.
     */
    String SQLEDITOR_COMMAND_SHOW_QUERY_PARAM = APP_ID + ".commandparameter.query";
    String SQLEDITOR_COMMAND_SHOW_CUSTOM_NAME = APP_ID + ".commandparameter.customname";
    String SQLEDITOR_COMMAND_SHOW_SHOWQUERY_PARAM = APP_ID + ".commandparameter.showquery";
    String SQLEDITOR_COMMAND_SHOW_DATA_LINEAGE_PARAM = APP_ID + ".commandparameter.showlineage";
    String SQLEDITOR_COMMAND_SHOW_IGNORE_STATEMENT_SEPARATOR_PARAM = APP_ID + ".commandparameter.ignorestatementseparator";
    String SQLEDITOR_COMMAND_SHOW_BY_APPENDING_AT_CURRENT_CURSOR_POSITION_PARAM = APP_ID + ".commandparameter.byAppendingAtCurrentCursor";
    String SQLEDITOR_COMMAND_OPEN_STATEMENT_IN_EXISTING_TAB = APP_ID + ".commandparameter.openStatementInExistingTab";

    String SCHEDULE_COMMAND_EDIT = APP_ID + ".editSchedule";
    String SCHEDULE_COMMAND_DELETE = APP_ID + ".deleteSchedule";

    String JOBS_HISTORY_COMMAND_SHOW = APP_ID + ".showJobsHistory";

    String CONNECTION_COMMAND_OPENDIALOG = APP_ID + ".backend.connect";

    String QUERY_MONITORING_COMMAND_SHOW = APP_ID + ".showQueries";

    String QUERY_MONITORING_FILTER_PARAM = APP_ID + ".commandparameter.filterQueries";

    String EXPORT_COMMAND = APP_ID + ".export";

    String PUBLISH_OBJECT_CMD = APP_ID + ".command.publishObject";

    String UNPUBLISH_OBJECT_CMD = APP_ID + ".command.unpublishObject";


    /**
     * These three maintenance command ids use a different literal prefix from APP_ID, so they are
     * unaffected by changes to APP_ID.
     */
    String CLEAR_QUERY_LOG_COMMAND = "com.tellenia.dv.maintenance.clearQueriesLog";

    String CLEAR_JOB_LOG_COMMAND = "com.tellenia.dv.maintenance.clearJobsLog";

    String CLEAR_FINISHED_JOB_LOG_COMMAND = "com.tellenia.dv.maintenance.clearFinishedJobsLog";


    /**
     * preferences
     */
    String PREFERENCE_OPTIMIZATIONVIEW_ORIENTATION = "ui.optimizationview.orientation.horizontal";
    String PREFERENCE_OPTIMIZATIONVIEW_SHOWACCEPTED = "ui.optimizationview.orientation.showAccepted";
    String PREFERENCE_OPTIMIZATIONVIEW_SHOWHIDDEN = "ui.optimizationview.orientation.showHidden";
    String PREFERENCE_OPTIMIZATIONVIEW_SORT_DIR = "ui.optimizationview.orientation.sortDirection";
    String PREFERENCE_OPTIMIZATIONVIEW_SORT_COL = "ui.optimizationview.orientation.sortCol";

    String PREFERENCE_JOBVIEW_SORT_DIR = "ui.optimizationview.orientation.sortDirection";
    String PREFERENCE_JOBVIEW_SORT_COL = "ui.optimizationview.orientation.sortCol";

    String PREFERENCE_SHOW_HEAP = "ui.general.showHeap";
    String PREFERENCE_REFRESH_PERIOD = "ui.general.refreshPeriod";
    String PREFERENCE_SHOW_SYS_NS = "ui.general.showSystemNamespaces";
    String PREFERENCE_ASTERISK_SQL_PROJECTION = "ui.general.asteriskSqlProjection";
    /**
     * Primitive boolean, while most other defaults in this interface are declared as Boolean
     * objects.
     */
    boolean DEFAULT_ASTERISK_SQL_PROJECTION = false;
    String PREFERENCE_GENERATE_STATMENT_IN_NEW_TAB = "ui.general.generateStatementInNewTab";
    String PREFERENCE_SAVE_INTERVAL = "ui.general.saveInterval";
    String PREFERENCE_SHOW_CONNECTION_INFO = "ui.general.showConnectionInfo";

    /**
     * Six color keys: foreground, background and border, each with a separate highlighted ("hl")
     * variant.
     */
    String PREFERENCE_TABLE_COLOR_FG = "ui.tableview.color.fg";
    String PREFERENCE_TABLE_COLOR_FG_HL = "ui.tableview.color.fghl";
    String PREFERENCE_TABLE_COLOR_BG = "ui.tableview.color.bg";
    String PREFERENCE_TABLE_COLOR_BG_HL = "ui.tableview.color.bghl";
    String PREFERENCE_TABLE_COLOR_BORDER = "ui.tableview.color.border";
    String PREFERENCE_TABLE_COLOR_BORDER_HL = "ui.tableview.color.borderhl";

    String PREFERENCE_DETACHED_WINDOW_TRANSPARENCY = "ui.detached.window.transparency";


    /**
     * All column keys share the "ui.tableview.columns." prefix; the description constant maps to
     * the suffix "remarks".
     */
    String PREFERENCE_TABLE_COLUMNS_TYPE_NAME = "ui.tableview.columns.typeName";
    String PREFERENCE_TABLE_COLUMNS_IS_NULLABLE = "ui.tableview.columns.isNullable";
    String PREFERENCE_TABLE_COLUMNS_NUMERIC_SCALE = "ui.tableview.columns.numericScale";
    String PREFERENCE_TABLE_COLUMNS_CHARACTER_MAXIMUM_LENGTH = "ui.tableview.columns.maximumLength";
    String PREFERENCE_TABLE_COLUMNS_COLUMN_DEFAULT = "ui.tableview.columns.columnDefault";
    String PREFERENCE_TABLE_COLUMNS_DESCRIPTION = "ui.tableview.columns.remarks";

    String PREFERENCE_TABLE_NUMERIC_PRECISION_RADIX = "ui.tableview.columns.precisionRadix";

    String PREFERENCE_TABLE_COLUMNS_SQL_DATE_TIME = "ui.tableview.columns.sqlDateTime";
    String PREFERENCE_TABLE_COLUMNS_CHARACTER_OCTET_LENGTH = "ui.tableview.columns.octetLength";
    String PREFERENCE_TABLE_COLUMNS_ORDINAL_POSITION = "ui.tableview.columns.ordinalPosition";
    String PREFERENCE_TABLE_COLUMNS_PRECISION = "ui.tableview.columns.precision";
    String PREFERENCE_TABLE_COLUMNS_CARDINALITY = "ui.tableview.columns.cardinality";

    String PREFERENCE_SQLEDITOR_PAGESIZE = "ui.sqleditor.pagesize";
    String PREFERENCE_SQLEDITOR_HISTORYSIZE = "ui.sqleditor.historysize";
    String PREFERENCE_SQLEDITOR_UNDOREDOHISTORYSIZE = "ui.sqleditor.undoredohistorysize";
    /**
     * The same four suffixes (columnwidth, resizecolumns, fitContent, fitTable) also appear under
     * the "ui.columns." and "ui.runhistory." prefixes below, so the three families of keys never
     * share a string.
     */
    String PREFERENCE_SQLEDITOR_COLUMN_MINIMAL_WIDTH = "ui.sqleditor.columnwidth";
    String PREFERENCE_SQLEDITOR_RESIZE_COLUMNS = "ui.sqleditor.resizecolumns";
    String PREFERENCE_SQLEDITOR_FIT_CONTENT = "ui.sqleditor.fitContent";
    String PREFERENCE_SQLEDITOR_FIT_TABLE = "ui.sqleditor.fitTable";
    String PREFERENCE_SQLEDITOR_MAXLIMIT = "ui.sqleditor.maxlimit";
    String PREFERENCE_SQLEDITOR_IS_MAXLIMIT = "ui.sqleditor.ismaxlimit";
    String PREFERENCE_SQLEDITOR_SEPARATOR = "ui.sqleditor.separator";
    String PREFERENCE_SQLEDITOR_COPY_DELIMITER = "ui.sqleditor.copyDelimiter";
    String PREFERENCE_SQLEDITOR_AUTOCOMPLETE_QUOTES = "ui.sqleditor.autoCompleteQuotes";
    String PREFERENCE_SQLEDITOR_EXPORT_SEPARATOR = "ui.sqleditor.exportSeparator";
    String PREFERENCE_SQLEDITOR_EXPORT_QUOTE_CHARACTER = "ui.sqleditor.exportQuoteCharacter";
    String PREFERENCE_SQLEDITOR_EXPORT_FILE_NAME = "ui.sqleditor.exportFileName";
    String PREFERENCE_SQLEDITOR_EXPORT_INCLUDE_COLUMN_HEADERS = "ui.sqleditor.exportIncludeColumnHeaders";
    String PREFERENCE_SQLEDITOR_EXPORT_ENABLE_QUOTE_CHARACTER = "ui.sqleditor.exportEnableQuoteCharacter";
    String PREFERENCE_SQLEDITOR_EXPORT_ENCODING = "ui.sqleditor.exportEncoding";
    String PREFERENCE_SQLEDITOR_MAXIMUM_COPY_TO_CLIPBOARD_SIZE = "ui.sqleditor.maximumCopyToClipBoardSize";
    String PREFERENCE_EXPORT_SAVE_PREFRENCES_LASTDECISION = "ui.sqleditor.saveExportPreferencesLastDesion";
    String PREFERENCE_SQLEDITOR_EXPORT_NEWLINE_CHARACTER = "ui.sqleditor.saveExportNewLineCharacter";
    String PREFERENCE_SQLEDITOR_DURATION_TIMER_STEP = "ui.sqleditor.durationTimerStep";
    String PREFERENCE_SQLEDITOR_SHOW_QUERY_INFO_BAR = "ui.sqleditor.showQueryInfoBar";
    String PREFERENCE_SQLEDITOR_ASK_TO_SAVE_CONTENT_ON_CLOSING = "ui.sqleditor.saveContentOnClosing";
    String PREFERENCE_SQLEDITOR_SIZE_RATIO = "ui.sqleditor.sizeRatio";

    String PREFERENCE_TOOLTIP_ON_DOUBLECLICK = "ui.sqleditor.tooltip.ondoubleclick";
    String PREFERENCE_TOOLTIP_ON_HOVER = "ui.sqleditor.tooltip.onhover";

    /**
     * Second family of column-sizing keys, separated from the SQL editor's only by the
     * "ui.columns." prefix.
     */
    String PREFERENCE_COLUMNS_COLUMN_MINIMAL_WIDTH = "ui.columns.columnwidth";
    String PREFERENCE_COLUMNS_RESIZE_COLUMNS = "ui.columns.resizecolumns";
    String PREFERENCE_COLUMNS_FIT_CONTENT = "ui.columns.fitContent";
    String PREFERENCE_COLUMNS_FIT_TABLE = "ui.columns.fitTable";

    /**
     * Third family of column-sizing keys, under the "ui.runhistory." prefix.
     */
    String PREFERENCE_RUNHISTORY_COLUMN_MINIMAL_WIDTH = "ui.runhistory.columnwidth";
    String PREFERENCE_RUNHISTORY_RESIZE_COLUMNS = "ui.runhistory.resizecolumns";
    String PREFERENCE_RUNHISTORY_FIT_CONTENT = "ui.runhistory.fitContent";
    String PREFERENCE_RUNHISTORY_FIT_TABLE = "ui.runhistory.fitTable";

    /**
     * Custom Event topics
     */
    String EVENTTOPIC_SCHEMA_PREFERENCE_CHANGED = "EVENTTOPIC_SCHEMA_PREFERENCE_CHANGED";

    /**
     * The value of each custom topic is identical to its constant name: a flat string with no
     * slash-separated segments.
     */
    String EVENTTOPIC_TABLEUI_REFRESH = "EVENTTOPIC_TABLEUI_REFRESH";

    String EVENTTOPIC_BACKEND_INITIALIZED = "EVENTTOPIC_BACKEND_INITIALIZED";

    /**
     * A periodic event
     */
    String EVENTTOPIC_1MINUTE_PERIOD_TICK = "EVENTTOPIC_1MINUTE_PERIOD_TICK";


    /**
     * Fragment event topics
     */
    String SET_WIDGET_EVENT = "org/eclipse/e4/ui/model/ui/UIElement/widget/SET";
    /**
     * These follow the slash-separated topic form of the e4 model event broker: model package
     * path, model type, feature name, and finally the event type SET.
     */
    String SET_RENDERER_EVENT = "org/eclipse/e4/ui/model/ui/UIElement/renderer/SET";
    String SET_SELECTED_EVENT = "org/eclipse/e4/ui/model/ui/ElementContainer/selectedElement/SET";


    /**
     * Flat custom topic, like the EVENTTOPIC_* constants above.
     */
    String EVENTTOPIC_SAVE_STATE = "EVENTTOPIC_SAVE_STATE";

    /*
     * Database Explorer Tree Specific action event topics
     */
    String EVENTTOPIC_DATASOURCES_EXPANDED = "EVENTTOPIC_DATASOURCES_EXPANDED";
    String EVENTTOPIC_VIRTUAL_SCHEMAS_EXPANDED = "EVENTTOPIC_VIRTUAL_SCHEMAS_EXPANDED";

    String EVENTTOPIC_SYSTEM_SCHEMAS_EXPANDED = "EVENTTOPIC_SYSTEM_SCHEMAS_EXPANDED";

    /**
     * Both history-search keys share the "ui.queryistory." prefix; their defaults are
     * DEFAULT_LIVE_HISTORY_SEARCH_DELAY and DEFAULT_ENABLE_LIVE_HISTORY_SEARCH_DELAY at the end of
     * the interface.
     */
    String PREFERENCE_LIVE_HISTORY_SEARCH_DELAY = "ui.queryistory.liveSearchDelay";
    String PREFERENCE_ENABLE_LIVE_HISTORY_SEARCH_DELAY = "ui.queryistory.enableLiveSearchDelay";

    /**
     * Default connection settings
     */

    ConnectionData DEFAULT_CONNECTION =
            new ConnectionData(
                    "",
                    "localhost",
                    "31000",
                    false,
                    "tellenia",
                    "admin",
                    "",
                    null);

    /**
     * Opens the data lineage view
     */
    String DATA_LINEAGE_CMD_SHOW = APP_ID + ".cmd.openDataLineageView";


    /**
     * Opens the query plan view
     */
    String QUERY_PLAN_CMD_SHOW = APP_ID + ".cmd.openQueryPlanView";


    /**
     * Boolean defaults are autoboxed from literals, so each holds the cached Boolean.TRUE or
     * Boolean.FALSE instance.
     */
    Boolean DEFAULT_SQLEDITOR_AUTOCOMPLETE_QUOTES = false;
    int DEFAULT_QUERY_RESULT_COUNT = 100;
    /**
     * Two semicolons, unlike DEFAULT_JOBEDITOR_SEPARATOR, which is a single ";".
     */
    String DEFAULT_SQLEDITOR_SEPARATOR = ";;";
    /**
     * The Java literal "\\t" is two characters, a backslash followed by t, not a tab character;
     * any code that needs a real tab must translate it.
     */
    String DEFAULT_SQLEDITOR_COPY_DELIMITER = "\\t";
    String DEFAULT_SQLEDITOR_EXPORT_SEPARATOR = ",";
    /**
     * A one-character string holding a double quote.
     */
    String DEFAULT_SQLEDITOR_EXPORT_QUOTE_CHARACTER = "\"";
    /**
     * getAbsolutePath resolves "export.csv" against the process working directory once, when the
     * interface is initialized; starting from /work gives /work/export.csv, and later directory
     * changes are not reflected.
     */
    String DEFAULT_SQLEDITOR_EXPORT_FILE_NAME = new File("export.csv").getAbsolutePath();
    Boolean DEFAULT_SQLEDITOR_EXPORT_INCLUDE_COLUMN_HEADERS = true;
    Boolean DEFAULT_SQLEDITOR_EXPORT_NEWLINE_CHARACTER = true;
    Boolean DEFAULT_SQLEDITOR_EXPORT_ENABLE_QUOTE_CHARACTER = false;
    /**
     * A charset name that every Java platform is required to support.
     */
    String DEFAULT_SQLEDITOR_EXPORT_ENCODING = "UTF-8";
    /**
     * Bare column-name literal, unrelated to the preference keys around it.
     */
    String TABLE_NAME = "TABLE_NAME";
    int DEFAULT_MAXIMUM_COPY_TO_CLIPBOARD_SIZE = 64;
    /**
     * A single semicolon, so it differs from the SQL editor's ";;" default above.
     */
    String DEFAULT_JOBEDITOR_SEPARATOR = ";";
    Boolean DEFAULT_SQLEDITOR_SHOW_QUERY_INFO_BAR = true;
    Boolean DEFAULT_SQLEDITOR_ASK_TO_SAVE_CONTENT_ON_CLOSING = true;


    /**
     * Pixel-like integer default; the value itself is 200.
     */
    int DEFAULT_SQLEDITOR_COLUMN_MINIMAL_WIDTH = 200;
    Boolean DEFAULT_GENERATE_STATMENT_IN_NEW_TAB = true;
    Boolean DEFAULT_SHOW_CONNECTION_INFO = true;
    /**
     * Integer default of 34, stored under the key PREFERENCE_SQLEDITOR_SIZE_RATIO.
     */
    int DEFAULT_SQLEDITOR_SIZE_RATIO = 34;
    /**
     * 500, separate from DEFAULT_QUERY_RESULT_COUNT, which is 100.
     */
    int DEFAULT_SQLEDITOR_SELECT_LIMIT = 500;

    /**
     * Built from APP_ID like most command ids; KILL_SESSION below follows the same pattern.
     */
    String KILL_QUERY = APP_ID + ".killQuery";

    /*
     * SQL editor stack id
     */
    String EDITOR_STACK = APP_ID + ".editostack";

    /*
     * Command identifier used to terminate a user session
     */
    String KILL_SESSION = APP_ID + ".killSession";

    /**
     * System property names for connecting automatically. Each value is a full property key; for
     * example, the port is read under "com.tellenia.connect.port".
     */
    String DEV_CONNECT_AUTO      = "com.tellenia.connect.auto";
    /**
     * Under the existing comment, each value can be supplied as -D<key>=<value> when the JVM is
     * started; each key shares the "com.tellenia.connect." prefix.
     */
    String DEV_CONNECT_USER      = "com.tellenia.connect.user";
    String DEV_CONNECT_PASS      = "com.tellenia.connect.pass";
    String DEV_CONNECT_PORT      = "com.tellenia.connect.port";
    String DEV_CONNECT_HOST      = "com.tellenia.connect.host";
    String DEV_CONNECT_DB        = "com.tellenia.connect.db";
    String DEV_CONNECT_SSL       = "com.tellenia.connect.ssl";
    /**
     * Last key in this group; values read through these keys arrive as strings, so the port and
     * ssl values need parsing by whoever reads them.
     */
    String DEV_CONNECT_TITLE     = "com.tellenia.connect.title";

    //Free style maximum number of characters on a line
    int MAX_CHARS_PER_LINE = 70;


    String ANALYTICAL_STORAGE = "Analytical Storage";
    String SCHEMA = "Schema";
    String VIRTUAL_SCHEMA = "Virtual schema";
    String TABLES_VIEWS = "Tables / views";
    String PROCEDURES = "Procedures";
    String FUNCTIONS = "Functions";

    /**
     * Nested interfaces and the Sizes class are implicitly public and static, so their members are
     * reached as IAppConstants.Parts.INPUT_URI and so on.
     */
    interface Parts {
        String INPUT_URI = "intpuURI";
    }

    interface DependencyPart {
        /**
         * Property names for a part; the three keys are distinct literals, so each can be set and
         * read independently.
         */
        String NAME_PROPERTY = "elementName";
        String TYPE_PROPERTY = "elementType";
        String INVERTED_PROPERTY = "inverted";
    }

    interface Constraints {
        /**
         * This limit is separate from the pattern below: the pattern places no bound on length, so
         * both checks are needed.
         */
        int VIRTUAL_SCHEMA_NAME_MAX_LENGTH = 100;
        /**
         * With matcher(name).matches(), the whole name must be one or more word characters, that
         * is letters, digits or underscore; "sales_2" passes and "sales-2" fails, but find() would
         * accept any name containing a single word character.
         */
        Pattern VIRTUAL_SCHEMA_NAME_PATTERN = Pattern.compile("\\w+");

        /**
         * Twenty characters is far stricter than the 100 allowed for a virtual schema name.
         */
        int TABLE_NAME_MAX_LENGTH = 20;
        /**
         * Like the virtual schema pattern it also allows dots, escaped as "\\." inside the class:
         * "a.b_1" matches, while "a b" and "a-b" do not.
         */
        Pattern TABLE_NAME_PATTERN = Pattern.compile("[0-9a-zA-Z\\._]+");

        /**
         * Only a length cap; no pattern restricts the content of a remark.
         */
        int REMARK_MAX_LENGTH = 255;

    }

    /**
     * SWT Point has public, mutable x and y fields, so every stored size here stays private and
     * each getter builds a new Point; a caller that resizes its copy cannot alter the size seen by
     * others.
     */
    class Sizes {

        /**
         * Width 800 and height 480; only read through getGenericDialog.
         */
        private static final Point GENERIC_DIALOG_SIZE = new Point(800, 480);

        private static final Point TOOL_DIALOG_SIZE = new Point(580, 490);

        private static final Point CLEARHISTORY_DIALOG_SIZE = new Point(550, 550);

        private static final Point GENERIC_LARGE_DIALOG_SIZE = new Point(915, 720);
        
        /**
         * Taller than it is wide (680 x 740), unlike the other wizard page sizes.
         */
        private static final Point DATASOURCE_WIZARD_PAGE = new Point(680, 740);

        private static final Point GENERIC_WIZARD_PAGE = new Point(800, 400);

        private static final Point GENERIC_LARGE_WIZARD_PAGE = new Point(900, 600);

        /**
         * 1080 x 500, the widest size stored in this class.
         */
        private static final Point EXPORT_WIZARD_PAGE = new Point(1080, 500);

        private static final Point DETACHED_SHELL_SIZE = new Point(600, 400);

        /**
         * A plain int, so its getter can return it directly without copying.
         */
        private static final int DEFAULT_SHOW_SCRIPT_BUTTON_WIDTH = 124;

        /**
         * Returns a fresh 600 x 400 Point on each call; the final modifier on a static method only
         * prevents hiding, and the copy semantics are the same as in the other getters.
         */
        public static final Point getDetachedShellSize() {
            return new Point(DETACHED_SHELL_SIZE.x, DETACHED_SHELL_SIZE.y);
        }

        /**
         * Each call allocates a new Point, so comparing two results with == is always false;
         * compare with equals instead.
         */
        public static Point getGenericDialog() {
            return new Point(GENERIC_DIALOG_SIZE.x, GENERIC_DIALOG_SIZE.y);
        }

        public static Point getToolDialog() {
            return new Point(TOOL_DIALOG_SIZE.x, TOOL_DIALOG_SIZE.y);
        }

        /**
         * Square 550 x 550 copy of CLEARHISTORY_DIALOG_SIZE.
         */
        public static Point getClearHistoryDialog() {
            return new Point(CLEARHISTORY_DIALOG_SIZE.x, CLEARHISTORY_DIALOG_SIZE.y);
        }

        public static Point getGenericLargeDialog() {
            return new Point(GENERIC_LARGE_DIALOG_SIZE.x, GENERIC_LARGE_DIALOG_SIZE.y);
        }

        public static Point getDatasourceWizardPage() {
            return new Point(DATASOURCE_WIZARD_PAGE.x, DATASOURCE_WIZARD_PAGE.y);
        }

        public static Point getGenericWizardPage() {
            return new Point(GENERIC_WIZARD_PAGE.x, GENERIC_WIZARD_PAGE.y);
        }

        /**
         * 900 x 600 copy, larger than getGenericWizardPage's 800 x 400.
         */
        public static Point getGenericLargeWizardPage() {
            return new Point(GENERIC_LARGE_WIZARD_PAGE.x, GENERIC_LARGE_WIZARD_PAGE.y);
        }

        public static Point getExportWizardPage() {
            return new Point(EXPORT_WIZARD_PAGE.x, EXPORT_WIZARD_PAGE.y);
        }

        /**
         * No copy is needed here because an int is returned by value.
         */
        public static int getDefaultShowScriptButtonWidth() {
            return DEFAULT_SHOW_SCRIPT_BUTTON_WIDTH;
        }
    }

    /**
     * Default of 800 for PREFERENCE_LIVE_HISTORY_SEARCH_DELAY.
     */
    int DEFAULT_LIVE_HISTORY_SEARCH_DELAY = 800;
    /**
     * Primitive boolean default for PREFERENCE_ENABLE_LIVE_HISTORY_SEARCH_DELAY; it defaults to
     * true.
     */
    boolean DEFAULT_ENABLE_LIVE_HISTORY_SEARCH_DELAY = true;
    
    // SWT style bits shared by wizards and dialogs
    int DEFAULT_WIZARDS_AND_DIALOG_STYLES = 68720;
}
