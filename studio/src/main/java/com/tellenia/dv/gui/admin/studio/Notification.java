/*
 * Catalogue of fixed dialog texts: each constant pairs a title with a message, and
 * NotificationService shows them and stores the title as the preference key behind the dialog's
 * "don't show again" toggle. Confirm and Advice constants are shown as yes/no questions, Info
 * constants as information dialogs, and Form constants carry only a title and return null as their
 * message. Because the title doubles as the key, editing a title's text re-enables a notification
 * for users who had switched it off, and two constants with the same title would share one flag.
 */
package com.tellenia.dv.gui.admin.studio;

/**
 * Any implementation can be passed to NotificationService.isEnabled, enableNotification and
 * disableNotification, which look only at getTitle.
 */
public interface Notification {
    public String getTitle();
    public String getMessage();

    /**
     * Confirmation questions for NotificationService.confirm; its toggle reads "Perform this
     * action without asking", and once the toggle is ticked, confirm returns the caller's default
     * without showing the dialog (true for the one-argument form).
     */
    public static enum Confirm implements Notification{
        DISCONNECT("Disconnect confirmation", "Do you really want to disconnect from CData Virtuality Server?"),
        DELETE_SCHEDULE("Delete schedule confirmation", "Do you really want to delete selected schedule(s)?"),
        DELETE_LOGS("Delete logs confirmation", "Do you really want to delete selected logs?"),
        EXIT("Exit confirmation", "Do you really want to exit?"),
        REMOVE_DATASOURCE("Remove data source confirmation", "Do you really want to remove data source?"),
        REMOVE_DWH("Remove Analytical Storage confirmation", "Are you sure that you want to remove Analytical Storage? Removing Analytical Storage will only delete the connection information and but all the data in the database will remain. However, if you add the same Analytical Storage later again, you may experience problems or inconsistencies of the materialization state."),
        EDIT_DWH("Edit Analytical Storage confirmation", "Please confirm that you really want to change the Analytical Storage parameters. If used improperly, this option may lead to inconsistency or even loss of data in the Analytical Storage"),
        DELETE_OPTIMIZATION("Delete optimization confirmation", "Deleting an optimization will also drop all corresponding Analytical Storage tables, that contain optimized data. Do you really want to delete selected optimizations and related Analytical Storage tables?"),
        DELETE_JOB("Delete job confirmation", "Do you really want to delete selected jobs?"),
        DROP_VIRTUAL_VIEW("Drop virtual view confirmation", "Do you really want to drop virtual view?"),
        DROP_ALL_TABLES_TAGRET_SCHEMA("Drop selected virtual views confirmation", "Do you really want to drop all selected virtual views?"),
        DROP_TABLE_DWH_SCHEMA("Drop table from Analytical Storage confirmation", "Tables in the Analytical Storage contain optimized data and should be managed with care. Do you really want to drop a table from the Analytical Storage?"),
        DROP_ALL_SELECTED_TABLES_DWH_SCHEMA("Drop selected tables from the Analytical Storage confirmation", "Tables in the Analytical Storage contain optimized data and should be managed with care. Do you really want to drop all selected tables from the Analytical Storage?"),
        DELETE_RESOURCE_STATS("Delete statistics confirmation", "Do you really want to delete statistics?"),
        REMOVE_USER("Remove user confirmation", "Do you really want to remove selected user?"),
        REMOVE_ROLE("Remove role confirmation", "Do you really want to remove selected role?"),
        EXPORT_SAVE_SETTINGS("Save Export settings", "You are using settings different from previously saved prefrences. Do you want to save these settings for future Exports?"),
        RESET_WORKSPACE("Reset Workspace", "Are you sure you want to reset your workspace?"),
        REFRESH_ALL_METADATA("Refresh all metadata", "The process may take a while. Are you sure you want to continue?");

        /**
         * Both texts are fixed at construction and no setters exist, so they change only by
         * editing the constant list.
         */
        private final String title;
        private final String message;

        private Confirm(String title, String message) {
            this.title = title;
            this.message = message;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    /**
     * Information messages for NotificationService.info, shown with a "Don't show this dialog
     * again" toggle; once the toggle is ticked, info returns without showing anything.
     */
    public static enum Info implements Notification{
        NOT_JAVA11("Java version check", "You are running CData Virtuality Studio on a Java runtime different from 11. It is recommended to use OpenJDK 11."),
        FILTER_ENABLED("Enabled filter notification", "You are about to refresh the list with active filter. This may prevent You from seeing the latest changes."),
        TABLES_MATERIALIZATION_STARTED("Materialization started", "Materialization process for the selected tables has been successfully started. You can open optimization view to check current state."),
        TABLES_MATERIALIZATION_STARTED_JOBS_CREATED("Materialization jobs created and started", "Materialization jobs started for the selected tables have been created and successfully started. You can open optimization view to check current state."),
        TABLES_MATERIALIZATION_JOBS_CREATED("Materialization jobs created", "Table materialization jobs have been created."),
        /**
         * The blank line between paragraphs is written with \r\n, unlike the \n used in the
         * version message further down.
         */
        INTERNAL_JOB_EXPORT_OPENED("Internal job export", "You are about to start advanced job export. "
                + "This feature is designed for internal specific needs and should be used with care. "
                + "Script produced by this export contains real optimization identifiers and thus, it can be imported only on the same instance of the CData Virtuality Server. "
                + "Otherwise, it can cause unexpected result.\r\n"
                + "\r\n"
                + "We strongly recommend not to use this feature unless You are sure."),
        MOZILLA_BROWSER_COOKIES("Mozilla browser notice", "Facebook authentication dialog may be automatically closed without prompting for the creadentials. "
                + "This happens because CData Virtuality Studio can't clean auth data in the underlying Mozilla browser engine. "
                + "Please, remove directory '.mozilla/eclipse' from in your home folder to clean the session data."),
        FULL_OPTIMIZATION_EXPORT("Full optimization export enabled", "This option appends materialized tables properties and corresponding prefixes for each optimization to the export script.\r\n"
                + "This feature should only be used to import data on the server with same Analytical Storage. "
                + "Otherwise, it can lead to unpredictable results and inconsistent data."),
        DWH_MISSCONFIGURED("Connection to the Analytical Storage lost", "Analytical Storage database is configured, but not reachable at the moment. "
                + "Please, contact administrators or update the Analytical Storage connection settings if necessary."),
        VIEW_BUILDER_JOIN("Select two tables", "Please select two tables while pressing Ctrl button to join them."),
        METATADATA_VIEW_SEARCH_ON("Select at least one option", "At least one of FQN and Description should be selected."),
        DV_SYNC_COMPLETED("CData Virtuality Sync Completed", "The CData Virtuality Sync process is completed."),
        /**
         * This title is a full sentence that is repeated at the start of the message; as a
         * preference key it must still differ from every other title.
         */
        DV_SYNC_SCHEMA_NOT_CONFIGURED("This feature is currently not installed on your system.", "This functionality allows you to synchronize changes from one CData Virtuality system to another. This feature is currently not installed on your system. Please reach out to support@vendor.example for further information."),
        /**
         * The message is a format string with two %s slots; showVersionNotification fills them
         * with the studio version first and the server version second. It shows the dialog through
         * the string-keyed info overload, so this constant's title is not the suppression flag
         * used for it.
         */
        DV_STUDIO_VERSION_DIFFERS_FROM_SERVER("CData Virtuality Studio version is different from the server version",
                                              "You are trying to connect to a server with a different version than CData Virtuality Studio.\n"
                                                      + "This is not recommended and could cause problems or unwanted side effects.\n"
                                                      + "\n"
                                                      + "You can download the latest Studio from the server website. Ask your administrator or CData Virtuality support if you need help or have questions.\n"
                                                      + "\n"
                                                      + "CData Virtuality Studio version is %s, server version is %s."),
        TABLES_PUBLISHED("Items published", "Items have been published to Web Business Data Shop."),
        TABLES_UNPUBLISHED("Items unpublished", "Items have been unpublished from Web Business Data Shop."),
        /**
         * The trailing comma before the semicolon lets new constants be appended without touching
         * the previous line.
         */
        ;

        private final String title;
        private final String message;

        private Info(String title, String message) {
            this.title = title;
            this.message = message;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Advice constants go through NotificationService.advice; once suppressed, advice returns
     * false, so the caller behaves as if the user had answered No.
     */
    public static enum Advice implements Notification{
        /**
         * The message ends with a question because the dialog offers only Yes and No.
         */
        ENSURE_ANALYTICAL_STORAGE_EXISTS("Missing Analytical Storage notice", "You are connected to the CData Virtuality Server that is not configured properly. "
                + "Analytical Storage is missing and thus server can`t expose all the features. We strongly recommend You to configure a data source that will be used as Analytical Storage. Most jobs and optimizations will fail, if Analytical Storage is missing. "
                + "\nWould You like to setup the Analytical Storage now?");

        private final String title;
        private final String message;

        private Advice(String title, String message) {
            this.title = title;
            this.message = message;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    /**
     * No method of NotificationService displays a Form. Its title can still be passed to
     * isEnabled, enableNotification or disableNotification to serve as a stored on/off flag.
     */
    public static enum Form implements Notification{
        CONNECTION_FORM_ON_STARTUP("Show connection form on startup");

        private final String title;

        private Form(String title) {
            this.title = title;
        }

        @Override
        public String getTitle() {
            return title;
        }

        /**
         * Null because Form has no message text; code that displays a Notification generically
         * must handle a null message.
         */
        @Override
        public String getMessage() {
            return null;
        }
    }
}
