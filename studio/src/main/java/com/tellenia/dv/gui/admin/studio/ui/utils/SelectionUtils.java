/*
 * Turns JFace structured selections into lists, for the e4 selection service and for callers that
 * want typed lists. copySelection publishes null, a single element, or a list whose type follows
 * the first element: ColumnList, TableList or a plain list. getListFromSelection accepts a
 * structured selection, a list or a single object, and returns a list of the requested type or an
 * empty list.
 */
package com.tellenia.dv.gui.admin.studio.ui.utils;

import com.tellenia.dv.gui.admin.backend.Jobs.AggrOptimizationList;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.IStructuredSelection;

public class SelectionUtils {

	/**
	 * Returns all elements only if each one's class is the first element's class or a subclass of
	 * it. Any other element makes the result null, and so does an empty selection.
	 */
	@Deprecated
	public static List getHomogenousSelectionList(IStructuredSelection selection) {
		if (selection.size() > 0) {
			Object etalonElement = selection.getFirstElement();
			List elements = new ArrayList();
			Object currentObject;
			Iterator iterator = selection.iterator();
			while (iterator.hasNext()) {
				currentObject = iterator.next();
				if (!etalonElement.getClass().isAssignableFrom(
						currentObject.getClass())) {
					return null;
				} else {
					elements.add(currentObject);
				}
			}
			return elements;
		}
		return null;
	}

	/**
	 * When several items are selected and the first is a Column but a later one is not,
	 * asColumnList gives null and the service receives null; Table selections behave the same way.
	 */
	public static void copySelection(ESelectionService selectionService,
			IStructuredSelection jFaceSelection) {
		if (jFaceSelection == null || jFaceSelection.isEmpty()) {
			selectionService.setSelection(null);
		} else if (jFaceSelection.size() == 1) {
			selectionService.setSelection(jFaceSelection.getFirstElement());
		} else {
			Object firstElement = jFaceSelection.getFirstElement();
			if (firstElement instanceof Column) {
				selectionService.setSelection(asColumnList(jFaceSelection));
			} else if(firstElement instanceof Table){
				selectionService.setSelection(asTableList(jFaceSelection));
			} else {
				selectionService.setSelection(jFaceSelection.toList());
			}
		}
	}

	/**
	 * A null selection, or any element that is not a Table, gives null; an empty selection gives
	 * an empty TableList.
	 */
	public static TableList asTableList(IStructuredSelection selection) {
		if (selection != null) {
			TableList tableList = new TableList();
			for (Object object : selection.toList()) {
				if (object instanceof Table) {
					tableList.add((Table) object);
				} else {
					return null;
				}
			}
			return tableList;
		}
		return null;
	}

	/**
	 * Elements that are AggrOptimizationList are replaced by the optimizations they contain, in
	 * order; all other elements are kept as they are.
	 */
	public static List<Optimization> asOptimizationList(IStructuredSelection selection) {
		List<Optimization> selected = selection.toList();
		List<Optimization> optimizations = new ArrayList<>();
		for (Optimization optimization : selected) {
			if(optimization instanceof AggrOptimizationList){
				optimizations.addAll(((AggrOptimizationList)optimization).getAggrOptimizations());
			} else {
				optimizations.add(optimization);
			}
		}
		return optimizations;
	}
	
	public static ColumnList asColumnList(IStructuredSelection selection) {
		if (selection != null) {
			ColumnList colList = new ColumnList();
			for (Object object : selection.toList()) {
				if (object instanceof Column) {
					colList.add((Column) object);
				} else {
					return null;
				}
			}
			return colList;
		}
		return null;
	}
	 
	
	/**
	 * For a List argument, only the first element's type is checked and the same list is returned,
	 * not a copy. An empty selection yields an empty list, because getHomogenousSelectionList
	 * returns null for it. A single object is wrapped in a new list only when it is an instance of
	 * clazz.
	 */
	public static <T> List<T> getListFromSelection(Object selection,
			Class<T> clazz) {
		if (selection instanceof IStructuredSelection) {
			List<?> homogenousList = getHomogenousSelectionList((IStructuredSelection) selection);
			if (homogenousList != null && isListGeneric(clazz, homogenousList)) {
				return (List<T>) homogenousList;
			}
		} else if (selection instanceof List) {
			List<?> selectedList = (List<?>) selection;
			if (isListGeneric(clazz, selectedList)) {
				return (List<T>) selectedList;
			}
		} else {
			if (selection != null && clazz.isAssignableFrom(selection.getClass())) {
				List<T> list = new ArrayList<T>();
				list.add((T) selection);
				return list;
			}
		}
		return Collections.emptyList();
	}

	/**
	 * An empty list matches any class; otherwise only the first element is tested.
	 */
	private static boolean isListGeneric(Class<?> clazz,
			List<?> homogenousList) {
		if (homogenousList.isEmpty()) {
			return true;
		} else {
			return clazz.isAssignableFrom(
					homogenousList.get(0).getClass());
		}
	}

}
