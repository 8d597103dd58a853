/*
 * Implements a one-shot workspace reset. setResetWorkspaceFlag appends reset.workspace=true to the
 * existing version file. On a later start, check sees the flag, clears the persisted model and
 * rewrites the file, which drops the flag. Without the flag, check does nothing, whatever the
 * versions are.
 */
package com.tellenia.dv.gui.admin.studio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkspaceResetManager extends AbstractWorkspaceManager {

    private static final String RESET_WORKSPACE = "reset.workspace";

    protected static Logger logger = LoggerFactory.getLogger(WorkspaceResetManager.class);

    @Override
    public void check() {
        if (location == null) {
            logger.error("Worspace not configured.");
            return;
        }
        if (isFlaggedToResetWorkspace()) {
            logger.info("Workspace is configured to be reset.");
            clearPersistedModel();
            if (!location.isReadOnly()) {
                writeWorkspaceVersion();
            }
            else {
                // On a read-only location the file keeps the flag, so the reset repeats at every
                // start.
                logger.info("Worskapce is read-only, can't record the version information.");
            }
        }
    }

    private boolean isFlaggedToResetWorkspace() {
        Properties wsVersion = readWorkspaceVersion();
        String resetWorkspaceFlag = wsVersion.getProperty(RESET_WORKSPACE);
        // Boolean.valueOf gives false for null and accepts "true" in any letter case, so a missing
        // file or key means no reset.
        return Boolean.valueOf(resetWorkspaceFlag);
    }

    public static void setResetWorkspaceFlag() {
        // Passes create as false, so nothing is flagged when the version file does not exist yet.
        File versionFile = getVersionFile(false);

        if (versionFile == null) {
            return;
        }

        OutputStream output = null;
        try {
            // Appends a second properties block; when the file is loaded, a later duplicate key
            // overrides an earlier one, so the appended flag takes effect.
            output = new FileOutputStream(versionFile, true);
            Properties properties = new Properties();
            properties.setProperty(RESET_WORKSPACE, String.valueOf(true));
            properties.store(output, null);
        } catch (IOException ex) {
            logger.error("Can't write version info to workspace.");
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
