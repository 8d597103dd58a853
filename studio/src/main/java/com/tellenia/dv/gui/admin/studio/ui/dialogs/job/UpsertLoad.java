/*
 * Holds the settings of an upsert load as public fields, set in one constructor call and tagged
 * Upsert through getType. The target table, key and update columns, invert flag, surrogate key
 * type and name, table creation options, and a max-check field with its null default are stored
 * exactly as passed.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import java.util.ArrayList;
import java.util.List;

public class UpsertLoad implements ReplicationModel {
	public String dwhTable;
	/**
	 * The constructor replaces these empty-list initializers with whatever is passed, null
	 * included.
	 */
	public List<String> keyColumns =new ArrayList<>();
	public List<String> updateColumns =new ArrayList<>();
	public boolean invertUpdateColumns;
	public String surrogateKeyType;
	public String surrogateKeyName;		
	public String dbmsTableCreationOptions;
	public String checkMaxField;
	public String defaultValueIfCheckMaxFieldIsNull;
	
	
	public UpsertLoad(String dwhTable, List<String> keyColumns,
			List<String> updateColumns, boolean invertUpdateColumns, String surrogateKeyType, String surrogateKeyName, 
			String dbmsTableCreationOptions, String checkMaxField, String defaultValueIfCheckMaxFieldIsNull) {
		this.dwhTable = dwhTable;
		this.keyColumns = keyColumns;
		this.updateColumns = updateColumns;
		this.invertUpdateColumns = invertUpdateColumns;
		this.surrogateKeyType = surrogateKeyType;
		this.surrogateKeyName = surrogateKeyName;
		this.dbmsTableCreationOptions = dbmsTableCreationOptions;
		this.checkMaxField = checkMaxField;
		this.defaultValueIfCheckMaxFieldIsNull = defaultValueIfCheckMaxFieldIsNull;
	}

	@Override
	public Type getType() {
		return Type.Upsert;
	}
}
