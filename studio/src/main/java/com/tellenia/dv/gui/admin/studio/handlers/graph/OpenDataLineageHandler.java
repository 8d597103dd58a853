/*
 * Opens data lineage graph parts for the queries selected in monitoring.
 */
package com.tellenia.dv.gui.admin.studio.handlers.graph;

public class OpenDataLineageHandler extends OpenGraphHandler {

  String getPartId() {
    return "com.tellenia.dv.gui.admin.studio.partdescriptor.datalineage";
  }

}
