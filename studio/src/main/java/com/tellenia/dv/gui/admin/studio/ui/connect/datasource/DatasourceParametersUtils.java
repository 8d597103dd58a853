/*
 * Moves connection parameter values between SWT input widgets and the comma-separated name=value
 * form used by the data source pages. The copyValue methods load stored strings into widgets. The
 * getText methods read widgets back through getEscapedString, which quotes values and drops empty
 * ones, and copyValue for Text undoes that quoting with getUnescapedString. Further helpers read a
 * whole file and Base64-encode it, and build a prompt naming mandatory fields that are absent or
 * empty in a parameter string.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.internal.preferences.Base64;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class DatasourceParametersUtils {
	
	public static void copyValue( String value, Combo widget) {
		// Null values, null widgets and disposed widgets are skipped, so an edit page can pass the
		// result of a map lookup straight in, even when the key is missing.
		if (value != null && widget != null && !widget.isDisposed()) {
			widget.setText(value);
		}
	}
	
	public static void copyValue( String value, Button widget) {
		if (value != null && widget != null && !widget.isDisposed()) {
			// Any text other than a case-insensitive "true" leaves the button unchecked.
			widget.setSelection(new Boolean(value));
		}
	}
	
	public static void copyValue( String value, Spinner widget) {
		if (value != null && widget != null && !widget.isDisposed()) {
			try {
				widget.setSelection(Integer.valueOf(value));
			} catch(NumberFormatException e){
				// if value isn't a number, it is ignored (default is set)
			}
		}
	}
	
	/**
	 * Scales a stored number down for display with integer division, so "2500" with div 1000 shows
	 * 2. A div of 0 is skipped rather than divided by. getText(Spinner, int, String) multiplies
	 * the value back.
	 */
	public static void copyValue(String value, int div, Spinner widget) {
		if (value != null && widget != null && !widget.isDisposed() && div != 0) {
			try {
				widget.setSelection(Integer.valueOf(value)/div);
			} catch(NumberFormatException e){
				// if value isn't a number, it is ignored (default is set)
			}
		}
	}	

	public static void copyValue( String value, Text widget) {
		if (value != null && widget != null && !widget.isDisposed()) {
			// Strips one pair of surrounding quotes, undoing the quoting getEscapedString adds.
			// copyValueNoEscape keeps the text exactly as stored.
			widget.setText(getUnescapedString(value));
		}
	}

	public static void copyValueNoEscape( String value, Text widget) {
		if (value != null && widget != null && !widget.isDisposed()) {
			widget.setText(value);
		}
	}	

	public static String getPathText(Text field, String parameterName) {
		String text = field.getText();
		text = text.trim();
		// Backslash path separators become forward slashes before the value is escaped.
		text = text.replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
		text = text.replace("\"", "\\042"); //$NON-NLS-1$ //$NON-NLS-2$
		text = text.replace('\\', '/');
		return getEscapedString(parameterName, text);
	}

	public static String getText(Combo combo, String parameterName) {
		String text = combo.getText();
		return getEscapedString(parameterName, text);
	}	
	
	public static String getText(Spinner spinner, String parameterName) {
		int value= spinner.getSelection();
		return getEscapedString(parameterName, String.valueOf(value));
	}

	public static String getText(Spinner spinner, int multiply, String parameterName) {
		int value= spinner.getSelection() * multiply;
		return getEscapedString(parameterName, String.valueOf(value));
	}
	
	public static String getText(Text field, String parameterName) {
		// A disposed field returns null, the same result as an empty one, so the caller's
		// null-skipping join leaves it out.
		if (field instanceof Text && !field.isDisposed()) {
			String text = field.getText();
			return getEscapedString(parameterName, text);
		}
		return null;
	}

	public static String getText(Button field, String parameterName) {
		String text = Boolean.valueOf(field.getSelection()).toString();
		return getEscapedString(parameterName, text);
	}	

	/**
	 * Values containing '=', ',' or a space are wrapped in double quotes so they survive the
	 * comma-separated list, and then the name is prefixed. For example, "a b" for user gives
	 * user="a b". An empty text gives null, so the entry is dropped.
	 */
	public static String getEscapedString(String parameterName, String text) {
		
		if (text.contains("=") || text.contains(",") || text.contains(" ") ) { //$NON-NLS-1$ //$NON-NLS-2$
			text = new StringBuilder("\"").append(text).append("\"").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String string = text.length() > 0	? new StringBuilder(String.valueOf(parameterName)).append("=").append(text).toString() : null; //$NON-NLS-1$
		return string;
	}
	

	public static String getUnescapedString(String text) {
		if (text.startsWith("\"") && text.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
			text = text.substring(1, text.length() - 1);
		}
		return text;
	}
    
    /**
     * Reads the contents of a file and returns the contents encoded to base64 binary
     */
    public static String encodeFileContentsToBase64Binary(String fileName) throws IOException 
    {
        File file = new File(fileName);
        byte[] contentInBytes = getFileContentsInBytes(file);
        byte[] base64Encoded = Base64.encode(contentInBytes);
        return new String(base64Encoded);
    }
    
    /**
     * Loads all the file contents into a byte array.
     */
    public static byte[] getFileContentsInBytes(File file) throws IOException
    {    
        InputStream inputStream = new FileInputStream(file);
        long fileLength = file.length();    
        byte[] fileContentInBytes = new byte[(int)fileLength]; 

        int totalNumberOfBytesRead = 0;
        int numberOfBytesRead = 0;   
        // Reads until the array is full or the stream ends. If the stream ends early, the count
        // stays below the length and the method throws IOException.
        while(totalNumberOfBytesRead < fileContentInBytes.length 
        		&&  (numberOfBytesRead=inputStream.read(fileContentInBytes,totalNumberOfBytesRead, fileContentInBytes.length - totalNumberOfBytesRead)) >= 0) 
        {
            totalNumberOfBytesRead += numberOfBytesRead;
        }
        
        if(totalNumberOfBytesRead < fileContentInBytes.length)
        {
            throw new IOException("The File was not read completely " + file.getName());
        }
        inputStream.close();
        return fileContentInBytes;
    }
    
    /**
     * Returns null when nothing is missing and "Please enter X." for one field. For several fields
     * it returns a header followed by the display names joined with a comma and a newline.
     */
    public static String createEmptyMandatoryFieldMessage(String extraParams, Map<String,String> mandatoryFieldToDisplayName) {
    	List<String> emptyMandatoryFields = getEmptyMandatoryFields(extraParams, mandatoryFieldToDisplayName);
    	
    	if (emptyMandatoryFields.isEmpty()) {
    		return null;
    	} else if (emptyMandatoryFields.size() == 1) {
       		return String.format("Please enter %s.", emptyMandatoryFields.get(0));
    	} else {
    		StringBuilder sb = new StringBuilder();
    		sb.append("Please enter options:\n");
    		for (int i = 0; i < emptyMandatoryFields.size(); i++) {
    			sb.append(emptyMandatoryFields.get(i));
    			if (i != emptyMandatoryFields.size() - 1) {
    				sb.append(",\n");
    			}
    		}
    		
    		return sb.toString();
    	}
	}

	/**
	 * Cycles through all extraParams, removing values that are in the extraParams list and not empty.
	 * Return the remaining 'missing' values
	 */
	private static List<String> getEmptyMandatoryFields(String extraParams, Map<String,String> mandatoryFields) {
		// The passed map is modified, because matched entries are removed, so callers must pass a
		// map they own. A null parameter string means every field is missing. Example: with user
		// and pwd mandatory, "user=a,pwd=" removes only user, since pwd has an empty value, and
		// pwd's display name is returned.
		if (extraParams == null) {
			return new ArrayList<String>(mandatoryFields.values());
		}
		
		for (String entry : extraParams.split(",")) {
			String[] keyValue = entry.split("=");
			String paramName = keyValue[0];
			String param = keyValue.length > 1 ? keyValue[1] : "";
						
			if (mandatoryFields.containsKey(paramName) && !"".equals(param)) {
				// remove mandatory param
				mandatoryFields.remove(paramName);
				
				if (mandatoryFields.size() == 0) {
					// everything is filled out.. return empty list
					return new ArrayList<String>();
				}
			}
		}
		
		// should have missing mandatories, returning those
		return new ArrayList<String>(mandatoryFields.values());
	}
}
