/*
 * Holds one named plan property with its values in insertion order and turns them into a single
 * display line, where the name decides the format and some names render as null.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.plan;

import java.util.ArrayList;
import java.util.List;

public class Property {

	public static final String PROPERTY_REC_OPT_IDS = "REC_OPT_IDS"; //$NON-NLS-1$

	private final String name;
	protected final List<String> values = new ArrayList<String>();

	public Property(String name) {
		this.name = name;
	}
	public String getName() {
		return this.name;
	}
	public List<String> getValues() {
		return this.values;
	}
	public void addValue(String value) {
		this.values.add(value);
	}
	public String getFirstValue() {
		if (!values.isEmpty()) {
			return values.get(0);
		}
		return null;
	}

	@Override
	public String toString(){
		String value = null;
		// Names holding column lists, query text or join type yield null; for example, values [5]
		// under Row Count give "Row Count=[5]" from getTextValue and then "Row Count=5" once every
		// bracket is stripped below.
		if(name.contains(" Columns") || name.contains("Query") || name.contains("Join Type")){ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return null;
		} else if(name.contains("Cost Estimates")){ //$NON-NLS-1$
			value = this.getTextValue();
			if(value!=null)
				value = value.replace("Estimated Node Cardinality: ", ""); //$NON-NLS-1$//$NON-NLS-2$
		} else if( name.equals(PROPERTY_REC_OPT_IDS)) {
			if(values.isEmpty() || values.get(0) == null || values.get(0).equalsIgnoreCase("null")) { //$NON-NLS-1$
				value = "Optimization Ids = none"; //$NON-NLS-1$
			} else {
				value = "Optimization Ids = " +values.toString(); //$NON-NLS-1$
			}
		} else {
			value = this.getTextValue();
		}
		if(value!=null)
			value = value.replace("[", "").replace("]", ""); //$NON-NLS-1$ //$NON-NLS-2$

		return value;
	}

	/**
	 * Returns name=values using the list's bracketed form, or null for names containing "Child "
	 * and for an empty value list.
	 */
	public String getTextValue() {
		if(name.contains("Child ")) { //$NON-NLS-1$
			return null;
		} else {
			StringBuilder sb = new StringBuilder();
			if (!values.isEmpty()) {
				sb.append(name).append("=" + values); //$NON-NLS-1$
				return sb.toString();
			}
			return null;
		}
	}

}
