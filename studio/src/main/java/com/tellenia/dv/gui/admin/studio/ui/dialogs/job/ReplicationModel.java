/*
 * Tags a replication setting with the kind of load it describes.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

public interface ReplicationModel {

	public enum Type {

		Complete, Incremental, Batch, HistoryUpdate, Upsert, CopyOverSource, IncrementalReplication;

	}

	public Type getType();

}
