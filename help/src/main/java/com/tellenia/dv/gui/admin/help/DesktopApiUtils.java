package com.tellenia.dv.gui.admin.help;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Shell;

/**
 * OS detection and opening URLs in the platform's default browser.
 */
public class DesktopApiUtils {
	public static enum OS {
		LINUX, MACOS, SOLARIS, UNKNOWN, WINDOWS;

		public boolean isLinux() {
			// Solaris is treated as Linux, so it also gets the Linux-specific error hint.
			if (this == LINUX || this == SOLARIS) {
				return true;
			}
			return false;
		}

		public boolean isMac() {
			if (this == MACOS) {
				return true;
			}
			return false;
		}

		public boolean isWindows() {
			if (this == WINDOWS) {
				return true;
			}
			return false;
		}
	}

	/** Attempts to find the OS from the os.name System Property
	 * 
	 * @return The {@link OS} enum representing the Operating System 
	 * which is currently executing this code.
	 */
	public static OS getOs() {
		// Fails with a NullPointerException if os.name is unset. The order matters: "darwin" holds
		// "win" but not "mac", so it would be reported as Windows.
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.contains("win")) {
			return OS.WINDOWS;
		} else if (osName.contains("mac")) {
			return OS.MACOS;
		} else if (osName.contains("solaris") || osName.contains("sunos") ) {
			return OS.SOLARIS;
		} else if (osName.contains("linux") || osName.contains("unix")) {
			return OS.LINUX;
		}
		return OS.UNKNOWN;
	}
	
	/**
     * Open the system browser for given url
     * @param urlString - the string representation of a URL
     * @param shell - the active shell where the dialog should be displayed
     */
    public static void openSystemBrowser(String urlString, Shell shell) {
        URI url = null;
        try{
            // The URI is parsed only for validation; Program.launch is given the original string.
            url = new URI(urlString);
        }catch(URISyntaxException e){
            MessageDialog.openError(shell, "Unable to open URL", "Illegal URL : " + urlString);
            return;
        }
        boolean success = Program.launch(urlString);
        if (!success) {
            // On Linux a failed launch usually means missing desktop libraries, so the message
            // names the package to install.
            if(DesktopApiUtils.getOs().isLinux()){
                MessageDialog.openError(shell, "Unable to open URL", "Some Java APIs are not supported by your operating system. Please, try installing 'libgnome2-0' package or open URL manually: "+ url);
            }else{
                MessageDialog.openError(shell, "Unable to open URL", "An error occurred when calling a system browser. Please, try to open URL manually: "+ url);
            }
        }
    }
}
