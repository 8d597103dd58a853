/*
 * Lists the JBoss CLI settings groups the export handles, each constant carrying a .cli file name
 * that getName returns.
 */
package com.tellenia.dv.export.jdbc.jboss;

public enum JBossSettings {
  BUFFER ("dv_jboss_config_buffer.cli"),
  CONCURRENCY ("dv_jboss_config_concurrency.cli"),
  JDBC_ODBC ("dv_jboss_config_jdbc_odbc.cli"),
  LOGIN_MODULE ("dv_jboss_config_login_module.cli"),
  ;

  private final String name;

  private JBossSettings (String name) {
    this.name = name;
  }

  public String getName () {
    return name;
  }
}
