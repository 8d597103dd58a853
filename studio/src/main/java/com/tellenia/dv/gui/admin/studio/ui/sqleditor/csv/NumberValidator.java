package com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv;

import org.eclipse.jface.dialogs.IInputValidator;

/**
 * Returns null when valid, otherwise an error message, as IInputValidator requires.
 */
class NumberValidator implements IInputValidator {
    /**
     * Validates the String. Returns null for no error, or an error message
     * 
     * @param newText the String to validate
     * @return String
     */
    public String isValid(String newText) {

        if (newText == null || newText.length() == 0) {
            return "number of columns must not be empty or zero";
        }

        // Only checks that the text parses as an int; zero and negative numbers pass despite the
        // message on empty input.
        try {
            Integer.parseInt(newText);
        } catch (NumberFormatException e) {
            return "number of columns must be a number";
        }

        return null;
    }
}
