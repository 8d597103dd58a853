package com.tellenia.dv.jdbc.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the server: splits the server's SQL into tokens (whitespace and comments kept as
 * tokens, so joining the tokens gives the text back) for the rewriting that the stand-in does.
 */
final class Sql {

    private Sql() {
    }

    static List<String> tokens(String sql) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                while (j < n && Character.isWhitespace(sql.charAt(j))) j++;
            } else if (c == '\'' || c == '"') {
                while (j < n && (sql.charAt(j) != c || (j + 1 < n && sql.charAt(j + 1) == c && j++ >= 0))) j++;
                j = Math.min(j + 1, n);
            } else if (c == '-' && j < n && sql.charAt(j) == '-') {
                while (j < n && sql.charAt(j) != '\n') j++;
            } else if (c == '/' && j < n && sql.charAt(j) == '*') {
                int end = sql.indexOf("*/", j + 1);
                j = end < 0 ? n : end + 2;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '@') {
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || "_$#@".indexOf(sql.charAt(j)) >= 0
                        || (sql.charAt(j) == '.' && Character.isDigit(c)))) j++;
            } else if (j < n && List.of("=>", "<>", "!=", "<=", ">=", "||").contains(sql.substring(i, j + 1))) {
                j++;
            }
            tokens.add(sql.substring(i, j));
            i = j;
        }
        return tokens;
    }

    static boolean isSpace(String t) {
        return t.isEmpty() || Character.isWhitespace(t.charAt(0)) || t.startsWith("--") || t.startsWith("/*");
    }

    static boolean isWord(String t) {
        return !t.isEmpty() && Character.isLetter(t.charAt(0)) || t.charAt(0) == '_';
    }

    static boolean isName(String t) {
        return isWord(t) || t.startsWith("\"");
    }

    static boolean is(List<String> t, int i, String word) {
        return i >= 0 && i < t.size() && t.get(i).equalsIgnoreCase(word);
    }

    /** Index of the next token after i that is not whitespace or a comment, or t.size(). */
    static int next(List<String> t, int i) {
        do i++; while (i < t.size() && isSpace(t.get(i)));
        return i;
    }

    static int prev(List<String> t, int i) {
        do i--; while (i >= 0 && isSpace(t.get(i)));
        return i;
    }

    /** Index of the parenthesis that closes the one at open. */
    static int close(List<String> t, int open) {
        int depth = 0;
        for (int i = open; i < t.size(); i++) {
            if (t.get(i).equals("(")) depth++;
            if (t.get(i).equals(")") && --depth == 0) return i;
        }
        return t.size() - 1;
    }

    static String name(String t) {
        return t.startsWith("\"") ? t.substring(1, t.length() - 1).replace("\"\"", "\"") : t;
    }

    static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    static String join(List<String> t, int from, int to) {
        return String.join("", t.subList(from, to));
    }

    /** Splits the tokens between open and close (exclusive) at top-level commas. */
    static List<int[]> split(List<String> t, int open, int close) {
        List<int[]> parts = new ArrayList<>();
        int depth = 0;
        int start = open + 1;
        for (int i = open + 1; i < close; i++) {
            String s = t.get(i);
            if (s.equals("(") || s.equals("[")) depth++;
            if (s.equals(")") || s.equals("]")) depth--;
            if (s.equals(",") && depth == 0) {
                parts.add(new int[] {start, i});
                start = i + 1;
            }
        }
        if (next(t, open) < close) parts.add(new int[] {start, close});
        return parts;
    }

    /** Splits a script into statements at ";" outside strings, dropping comments. */
    static List<String> statements(String script) {
        List<String> result = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (String tok : tokens(script)) {
            if (tok.equals(";")) {
                if (!sb.toString().isBlank()) result.add(sb.toString().trim());
                sb.setLength(0);
            } else if (!tok.startsWith("--") && !tok.startsWith("/*")) {
                sb.append(tok);
            }
        }
        if (!sb.toString().isBlank()) result.add(sb.toString().trim());
        return result;
    }
}
