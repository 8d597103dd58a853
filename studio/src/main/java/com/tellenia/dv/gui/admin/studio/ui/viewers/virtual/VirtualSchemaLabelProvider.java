/*
 * Supplies the text and icons for tree rows. Column 0 shows the name and an icon, and column 1
 * shows a schema's creation date. The icon depends on the kind of element. Sync schemas, and
 * elements marked as sync objects, get variants for added, dropped or other changes.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.virtual;

import com.tellenia.dv.gui.admin.backend.Schemas.DvSyncSchema;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.backend.utils.DateFormatUtil;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.Date;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class VirtualSchemaLabelProvider extends LabelProvider implements
		ILabelProvider, ITableLabelProvider {

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		Image column = null;
		if (columnIndex == 0) {
			column = getColumnImage(element);
		}
		return column;
	}

	/**
	 * Static, so it can be called without an instance. DvSyncSchema is tested first, so such an
	 * object gets a sync icon even if it would also match a later branch. Any other type of
	 * element gets no icon.
	 */
	public static Image getColumnImage(Object element) {
		Image column = null;

		if (element instanceof DvSyncSchema) {
			DvSyncSchema.Type type = ((DvSyncSchema) element).getType();
			switch (type) {
			case ADDED:
				column = UiTools.getPNGImage("virtual-catalog-add");
				break;
			case DROPPED:
				column = UiTools.getPNGImage("virtual-catalog-remove");
				break;
			// Any change type other than ADDED or DROPPED falls back to the plain catalog icon.
			default:
				column = UiTools.getPNGImage("virtual-catalog");
			}
		} else if (element instanceof VirtualSchema) {
			column = UiTools.getPNGImage("virtual-catalog");
		} else if (element instanceof SchemaElement) {
			// For sync objects, every non-table, whether function or procedure, gets a
			// stored-procedure icon. The separate function icon is used only for elements that are
			// not sync objects.
			if (((SchemaElement) element).isDvSyncObject) {
				if (((SchemaElement) element).isTable()) {
					DvSyncSchema.Type type = ((SchemaElement) element).getDvSyncType();
					switch (type) {
					case ADDED:
						column = UiTools.getPNGImage("virtual-view-add");
						break;
					case DROPPED:
						column = UiTools.getPNGImage("virtual-view-remove");
						break;
					// Types other than ADDED or DROPPED get the edit variant. For example, an
					// element set to some third type shows "virtual-view-edit".
					default:
						column = UiTools.getPNGImage("virtual-view-edit");
					}
				} else {
					DvSyncSchema.Type type = ((SchemaElement) element).getDvSyncType();
					switch (type) {
					case ADDED:
						column = UiTools.getPNGImage("storedprocedure-add");
						break;
					case DROPPED:
						column = UiTools.getPNGImage("storedprocedure-remove");
						break;
					default:
						column = UiTools.getPNGImage("storedprocedure-edit");
					}
				}
			} else if (((SchemaElement) element).isTable()) {
				column = UiTools.getPNGImage("virtual-view");
			} else if (((SchemaElement) element).isFunction()) {
				column = UiTools.getPNGImage("storedfunction");
			} else {
				column = UiTools.getPNGImage("storedprocedure");
			}
		}

		return column;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {

		// Stays null for column indexes other than 0 and 1, and for a SchemaElement in column 1.
		String column = null;
		if (columnIndex == 0) {
			if (element instanceof SchemaElement) {
				column = ((SchemaElement) element).name;
			} else if (element instanceof VirtualSchema) {
				column = ((VirtualSchema) element).getName();
			}
		}

		if (columnIndex == 1) {
			if (element instanceof VirtualSchema) {
				Date creationDate = ((VirtualSchema) element).getCreationDate();
				// A missing date shows as an empty cell. Otherwise DateFormatUtil formats the date
				// as a short date and time.
				column = creationDate == null ? "" : DateFormatUtil
						.toShortDateTime(creationDate);
			}
		}

		return column;

	}

}
