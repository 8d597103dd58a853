/*
 * Feeds a two-level tree. The viewer input, a List, gives the top-level rows. Each VirtualSchema
 * row expands into schema elements that the owning VirtualSchemasTreeViewer builds for it.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.virtual;

import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class VirtualSchemaContentProvider implements ITreeContentProvider {
	
    private final VirtualSchemasTreeViewer virtualSchemasTreeViewer;

	VirtualSchemaContentProvider(
	        VirtualSchemasTreeViewer virtualSchemasTreeViewer) {
		this.virtualSchemasTreeViewer = virtualSchemasTreeViewer;
	}

	@Override
	public void dispose() {

	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// The input must be a List, or the cast throws ClassCastException.
		return ((List<?>) inputElement).toArray();
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof VirtualSchema) {
			VirtualSchema schema = (VirtualSchema) parentElement;
			// The children are requested from the viewer on each call; this provider keeps no
			// copy.
			return virtualSchemasTreeViewer.toSchemaElementList(schema).toArray();
		}
		return null;
	}

	@Override
	public Object getParent(Object element) {
		// Returns null for every element, so no parent is ever reported.
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Only schema rows get an expand arrow, which matches getChildren returning null for
		// everything else.
		return element instanceof VirtualSchema;
	}
}
