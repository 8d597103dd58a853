/*
 * Models one column of a CSV import and renders its SQL column clause. Each column carries a name,
 * a data type, a width with a no-trim flag, and a CsvColumnSelector, and each of its setters fires
 * a property change. The column listens to its current selector and re-announces any selector edit
 * as a selector event of its own. toSQL writes either the width syntax or the selector clause,
 * depending on the caller's fixed-width flag.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv;

import com.tellenia.dv.gui.admin.backend.utils.DomainBean;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.DataType;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.DomainModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class CsvColumnDefinition extends DomainModel {

	/**
	 * Optional selector clause for a column, made of a string, a position and an enabled flag; it
	 * fires its own property changes and produces SQL only while enabled.
	 */
	public static class CsvColumnSelector extends DomainBean {

		private static final String SELECTOR = "SELECTOR";

		public static final String SELECTOR_ENABLED_PROPERTY = "selectorEnabled";

		public static final String SELECTOR_INT_PROPERTY = "selectorInt";

		public static final String SELECTOR_STR_PROPERTY = "selectorStr";

		private String selectorStr = "";

		private int selectorInt = 0;

		private boolean selectorEnabled = false;

		/**
		 * @return the selectorInt
		 */
		public Integer getSelectorInt() {
			return this.selectorInt;
		}

		/**
		 * @return the selectorStr
		 */
		public String getSelectorStr() {
			return this.selectorStr;
		}

		/**
		 * @return the selectorEnabled
		 */
		public boolean isSelectorEnabled() {
			return this.selectorEnabled;
		}

		/**
		 * @param selectorEnabled the selectorEnabled to set
		 */
		public void setSelectorEnabled(boolean selectorEnabled) {
			Boolean oldSelectorEnabled = this.selectorEnabled;
			this.selectorEnabled = selectorEnabled;
			firePropertyChange(new PropertyChangeEvent(this, SELECTOR_ENABLED_PROPERTY,
					oldSelectorEnabled, selectorEnabled));
		}

		/**
		 * @param selectorInt the selectorInt to set
		 */
		public void setSelectorInt(Integer selectorInt) {
			// The new value is assigned inside the event's argument list; Java evaluates arguments
			// left to right, so the old value is read first.
			firePropertyChange(new PropertyChangeEvent(this, SELECTOR_INT_PROPERTY,
					this.selectorInt, this.selectorInt = selectorInt));
		}

		/**
		 * @param selectorStr the selectorStr to set
		 */
		public void setSelectorStr(String selectorStr) {
			String oldSelectorStr = this.selectorStr;
			this.selectorStr = selectorStr;
			firePropertyChange(new PropertyChangeEvent(this, SELECTOR_STR_PROPERTY,
					oldSelectorStr, selectorStr));
		}

		public Object toSQL() {
			if (selectorEnabled) {
				// Single quotes are doubled for the SQL literal: the selector it's at position 2
				// yields SELECTOR 'it''s' 2.
				return SELECTOR + " '" + selectorStr.replace("'", "''") + "' " + selectorInt;
			}
			// A disabled selector adds nothing to the column clause.
			return "";
		}

		@Override
		public String toString() {
			return selectorEnabled ? String.format("'%s' : %d", selectorStr, selectorInt) : "<none>";
		}

	}

	public static final String DEFAULT_NAME = "new_column_";

	private static final String WIDTH = "WIDTH";

	private static final String NOTRIM = "NO TRIM";

	public static final String NAME_PROPERTY = "name";

	public static final String DATATYPE_PROPERTY = "dataType";

	public static final String WIDTH_PROPERTY = "width";

	public static final String NOTRIM_PROPERTY = "noTrim";

	public static final String SELECTOR_PROPERTY = "selector";

	private String name;

	private DataType datatype;

	/**
	 * Defaults to 1 and is written only in fixed-width mode.
	 */
	private int width = 1;

	private boolean noTrim = false;

	private CsvColumnSelector selector;

	public CsvColumnDefinition(final String name) {
		this(name, DataType.STRING);
	}

	public CsvColumnDefinition(final String name, final DataType datatype) {
		this.name = name;
		this.datatype = datatype;
		// Goes through setSelector so that the column's listener is attached to the selector from
		// the start; instance initializers run before the constructor body, so colListener is
		// already set here.
		setSelector(new CsvColumnSelector());
	}

	/**
	 * @return the dataType
	 */
	public DataType getDataType() {
		return this.datatype;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return the selector
	 */
	public CsvColumnSelector getSelector() {
		return this.selector;
	}

	/**
	 * @return the width
	 */
	public Integer getWidth() {
		return this.width;
	}

	/**
	 * @return the noTrim
	 */
	public boolean isNoTrim() {
		return this.noTrim;
	}

	/**
	 * @param dataType the dataType to set
	 */
	public void setDataType(DataType dataType) {
		DataType oldDataType = this.datatype;
		this.datatype = dataType;
		firePropertyChange(new PropertyChangeEvent(this, DATATYPE_PROPERTY, oldDataType, datatype));
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		String oldName = this.name;
		this.name = name;
		firePropertyChange(new PropertyChangeEvent(this, NAME_PROPERTY, oldName, name));
	}

	/**
	 * @param noTrim the noTrim to set
	 */
	public void setNoTrim(boolean noTrim) {
		Boolean oldNoTrim = this.noTrim;
		this.noTrim = noTrim;
		firePropertyChange(new PropertyChangeEvent(this, NOTRIM_PROPERTY, oldNoTrim, noTrim));
	}

	/**
	 * @param selector the selector to set
	 */
	public void setSelector(CsvColumnSelector selector) {
		// Detaches from the previous selector first, so that selector no longer triggers this
		// column's events.
		if (this.selector != null) {
			this.selector.removePropertyChangeListener(colListener);
		}
		CsvColumnSelector oldSelector = this.selector;
		this.selector = selector;
		firePropertyChange(new PropertyChangeEvent(this, SELECTOR_PROPERTY, oldSelector, selector));
		if (this.selector != null) {
			this.selector.addPropertyChangeListener(colListener);
		}
	}

	/**
	 * @param width the width to set
	 */
	public void setWidth(Integer width) {
		// Uses the same left-to-right evaluation as setSelectorInt to capture the old width. A
		// null argument throws NullPointerException when it is unboxed into the int field.
		firePropertyChange(new PropertyChangeEvent(this, WIDTH_PROPERTY, this.width, this.width = width));
	}

	public String toSQL(boolean fixedWidth, boolean headerLine) {
		StringBuilder sb = new StringBuilder();
		// In header-line mode a dotted name is declared as an escaped name with its dots turned
		// into underscores, followed by a HEADER clause that quotes the original name: a.b gives
		// the escaped a_b, then HEADER 'a.b'.
		if (headerLine && name.contains(".")) {
			sb.append(JDBCUtils.escape(name.replace(".","_")));
			sb.append(" HEADER ");
			sb.append("'"+name.replace("'", "''")+"'");
		} else {
			sb.append(JDBCUtils.escape(name));
		}
		sb.append(" ");
		sb.append(datatype);
		sb.append(" ");
		// Fixed-width example: name code, width 5 and noTrim give the escaped code, the type, then
		// WIDTH 5 NO TRIM, with each part followed by a space.
		if (fixedWidth) {
			sb.append(WIDTH);
			sb.append(" ");
			sb.append(width);
			sb.append(" ");
			if (noTrim) {
				sb.append(NOTRIM);
				sb.append(" ");
			}
		} else {
			// Otherwise the selector clause is appended, which is empty when the selector is
			// disabled; selector must be non-null on this path.
			sb.append(selector.toSQL());
		}

		return sb.toString();
	}


	/**
	 * Setting the same selector again would pass equal old and new values. Swapping in a blank
	 * selector and then restoring the original makes setSelector fire two events instead, the
	 * second with the edited selector as its new value. During the swap this listener is removed
	 * from and re-added to the same selector.
	 */
	private PropertyChangeListener colListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			CsvColumnSelector selector = getSelector();
			setSelector(new CsvColumnSelector());
			setSelector(selector);
		}
	};

	@Override
	protected boolean validateInternal() {
		// Every column counts as valid.
		return true;
	}

}
