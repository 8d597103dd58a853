/*
 * Loads and saves SQL scripts as UTF-8 files through SWT file dialogs. It remembers the last file
 * name, full path and dialog folder, so a plain save writes back without asking again. On load,
 * line breaks are rewritten to the platform separator. The three remembered values can be written
 * to and read back from a semicolon-joined string. IO errors are reported through ExceptionUtils,
 * and the methods then return null or false.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.DesktopApiUtils;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class ScriptFileController {
    public static final String SQL_FILE_EXTENSION = "*.sql";
    public static final String SQL_FILE_TITLE = "SQL UTF-8 file (*.sql)";
    private Shell shell;

    /**
     * Set only after a successful open or save, or by setStateAsString; null marks an unsaved
     * script.
     */
    private String fileName;
    private String filePath;
    /**
     * The folder the dialog last showed, used as the starting folder for the next save dialog.
     */
    private String filterPath;
    private IBackEnd backEnd;

	public ScriptFileController(Shell shell, IBackEnd backEnd) {
		this.shell = shell;
        this.backEnd = backEnd;
	}

	/**
	 * @return file content
	 */
	public String openFile(){
        FileDialog fileDialog = new FileDialog(shell, SWT.OPEN | SWT.APPLICATION_MODAL);
        fileDialog.setText("Select file to open");
        fileDialog.setFilterExtensions(new String[] { SQL_FILE_EXTENSION });
        fileDialog.setFilterNames(new String[] { SQL_FILE_TITLE });
        // Null when the user cancels, which makes the method return null.
        String newfileName = fileDialog.open();
        if (newfileName != null) {
            try {
                File file = new File(newfileName);
                String content = Files.toString(file, Charsets.UTF_8);
                content = makeLineBreaksCorrect(content);
                // State changes only after the read succeeds, so a failed read keeps the previous
                // file.
                fileName = file.getName();
                filePath = newfileName;
                filterPath = fileDialog.getFilterPath();
                return content;
            } catch (IOException e) {
                ExceptionUtils.handleException(e, "Failed to read file", () -> ServerVersion.getServerVersion(backEnd));
            }
        }
        return null;
    }

    /**
     * On Windows, a \n without a preceding \r and a \r without a following \n are replaced, while
     * existing \r\n stays; "a\nb\rc" becomes "a\r\nb\r\nc". On macOS, \r\n and then \n are
     * replaced, so a lone \r is left. Elsewhere, \r\n and then \r are replaced.
     */
    private String makeLineBreaksCorrect(String content) {
        if (DesktopApiUtils.getOs() == DesktopApiUtils.OS.WINDOWS) {
            return content.replaceAll("(?<!\\r)\\n", System.lineSeparator()).replaceAll("\\r(?!\\n)",
                System.lineSeparator());
        } else if (DesktopApiUtils.getOs() == DesktopApiUtils.OS.MACOS) {
            return content.replace("\r\n", System.lineSeparator()).replace("\n", System.lineSeparator());
        } else {
            return content.replace("\r\n", System.lineSeparator()).replace("\r", System.lineSeparator());
        }
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * True until an open or save succeeds or a state string is restored.
     */
    public boolean isNew() {
        if (fileName == null) {
            return true;
        }
        return false;
    }

    /**
     * Prompts unless saveAs is false and a non-empty path is remembered. The dialog is prefilled
     * with the remembered file name, or else the tab name. Returns true only when the file was
     * written.
     */
    public boolean saveFile(String content, String tabName, boolean saveAs) {
        String filePath = null;
        String filterPath = null;

        if (!saveAs && this.filePath != null && !this.filePath.isEmpty()) {
            filePath = this.filePath;
            filterPath = this.filterPath;
        } else {
            FileDialog fileDialog = new FileDialog(shell, SWT.SAVE | SWT.APPLICATION_MODAL);
            // Makes the dialog ask for confirmation before replacing an existing file.
            fileDialog.setOverwrite(true);
            fileDialog.setText("Enter filename to save the script");
            fileDialog.setFilterExtensions(new String[] { SQL_FILE_EXTENSION });
            fileDialog.setFilterNames(new String[] { SQL_FILE_TITLE });
            if (fileName != null && !fileName.isEmpty()) {
                fileDialog.setFileName(fileName);
            } else if (tabName != null && !tabName.isEmpty()) {
                fileDialog.setFileName(tabName);
            }
            if (this.filterPath != null && !this.filterPath.isEmpty()) {
                fileDialog.setFilterPath(this.filterPath);
            }
            // A cancelled dialog yields null, so nothing is written and the remembered state stays
            // as it was.
            filePath = fileDialog.open();
            filterPath = fileDialog.getFilterPath();
        }

        if (filePath != null) {
            try {
                File file = new File(filePath);
                // Writes the whole content as UTF-8, replacing any existing file contents.
                Files.write(content, file, Charsets.UTF_8);
                fileName = file.getName();
                this.filePath = filePath;
                this.filterPath = filterPath;
                return true;
            } catch (IOException e) {
                ExceptionUtils.handleException(e, "Failed to write file", () -> ServerVersion.getServerVersion(backEnd));
            }
        }

        return false;
    }
    /**
     * @return fileName+";"+filePath+";"+filterPath;
     */
    public String getStateAsString(){
        // Fields are joined in a fixed order, which setStateAsString reads back by position.
        return fileName+";"+filePath+";"+filterPath;
    }
    /**
     * @param stateString should contain fileName+";"+filePath+";"+filterPath;
     */
    public void setStateAsString(String stateString){
        if (stateString != null && !stateString.isEmpty()) {
            // Trims, then splits on ';'; indexes 0 to 2 map to file name, path and filter path.
            String[] properties = stateString.trim().split(";");
            fileName = properties[0];
            filePath = properties[1];
            filterPath = properties[2];
        }
    }

}
