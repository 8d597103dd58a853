package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class SQLCompletionProposal implements ICompletionProposal {

	private int offset;
	private int length;
	private Image image;
	private String displayString;
	private String replacementString;
	
	public SQLCompletionProposal(String displayString, String replacementString, int offset, int length) {
		// Offset and length must not be negative; Assert throws otherwise.
		Assert.isTrue(offset >= 0);
		Assert.isTrue(length >= 0);

		// A null replacement becomes empty, so apply and getSelection never dereference null.
		if (replacementString == null) {
            replacementString = new String();
        }

		this.displayString = displayString;
		this.replacementString = replacementString;
		this.offset = offset;
		this.length = length;

	}

	/**
	 * @param displayString
	 * @param replacementString
	 * @param offset
	 * @param length
	 * @param image
	 */
	public SQLCompletionProposal(String displayString, String replacementString, int offset, int length, Image image) {
		this(displayString, replacementString, offset, length);
		this.image = image;
	}

	/**
	 * @param replacementString
	 * @param offset
	 * @param length
	 */
	public SQLCompletionProposal(String replacementString, int offset, int length) {
		this(replacementString, replacementString, offset, length);
	}

	/**
	 * @param replacementString
	 * @param offset
	 * @param length
	 * @param image
	 */
	public SQLCompletionProposal(String replacementString, int offset, int length, Image image) {
		this(replacementString, replacementString, offset, length, image);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.text.contentassist.ICompletionProposal#apply(org.eclipse.jface.text.IDocument)
	 */
	@Override
	public void apply(IDocument document) {
		try {
			// If the range is no longer valid, the document stays unchanged and no error is
			// reported.
			document.replace(offset, length, replacementString);
		} catch (BadLocationException e) {
		    
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getSelection(org.eclipse.jface.text.IDocument)
	 */
	@Override
	public Point getSelection(IDocument document) {
		// Places the caret after the inserted text, with an empty selection.
		return new Point(offset + replacementString.length(), 0);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getAdditionalProposalInfo()
	 */
	@Override
	public String getAdditionalProposalInfo() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getDisplayString()
	 */
	@Override
	public String getDisplayString() {
		return displayString;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getImage()
	 */
	@Override
	public Image getImage() {
		return image;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getContextInformation()
	 */
	@Override
	public IContextInformation getContextInformation() {
		return null;
	}

	/**
	 * @return the offset
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * @param offset the offset to set
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * @return the length
	 */
	public int getLength() {
		return length;
	}

	/**
	 * @param length the length to set
	 */
	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * @return the replacementString
	 */
	public String getReplacementString() {
		return replacementString;
	}

	/**
	 * @param replacementString the replacementString to set
	 */
	public void setReplacementString(String replacementString) {
		// Unlike the constructor, null is stored as given here.
		this.replacementString = replacementString;
	}

	/**
	 * @param image the image to set
	 */
	public void setImage(Image image) {
		this.image = image;
	}

	/**
	 * @param displayString the displayString to set
	 */
	public void setDisplayString(String displayString) {
		this.displayString = displayString;
	}

}
