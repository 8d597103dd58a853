/*
 * Built-in schema viewer settings, which the column preference page applies on reset. The
 * constructor and one field initializer give every field a fixed value, and the getters expose
 * them. The fields are protected so a subtype can load other values. Most getters return
 * primitives by unboxing the wrapper fields.
 */
package com.tellenia.dv.gui.admin.studio.ui.preferences;

public class DefaultSchemaViewerSettings {
	/**
	 * The default here is 50, below the column page spinner's minimum of 60.
	 */
	protected Integer graphColumnWidth;
	protected Boolean graphFitToContent;
	protected Boolean graphFitToTable;
	protected Boolean graphResizeColumns;
	protected Boolean showCharacterMaximumLength;
	protected Boolean showCharacterOctetLength;
	protected Boolean showColumnDefault;
	protected Boolean showDescription;
	protected Boolean showOriginalDescription;
	protected Boolean showIsNullable;
	protected Boolean showNumericRadix;
	protected Boolean showNumericScale;
	protected Boolean showOrdinalPosition;
	protected Boolean showPrecision;
	protected Boolean showShowCardinality;
	/**
	 * The only field set by its initializer; the constructor sets the other fifteen.
	 */
	protected Boolean showTypeName = true;

	public DefaultSchemaViewerSettings() {
		showCharacterMaximumLength = true;
		showNumericScale = true;
		showIsNullable = true;
		showShowCardinality = true;
		showPrecision = false;
		showColumnDefault = false;
		showDescription = true;
		showOriginalDescription = true;
		showNumericRadix = false;
		showCharacterOctetLength = false;
		showOrdinalPosition = false;
		// Exactly one of the three width modes is true by default: fit to contents.
		graphFitToContent = true;
		graphFitToTable = false;
		graphResizeColumns = false;
		graphColumnWidth = 50;
	}

	/**
	 * Unboxes to int, so a null graphColumnWidth left by a subtype throws NullPointerException.
	 */
	public int getGraphColumnWidth() {
		return graphColumnWidth;
	}

	/**
	 * Returns the Boolean wrapper, unlike most getters, so a null value reaches the caller
	 * unchanged.
	 */
	public Boolean getGraphResizeColumns() {
		return graphResizeColumns;
	}

	public boolean getShowCardinality() {
		return showShowCardinality;
	}

	public Boolean getShowCharacterOctetLength() {
		return showCharacterOctetLength;
	}

	public boolean getShowColumnDefault() {
		return showColumnDefault;
	}

	public boolean getShowDescription() {
		return showDescription;
	}

	public boolean getShowOriginalDescription() {
		return showOriginalDescription;
	}

	public boolean getShowMaxSize() {
		return showCharacterMaximumLength;
	}

	public boolean getShowNullable() {
		return showIsNullable;
	}

	public boolean getShowNumericScale() {
		return showNumericScale;
	}

	/**
	 * Reads the same field as getShowCharacterOctetLength but unboxes it.
	 */
	public boolean getShowOctetLength() {
		return showCharacterOctetLength;
	}

	public boolean getShowOrdinalPosition() {
		return showOrdinalPosition;
	}

	public boolean getShowPrecision() {
		return showPrecision;
	}

	public boolean getShowRadix() {
		return showNumericRadix;
	}

	public boolean getShowTypeName() {
		return showTypeName;
	}

	public boolean isGraphFitToContent() {
		return graphFitToContent;
	}

	public boolean isGraphFitToTable() {
		return graphFitToTable;
	}
}
