/*
 * Base for start-up workspace checks: subclasses implement check(), and the shared helpers keep a
 * properties file, dv-version.ini, in the .metadata directory of the platform instance location.
 * writeWorkspaceVersion replaces that file with the running studio's version entries, and
 * readWorkspaceVersion loads it back. clearPersistedModel sets the clearPersistedState system
 * property to true. Subclasses must make sure location is non-null before using these helpers,
 * since getVersionFile dereferences it.
 */
package com.tellenia.dv.gui.admin.studio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractWorkspaceManager {
    protected static final String VERSION_FILENAME = "dv-version.ini";
    protected static Logger logger = LoggerFactory.getLogger(AbstractWorkspaceManager.class);
    /**
     * Resolved once at class load; the subclasses treat a null value as an unconfigured workspace.
     */
    protected static Location location = Platform.getInstanceLocation();
    /**
     * Studio version entries with "${" placeholder values left out; this is exactly what
     * writeWorkspaceVersion stores.
     */
    protected Properties runtimeVersion = StudioVersion.getProperties();

    public abstract void check();

    protected void writeWorkspaceVersion() {
        File versionFile = getVersionFile(true);

        if (versionFile == null) {
            return;
        }

        OutputStream output = null;
        try {
            // Opened without append, so the whole file is replaced, including any reset.workspace
            // flag that WorkspaceResetManager appended.
            output = new FileOutputStream(versionFile);
            runtimeVersion.store(output, "CData Virtuality studio properties");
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

    protected Properties readWorkspaceVersion() {
        Properties props = new Properties();
        File versionFile = getVersionFile(false);

        // A missing file yields empty Properties, so callers see every key as null rather than an
        // error.
        if (versionFile == null || !versionFile.exists()) {
            logger.info("No version info found in workspace.");
            return props;
        }

        try {
            FileInputStream is = new FileInputStream(versionFile);
            try {
                props.load(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            logger.error("Failed to read version info from workspace.");
        }

        return props;
    }

    protected void clearPersistedModel() {
        System.setProperty("clearPersistedState", Boolean.toString(true));
    }

    /**
     * With create false, returns null unless .metadata and the file both exist; with create true,
     * creates whichever is absent and returns null if a creation fails or throws.
     */
    protected static File getVersionFile(boolean create) {
        File versionFile;
        try {
            File metaDir = new File(location.getURL().getPath(), ".metadata");
            if (!metaDir.exists()) {
                if (!create || !metaDir.mkdir()) {
                    return null;
                }
            }
            versionFile = new File(metaDir, VERSION_FILENAME);
            if (!versionFile.exists()) {
                if (!create || !versionFile.createNewFile()) {
                    return null;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return versionFile;
    }
}
