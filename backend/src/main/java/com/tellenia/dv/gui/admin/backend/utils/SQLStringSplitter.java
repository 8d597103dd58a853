package com.tellenia.dv.gui.admin.backend.utils;

import java.util.ArrayList;
import java.util.List;

public class SQLStringSplitter {

    public static String[] split(String script, String separator) {
        return split(script, separator, false);
    }

    /**
     * Split string with given separator, ignoring separators inside quotes and comments
     * @param forceCleanComments if true, comments are replaced with spaces in the resulting parts
     */
    public static String[] split(String script, String separator, boolean forceCleanComments) {
        if (script == null || script.isEmpty()) return new String[] {""};
        if (separator == null || separator.isEmpty()) return new String[] {script};

        int index, lastindex;
        lastindex = 0;
        String newline = System.lineSeparator();

        List<String> list = new ArrayList<String>();

        for (index = 0; index < script.length(); index++) {
            if (script.charAt(index) == '\'') {
                // Looking for ending '
                do { index++; } while (index < script.length() && script.charAt(index) != '\'');
            } else
                if (script.charAt(index) == separator.charAt(0)) {
                    int sepindex = 1;
                    index++;
                    for (; index < script.length() && sepindex < separator.length() && script.charAt(index) == separator.charAt(sepindex); index ++, sepindex++) {
                        // nothing to do
                    }
                    if (sepindex == separator.length()) {
                        list.add(script.substring(lastindex, index - separator.length()));
                        lastindex = index--;
                    }
                } else
                    if ((script.charAt(index) == '/') && (index < script.length() - 1)) {
                        // comment processing
                        if (script.charAt(index + 1) == '*') {
                            // /* comment */ - non nested comments
                            int startComment = index;
                            index += 2;
                            do { index++; } while ((index < script.length()) && ((script.charAt(index) != '/') || (script.charAt(index - 1) != '*')));
                            if (forceCleanComments) {
                                script = replaceSubString(script, startComment, Math.min(index + 1, script.length()), ' ');
                            }
                        }
                    } else
                        if (script.charAt(index) == '"' ) {
                            // Looking for ending "
                            do { index++; } while (index < script.length() && script.charAt(index) != '"');
                        } else
                            if ((script.charAt(index) == '-') && (index < script.length() - 1) && (script.charAt(index + 1) == '-')) {
                                // -- comment - one line
                                int removeIndex = index;
                                index++;
                                while (true) {
                                    index++;
                                    if (index >= script.length()) break;
                                    if (script.charAt(index) == newline.charAt(0)) {
                                        // possible new line
                                        int sepindex = 0;
                                        boolean found = true;
                                        while (true) {
                                            index++;
                                            if (index >= script.length()) break;
                                            sepindex++;
                                            if (sepindex >= newline.length()) break;
                                            if (script.charAt(index) != newline.charAt(sepindex)) {
                                                found = false;
                                                break;
                                            }
                                        }
                                        if (found && sepindex == newline.length()) {
                                            break;
                                        }
                                    }
                                }
                                if (forceCleanComments) {
                                    script = replaceSubString(script, removeIndex, index, ' ');
                                }
                                index--;
                            }
        }

        if (lastindex < script.length()) {
            list.add(script.substring(lastindex));
        }

        return list.toArray(new String[list.size()]);
    }

    public static String replaceSubString(String string, int index, int removeIndex, char c) {
        if (index < string.length()) {
            StringBuilder result = new StringBuilder();
            result.append(string.substring(0, index));
            result.append(new String(new char[removeIndex - index]).replace('\u0000', c));
            if (removeIndex < string.length()) {
                result.append(string.substring(removeIndex));
            }
            return result.toString();
        } else {
            return string;
        }
    }

    public static boolean compare(String str1, String str2) {
        return (str1 == null ? str2 == null : str1.equals(str2));
    }

}
