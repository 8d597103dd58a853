/*
 * Checks the syntax of one SQL command region at a time and marks errors in the editor's
 * annotation model. reconcile removes annotations overlapping the region and drops a trailing
 * statement separator. It then picks a parser by the first two words: CREATE VIRTUAL, VIEW or
 * PROCEDURE and ALTER PROCEDURE or VIRTUAL go to parseDDL, and the rest go to parseCommand. On a
 * parser exception, addAnnotation turns token lines and columns into document offsets, with a
 * whole-region annotation as fallback. The alterproc flag set in reconcile is read by
 * addAnnotation and cleared in the finally block.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration;

import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.veltanex.api.exception.query.QueryParserException;
import org.veltanex.metadata.Datatype;
import org.veltanex.metadata.MetadataFactory;
import org.veltanex.query.metadata.SystemMetadata;
import org.veltanex.query.parser.ParseException;
import org.veltanex.query.parser.QueryParser;
import org.veltanex.query.parser.Token;

/**
 * Parses SQL code partitions and marks syntax errors with annotations.
 */
public class SQLCodeReconcilingStrategy implements IReconcilingStrategy {

	private static final String LEXICAL_ERROR = "<Malformed expression>"; //$NON-NLS-1$

	private AnnotationModel fAnnotationModel;

	private IDocument document;
	private QueryParser queryParser = QueryParser.getQueryParser();
	private MetadataFactory mf;
	private Map<String,Datatype> dtm = SystemMetadata.getInstance().getRuntimeTypeMap();

	private SQLEditor sourceViewer;
	private final String createString = "CREATE"; //$NON-NLS-1$
	private final String virtualString = "VIRTUAL"; //$NON-NLS-1$
	private final String viewString = "VIEW"; //$NON-NLS-1$
	private final String procedureString = "PROCEDURE"; //$NON-NLS-1$
	private final String alterString = "ALTER"; //$NON-NLS-1$
	/**
	 * Set while an ALTER command is parsed as CREATE, so that addAnnotation can undo the
	 * one-character column shift.
	 */
	private boolean alterproc=false;

	public SQLCodeReconcilingStrategy(SQLEditor sourceViewer) {
		this.sourceViewer = sourceViewer;
		fAnnotationModel = sourceViewer.getfAnnotationModel();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.jface.text.reconciler.IReconcilingStrategy#setDocument(org
	 * .eclipse.jface.text.IDocument)
	 */
	@Override
	public void setDocument(IDocument doc) {
		document = doc;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.jface.text.reconciler.IReconcilingStrategy#reconcile(org
	 * .eclipse.jface.text.reconciler.DirtyRegion,
	 * org.eclipse.jface.text.IRegion)
	 */
	@Override
	public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
		if (document == null) {
			return;
		}

		reconcile(subRegion);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.text.reconciler.IReconcilingStrategy#reconcile(org.eclipse.jface.text.IRegion)
	 */
	@Override
	public void reconcile(IRegion partition) {
		int offset = partition.getOffset();
		int length = partition.getLength();

		// clear annotation first
		Iterator<?> annIt = fAnnotationModel.getAnnotationIterator(offset,
				length, true, true);
		Scanner s = null;
		// Both flags true include annotations that only overlap the region, so markers straddling
		// its edges are removed as well.
		while (annIt.hasNext()) {
			fAnnotationModel.removeAnnotation((Annotation) annIt.next());
		}

		try {
			String command= document.get(offset, length);
			String sep = sourceViewer.getStatementSeparator();
			// A region may end with the statement separator; it is cut off so the parser sees the
			// statement alone.
			if (command.endsWith(sep))
				command = command.substring(0, command.length() - sep.length());

			// Each tab becomes one space, so the command's length and character offsets stay those
			// of the document.
			command=command.replace("\t", " "); //$NON-NLS-1$ //$NON-NLS-2$

			String curword = new String();
			boolean decide=false;
			s = new Scanner(command);			
			if (s.hasNext()) {
				curword = s.next();
			}
			//if the command has the pattern "CREATE VIRTUAL | VIEW | PROCEDURE ..." then use parseDDL
			if (curword.equalsIgnoreCase(createString)) { 
				if (s.hasNext()) {
					curword = s.next();
					if ((curword.equalsIgnoreCase(virtualString)) || (curword.equalsIgnoreCase(viewString))
							|| (curword.equalsIgnoreCase(procedureString))) {
						decide = true;
						// A fresh factory is built for each parse; the metadata it gathers is not
						// read again here.
						mf= new MetadataFactory(null, 1, "model", dtm, new Properties(), null); //$NON-NLS-1$
						queryParser.parseDDL(mf, command);
					}
				}
			} 
			else if (curword.equalsIgnoreCase(alterString)) { //if the command begins with ALTER then use parseDDL too
				if (s.hasNext()) {
					curword = s.next();
					if ((curword.equalsIgnoreCase(procedureString))||(curword.equalsIgnoreCase(virtualString))) {
						// CREATE is one character longer than ALTER, so parser columns on the
						// first line after it are one too high.
						command=command.replaceFirst("(?i)ALTER",createString); //change ALTER to CREATE //$NON-NLS-1$
						decide = true;
						alterproc = true;
						mf= new MetadataFactory(null, 1, "model", dtm, new Properties(), null); //$NON-NLS-1$
						queryParser.parseDDL(mf, command);
					}
				}
			}
			if(!decide) {
				queryParser.parseCommand(command);
			}
		} catch (BadLocationException e) {
			return;
		} catch (QueryParserException qe) {
			ParseException pe = qe.getParseException();
			// addAnnotation gives false when the exception has no token or the offsets are out of
			// range; the whole region is then marked instead.
			if (!addAnnotation(pe, offset)) {
				// problem with the position -> it is not added!
				// fall back at least add a annotation in the column model
				fAnnotationModel.addAnnotation(new ErrorAnnotation(
						LEXICAL_ERROR), new Position(offset, length));
			}
			return;
		} catch (NullPointerException e) {
			// A null during the check, such as no document set yet or a null separator, ends it
			// without an annotation.
			return;
		} catch (Throwable uncheckedException) {
			// any other problem
			// fall back at least add a annotation in the column model
			fAnnotationModel.addAnnotation(new ErrorAnnotation(
					LEXICAL_ERROR), new Position(offset, length));
		} finally {
			if(s!=null){
				s.close();
			}
			alterproc=false;
		}

	}

	/**
	 * Adds the error annotation for the given parse Exception.
	 *
	 * @param e
	 *            Parse exception.
	 * @param partoffset
	 *            the starting offset of the reconciler region.
	 */
	private boolean addAnnotation(ParseException e, int partoffset) {
		if (e == null) {
			return false;
		}
		// The error span runs from the current token to the last token chained after it.
		Token current = e.currentToken;
		if (current == null) {
			return false;
		}
		Token next = current;
		while (next.next != null) {
			next = next.next;
		}

		try {
			// Parser lines count from 1 at the region start, so command line n is document line
			// lineindoc + n - 1.
			int lineindoc = document.getLineOfOffset(partoffset);

			int beginline = current.beginLine;
			int begincol = current.beginColumn;
			int endline = next.endLine;
			int endcol = next.endColumn;

			int offset=0, endoffset=0;
			int length = 0;

			if(alterproc){	
				if ((beginline < 2) && (begincol>0)) {
					begincol--;
				}
				if ((endline < 2) && (endcol>0)) {
					endcol--;
				}
			}
			// First-line columns are relative to the region offset, which may lie mid-line, and
			// start at 1: offset 100 with column 8 gives 107.
			if (beginline < 2) {
				offset = partoffset + ((begincol > 0) ? begincol - 1 : begincol);
			} else {
                offset = document.getLineOffset(lineindoc + beginline - 1) + begincol - 1;
            }			
			
			// The end column is inclusive and 1-based, so partoffset + endcol lies just past it:
			// offset 100 with columns 8 to 12 ends at 112, a length of 5.
			if (endline < 2) {
				endoffset = partoffset + endcol;
			}
			else if (endline == beginline) {
			    // On the same later line, columns 3 to 7 give a length of 5 from offset.
			    endoffset = offset + endcol - begincol + 1;
			}
			else {
				endoffset = document.getLineOffset(lineindoc + endline - 1) + endcol;
			}
			length = endoffset - offset;

			String exMes = e.getMessage();
			if (exMes != null) {
				// Text after the first line break is kept; with no break, indexOf gives -1 and the
				// whole message is used.
				String annotationMessage = exMes.substring(exMes.indexOf("\n") + 1); //$NON-NLS-1$
				fAnnotationModel.addAnnotation(new ErrorAnnotation(annotationMessage), new Position(offset, length));
			}

			// With a null message nothing is added, yet returning true still stops the caller's
			// fallback.
			return true;
		} catch (BadLocationException badLocation) {
			badLocation.printStackTrace();
		}
		return false;
	}
}
