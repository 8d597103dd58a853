/*
 * Run at start-up through check(): after clearing the persisted model on a studio.revision
 * mismatch, it records the current version in the workspace so the clearing happens once per
 * revision change.
 */
package com.tellenia.dv.gui.admin.studio;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compares version of the application with the version of the workspace. In
 * case of mismatch the persisted model state is cleared.
 */
public class WorkspaceMigrationManager extends AbstractWorkspaceManager {
    /**
     * Hides the parent's logger field, so only methods declared in this class log under this class
     * name.
     */
    protected static Logger logger = LoggerFactory.getLogger(WorkspaceMigrationManager.class);

    @Override
    public void check() {
        if (location == null) {
            logger.error("Worspace not configured.");
            return;
        }
        if (!validateVersions()) {
            logger.info("Workspace version doesn't match to application version. Migration will be triggered.");
            clearPersistedModel();
            // On a read-only location nothing is recorded, so the mismatch and the clearing recur
            // at every start.
            if (!location.isReadOnly()) {
                writeWorkspaceVersion();
            }
            else {
                logger.info("Worskapce is read-only, can't record the version information.");
            }
        }
    }

    private boolean validateVersions() {
        Properties wsVersion = readWorkspaceVersion();
        String wsRev = wsVersion.getProperty(StudioVersion.STUDIO_REVISION);
        String runtimeRev = runtimeVersion.getProperty(StudioVersion.STUDIO_REVISION);

        // A missing or empty runtime revision counts as a match. A workspace without a version
        // file gives a null wsRev, which never equals a real revision, so a fresh workspace is
        // migrated.
        if (runtimeRev == null || runtimeRev.isEmpty()) {
            logger.info("No runtime revision info found. Application started in development mode and migration would not be performed.");
            return true;
        }

        return runtimeRev.equals(wsRev);
    }
}
