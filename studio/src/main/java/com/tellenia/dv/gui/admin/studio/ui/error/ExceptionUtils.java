/*
 * Shows errors to the user in a modal SWT dialog. The handleException variants pick the most
 * telling throwable from the cause chain and let ExceptionContent turn it into title, description
 * and hint. They also attach details with studio and server versions plus the stack trace of the
 * throwable they were given. Every dialog goes through showDialogUiThread, so callers may run on
 * any thread.
 */
package com.tellenia.dv.gui.admin.studio.ui.error;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.studio.StudioVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.function.Supplier;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.mihalis.opal.opalDialog.Dialog;

public class ExceptionUtils {

	/**
	 * Message-area heights for long and short descriptions; MAX_LENGTH is the wrap limit passed to
	 * addLinebreaks.
	 */
	private static final int MIN_HEIGHT = 160;
	private static final int MIN_HEIGHT_SMALL_TEXT = 50;
	private static final int MIN_WIDTH = 700;
	private static final int MAX_LENGTH = 100;

	public static void handleException(final Throwable parentException, final String defaultTitle, final Supplier<String> serverVersionSupplier) {
        final Throwable masterException = findMasterException(parentException);
        ExceptionContent content = ExceptionContent.parse(masterException, defaultTitle);
		showDialogUiThread(content.getTitle(), content.getDescription(), buildDetails(parentException, serverVersionSupplier), content.getHint());
	}

	/**
	 * A hint found in the exception message wins; the hint argument is used only when the message
	 * carries none.
	 */
	public static void handleExceptionWithOptionalHint(final Throwable parentException, final String defaultTitle, final String hint,
	        final Supplier<String> serverVersionSupplier) {
	    final Throwable masterException = findMasterException(parentException);
	    final ExceptionContent content = ExceptionContent.parse(masterException, defaultTitle);
	    String hintToShow = content.getHint();
	    if (hintToShow == null) {
	        hintToShow = hint;
	    }
	    showDialogUiThread(content.getTitle(), content.getDescription(), buildDetails(parentException, serverVersionSupplier),
	            hintToShow);
	}

	/**
	 * masterDescription comes first, joined to the parsed description by one space.
	 */
	public static void handleException(final Exception parentException, final String defaultTitle,
			final String masterDescription, final Supplier<String> serverVersionSupplier) {
        final Throwable masterException = findMasterException(parentException);
        ExceptionContent content = ExceptionContent.parse(masterException, defaultTitle);
		showDialogUiThread(content.getTitle(), masterDescription + " " + content.getDescription(), buildDetails(parentException, serverVersionSupplier),
				content.getHint());
	}

	public static void handleExceptionWithOptionalHint(final Exception parentException, final String defaultTitle,
            final String masterDescription, final String hint, final Supplier<String> serverVersionSupplier) {
        final Throwable masterException = findMasterException(parentException);
        final ExceptionContent content = ExceptionContent.parse(masterException, defaultTitle);
        String hintToShow = content.getHint();
        if (hintToShow == null) {
            hintToShow = hint;
        }
        showDialogUiThread(content.getTitle(), masterDescription + " " + content.getDescription(),
                buildDetails(parentException, serverVersionSupplier), hintToShow);
    }

	public static void handleException(String title, String description) {
		showDialogUiThread(title, description, null, null);
	}

	private static void showDialogUiThread(final String title, final String description, final String details, final String hint) {
		// SWT widgets must be created on the display thread, so other threads hand the work over
		// with syncExec, which blocks the caller until the runnable has run.
		if (Thread.currentThread().equals(Display.getDefault().getThread())) {
			showDialog(title, description, details, hint);
		} else {
			Display.getDefault().syncExec(
					new Runnable() {
						@Override
						public void run() {
							showDialog(title, description, details, hint);
						}
					});
		}
	}

	/**
	 * Breaks only at spaces and never splits a word; lineLen counts word characters but not the
	 * spaces appended after them, so a line can exceed the limit by its space count. With limit
	 * 10, "aaaa bbbb ccc" gives 4, then 8, then 8+3 > 10, producing "aaaa bbbb \nccc " with a
	 * trailing space.
	 */
	private static String addLinebreaks(String input, int maxLineLength) {
		String delim = " ";
		StringTokenizer tok = new StringTokenizer(input, delim);
		StringBuilder output = new StringBuilder(input.length());
		int lineLen = 0;
		while (tok.hasMoreTokens()) {
			String word = tok.nextToken();

			if (lineLen + word.length() > maxLineLength) {
				output.append("\n");
				lineLen = 0;
			}
			output.append(word + delim);

			lineLen += word.length();
		}
		return output.toString();
	}

	private static void showDialog(String title, String description, String details, String hint) {
		final Dialog dialog = new Dialog(Display.getDefault().getActiveShell(), true);
		// The window title is fixed; the computed title goes into the message area.
		dialog.setTitle("Ooops!");
		dialog.setCenterPolicy(Dialog.CenterOption.CENTER_ON_DIALOG);
		Image[] images = {
				UiTools.getPNGImage("tellenia-16"),
				UiTools.getPNGImage("tellenia-32"),
				UiTools.getPNGImage("tellenia-48"),
				};
		dialog.getShell().setImages(images);

		description = addLinebreaks(description, MAX_LENGTH);
		// Small means at most 150 characters (100 + 50) and not wrapped, e.g. a 70-character
		// sentence gets height 50, while one whose word lengths pass 100 is wrapped and gets 160.
		final boolean isSmallText = (description.length() <= (MAX_LENGTH + (MAX_LENGTH / 2))) && !description.contains("\n");
		if (isSmallText) {
			dialog.getMessageArea().setHeight(MIN_HEIGHT_SMALL_TEXT);
		} else {
			dialog.getMessageArea().setHeight(MIN_HEIGHT);
		}
		dialog.getMessageArea().setTitle(title).setText(description).setIcon(UiTools.getPNGImage("error-36"));
		dialog.setButtonType(Dialog.OpalDialogType.OK);
		// Details sit in a collapsed expandable footer and the hint is footer text with an info
		// icon; each is left out when null or empty.
		if (details != null && !details.isEmpty()) {
			dialog.getFooterArea().setExpanded(false).setDetailText(details);
		}
		if (hint != null && !hint.isEmpty()) {
			dialog.getFooterArea().setFooterText(hint).setIcon(UiTools.getPNGImage("info-16"));
		}
		dialog.getMessageArea().setWidth(MIN_WIDTH);

		dialog.show();

	}

	/**
	 * The supplier itself must not be null since it is called here; a null studio or server
	 * version shows as "N/A".
	 */
	private static String buildDetails(Throwable parentException, Supplier<String> serverVersionSupplier) {
		final String studioVersion = StudioVersion.get("release.version");
        return "Studio version: " + (studioVersion == null ? "N/A" : studioVersion)
				+ System.lineSeparator() + "Server version: "
						+ (serverVersionSupplier.get() == null ? "N/A" : serverVersionSupplier.get())
				+ System.lineSeparator()
				+ "Full technical data:" + System.lineSeparator()
				+ getTrace(parentException);
	}

	private static String getTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		// printStackTrace also writes the "Caused by" sections, so the details hold the whole
		// chain, not only the master exception.
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Only causes are classified; e itself serves only as the slot-4 fallback, so a throwable
	 * without a cause comes back unchanged. The walk stops at the first specific BackEndException
	 * subclass or org.veltanex type. SQLException and plain BackEndException keep their first
	 * occurrence while the walk goes on.
	 */
	private static Throwable findMasterException(final Throwable e) {

		Throwable t = e;
		// Slots by priority: 0 specific BackEndException subclass, 1 org.veltanex type, 2
		// SQLException, 3 plain BackEndException, 4 the given throwable as fallback.
		Throwable[] master = new Throwable[5];
		master[4] = e;

		while (t.getCause() != null) {
			t = t.getCause();
			if (t instanceof BackEndException && (t.getClass() != BackEndException.class)) { // a specific BackEndException subclass is preferred over the plain one
				master[0] = t;
				break;
			} else if (t.getClass().getName().startsWith("org.veltanex") && (master[0] == null)) {
				master[1] = t;
				break;
			} else if (t instanceof SQLException && master[2] == null) {
				master[2] = t;
			} else if (t instanceof BackEndException && master[3] == null) {
				master[3] = t;
			}
		}

		// Returns the first filled slot: for RuntimeException -> SQLException -> plain
		// BackEndException, slots 2 and 3 are set and the SQLException wins.
		for (Throwable throwable : master) {
			if (throwable != null) {
				return throwable;
			}
		}
		return master[4];
	}

}
