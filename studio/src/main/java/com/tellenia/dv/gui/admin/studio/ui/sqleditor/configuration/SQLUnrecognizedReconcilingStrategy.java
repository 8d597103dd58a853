/*
 * Marks text that the command partitioning left in the default content type as an "<Unrecognized
 * expression>" error. For each partition handed to reconcile(IRegion), annotations overlapping it
 * are removed first, then one error annotation is added from the first non-whitespace character to
 * the partition's end. The reconciler calls setDocument before reconcile.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration;

import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;

public class SQLUnrecognizedReconcilingStrategy implements IReconcilingStrategy 
{
    private static final String UNRECOGNIZED_EXPRESSION = "<Unrecognized expression>";

    private AnnotationModel	fAnnotationModel;
    /**
     * Matches any single non-whitespace character; only its first match is used.
     */
    private Pattern p = Pattern.compile("\\S");
    private IDocument document;

    public SQLUnrecognizedReconcilingStrategy(SQLEditor sourceViewer) {
        this.fAnnotationModel = sourceViewer.getfAnnotationModel();
    }

    public void setDocument(IDocument doc) {
        this.document = doc;
    }

    /**
     * Left empty because the reconciler is set non-incremental and calls only the partition
     * variant below.
     */
    public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion)
    {
    }

    public void reconcile(IRegion partition) {
        int offset = partition.getOffset();
        int textoffset=0;
        int length = partition.getLength();
        String command = new String();

        // Clearing comes first, so a partition that is now blank or unreadable loses its old
        // error.
        Iterator<?> annIt =  this.fAnnotationModel.getAnnotationIterator(offset,length,true,true);
        while(annIt.hasNext()) fAnnotationModel.removeAnnotation((Annotation) annIt.next());

        try {
            command = document.get(offset,length);
        } catch (BadLocationException e) {
            // After a BadLocationException command stays empty, so no match is found and nothing
            // is annotated.
            e.printStackTrace();
        }
        Matcher m = p.matcher(command);
        if(!m.find())return;
        textoffset = m.start();
        // For a partition at offset 40, length 10, holding "  foo bar ", the first non-blank is at
        // 2, so the error covers offset 42 with length 8.
        fAnnotationModel.addAnnotation(new ErrorAnnotation(UNRECOGNIZED_EXPRESSION), new Position(offset+textoffset,length-textoffset));
    }


}
