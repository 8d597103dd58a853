/*
 * Names the job viewer columns, each with a header text and an index. NOT_AVAILABLE uses -1 as its
 * index.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers;

import java.util.Arrays;

public enum JobViewerColumn {
	
	NOT_AVAILABLE("", -1),
	TYPE("Type", 0), TITLE("Title", 1), WARNINGS("Warnings", 2), STATUS("Status", 3), LAST_EXECUTION("Last execution", 4), NEXT_RUN("Next run", 5), ENABLED("Enabled", 6), INCREMENTAL("Incremental", 7), DELETE_OLD_DATA("Delete old data", 8), NEW_ROW_CHECK_EXP("New row check expression", 9), IDENTITY_EXP("Identity expression", 10);

	private String name;
	private int index;

	private JobViewerColumn(final String name, final int index){
		this.name = name;
		this.index = index;
	}

	public String getName(){
		return name;
	}

	public int getIndex(){
		return index;
	}
	
	/**
	 * This changes the shared enum constant, so every user of the constant sees the new index.
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	public static JobViewerColumn getJobColumnByIndex(final int index){
		// Returns the first constant in declaration order whose current index matches, or null if
		// none does.
		return Arrays.asList(values()).stream().filter(column -> column.getIndex() == index).findFirst().orElse(null);
	}
}
