/*
 * Reads JBoss CLI settings from the database by running an SQL script loaded from the classpath,
 * then writes each settings group to its own file or only returns them. The script is chosen by a
 * facade flag. Before it runs, a domain name is swapped and an async thread-count read path is
 * replaced. Result rows fill a map from output file name to settings text, and export always
 * returns that map as a comment block.
 */
package com.tellenia.dv.export.jdbc.jboss;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.utils.ExportJDBCUtils;
import com.tellenia.dv.export.utils.IRowProcessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class JBossSettingsExporter {
  /**
   * Classpath resource used unless the facade asks for the alternate script in getScriptPath.
   */
  private final static String JBOSS_SETTINGS_EXPORT_SCRIPT_FILE = "/jboss-settings-export-script.sql";

  private final Connection connection;
  private final Map<JBossSettings, String> fileNames;
  private final ISqlFacade sql;
  /**
   * When true, export writes no files and only returns the comment block.
   */
  private final boolean asString;

  public JBossSettingsExporter (Connection connection, Map<JBossSettings, String> fileNames, ISqlFacade sql, boolean asString) {
    this.connection = connection;
    this.fileNames = fileNames;
    this.sql = sql;
    this.asString = asString;
  }

  public String export () throws IOException, SQLException {
    Map<String,String> jbossSettings = readJbossSettings ();
    if (!asString) {
      write (jbossSettings);
    }
    return prepareAsString (jbossSettings);
  }

  private Map<String, String> readJbossSettings () throws SQLException, IOException {
    final Map<String,String> jbossSettings = new HashMap<> ();
    final String[] replaceDomainName = getReplaceDomainName ();
    final String scriptPath = getScriptPath ();
    // The first match of the new name in the script becomes the old name, and both names act as
    // regular expressions; for the setting "a, b" the first "b" in the script becomes "a", and
    // later each "a" in JdbcOdbc becomes "b".
    String script = readScript (scriptPath).replaceFirst(replaceDomainName[1], replaceDomainName[0]);
    script = replaceReadPathOfAsyncThreadCount (script);
    // Each row overwrites the same three keys, so with several rows the last one wins; keys come
    // from the caller's fileNames map.
    ExportJDBCUtils.executeQuery (connection, script, new IRowProcessor() {
      @Override
      public void processRow (ResultSet rs) throws SQLException {
        jbossSettings.put (fileNames.get (JBossSettings.BUFFER), rs.getString ("Buffer"));
        jbossSettings.put (fileNames.get (JBossSettings.CONCURRENCY), rs.getString ("Concurrency"));
        // Reverses the script edit on the returned text, turning every old-name match into the new
        // name.
        String jdbcOdbc = rs.getString ("JdbcOdbc").replaceAll (replaceDomainName[0], replaceDomainName[1]);
        jbossSettings.put (fileNames.get (JBossSettings.JDBC_ODBC), jdbcOdbc);
      }
    });
    return jbossSettings;
  }

  /**
   * Creates or truncates each file named by a map key, relative to the working directory when the
   * path is not absolute, and writes its value as UTF-8.
   */
  private void write (Map<String, String> jbossSettings) throws IOException {
    for (Map.Entry<String,String> entry : jbossSettings.entrySet ()) {
      String fileName = entry.getKey ();
      File file = new File(fileName);
      String settings = entry.getValue ();
      try (PrintWriter fw = new PrintWriter(file, "UTF-8")) {
        fw.write(settings);
        fw.flush();
      }
    }
  }

  private String prepareAsString (Map<String, String> jbossSettings) throws IOException {
    StringBuilder sb = new StringBuilder ();
    final String nl = "\r\n";
    sb.append ("/*").append (nl);
    sb.append ("-- JBOSS CLI SCRIPT").append (nl);
    for (Map.Entry<String,String> entry : jbossSettings.entrySet ()) {
      sb.append ("-- ").append (entry.getKey ()).append (nl);
      sb.append ("-- ").append (entry.getValue ()).append (nl);
    }
    sb.append ("*/").append (nl);
    return sb.toString ();
  }

  private String readScript (final String path) throws IOException {
    try (InputStream inputStream = this.getClass().getResourceAsStream(path);) {
      // The \\A delimiter matches only at the start of input, so next returns the whole resource
      // as one token; an empty resource makes next throw NoSuchElementException.
      return new Scanner (inputStream).useDelimiter ("\\A").next ();
    }
  }

  /**
   * Splits the facade's "old, new" setting on commas and trims both parts; any other number of
   * parts yields two empty strings.
   */
  private String[] getReplaceDomainName () {
    String[] replaceDomainName = sql.getReplaceDomainName ().split (",");
    String oldName = "";
    String newName = "";
    if (replaceDomainName.length == 2) {
      oldName = replaceDomainName[0].trim ();
      newName = replaceDomainName[1].trim ();
    }
    return new String[] { oldName, newName };
  }

  /**
   * String.replace swaps every literal occurrence of the fixed read path, with no regex; a null
   * path from the facade leaves the script unchanged.
   */
  private String replaceReadPathOfAsyncThreadCount (String script) {
    final String currentPath = "/subsystem=veltanex/:read-attribute(name=async-thread-pool-max-thread-count)";
    final String path = sql.getReadPathOfAsyncThreadCount ();
    if (path == null) {
      return script;
    }
    return script.replace (currentPath, path);
  }

  private String getScriptPath () {
    if (sql.exportFrom2421 ()) {
      return "/jboss-settings-export-script-2421.sql";
    }
    return JBOSS_SETTINGS_EXPORT_SCRIPT_FILE;
  }
}
