/*
 * Clears error annotations from comment regions: reconcile removes every annotation lying in or
 * overlapping the given region and adds none. The document and dirty-region callbacks do nothing,
 * since only the region itself is used.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration;

import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;

import java.util.Iterator;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;

public class SQLCommentReconcilingStrategy implements IReconcilingStrategy {

	private AnnotationModel fAnnotationModel;

	public SQLCommentReconcilingStrategy(SQLEditor sourceViewer) {
		fAnnotationModel = sourceViewer.getfAnnotationModel();
	}

	@Override
	public void setDocument(IDocument doc) {
	}

	@Override
	public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
	}

	@Override
	public void reconcile(IRegion partition) {
		int offset = partition.getOffset();
		int length = partition.getLength();

		// clear annotation first
		Iterator<?> annIt = fAnnotationModel.getAnnotationIterator(offset,
				length, true, true);
		// Both flags true include annotations that merely overlap the region's edges.
		while (annIt.hasNext()) {
			fAnnotationModel.removeAnnotation((Annotation) annIt.next());
		}
	}
}
