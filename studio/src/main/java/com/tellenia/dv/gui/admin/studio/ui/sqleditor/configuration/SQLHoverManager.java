/*
 * Builds hover text for both the text area and the ruler from the editor's annotation model. The
 * text hover uses a zero-length region at the pointer, and the ruler hover uses the whole line.
 * Both join the text of each annotation found, one per line.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration;

import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;

import java.util.Iterator;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;

public class SQLHoverManager implements ITextHover, IAnnotationHover {

	private SQLEditor sourceViewer;

	public SQLHoverManager(SQLEditor sourceViewer) {
		this.sourceViewer = sourceViewer;
	}

	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
		return getAnnotationsInRegion(hoverRegion);
	}

	/**
	 * Reads the line from the editor's own document, not from sv; any failure, such as a line out
	 * of range, gives null and no hover.
	 */
	public String getHoverInfo(ISourceViewer sv, int lineNumber) {
		IDocument document = sourceViewer.getDocument();
		try {
			IRegion region = document.getLineInformation(lineNumber);
			return getAnnotationsInRegion(region);
		} catch (Throwable e) {
			return null;
		}
	}

	private String getAnnotationsInRegion(IRegion region) {
		StringBuilder annotationText = new StringBuilder();

		// The true flags also include annotations that start before or end after the region.
		@SuppressWarnings("rawtypes")
		Iterator it = sourceViewer.getfAnnotationModel()
				.getAnnotationIterator(region.getOffset(), region.getLength(),
						true, true);
		// Each annotation is cast to ErrorAnnotation; the first failure ends the loop, keeping the
		// text gathered so far, and no annotations give an empty string.
		try {
			while (it.hasNext()) {
				ErrorAnnotation ann = (ErrorAnnotation) it.next();
				annotationText.append(ann.getText());
				annotationText.append("\n");
			}
		} catch (Throwable e) {

		}
		return annotationText.toString();
	}

	public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
		return new Region(offset, 0);
	}

}
