// Stand-in for Zest's org.eclipse.zest.core.widgets.internal.GraphLabel (not served by any registry):
// a node figure on draw2d, a rounded box filled with its background colour and outlined with its own
// border colour, width and SWT border style; it holds a text and icon label or the children a subclass
// lays out.
package org.eclipse.zest.core.widgets.internal;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class GraphLabel extends Figure {

	private static final int ARC = 8;

	private Color borderColor = ColorConstants.black;
	private int borderWidth = 1;
	private int borderStyle = SWT.BORDER_SOLID;
	private Label label;

	/**
	 * An empty box for the children a subclass lays out, with no insets (draw2d's GridLayout leaves
	 * them out of the preferred size); the label cache of the original has no counterpart here.
	 */
	public GraphLabel(boolean cacheLabel) {
		setBackgroundColor(ColorConstants.white);
	}

	public GraphLabel(String text, Image icon) {
		this(false);
		setBorder(new MarginBorder(4));
		setLayoutManager(new StackLayout());
		label = new Label(text == null ? "" : text, icon);
		add(label);
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
		repaint();
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
		repaint();
	}

	/** SWT.BORDER_SOLID, SWT.BORDER_DASH or SWT.BORDER_DOT. */
	public void setBorderStyle(int borderStyle) {
		this.borderStyle = borderStyle;
		repaint();
	}

	@Override
	protected void paintFigure(Graphics graphics) {
		graphics.setBackgroundColor(getBackgroundColor());
		graphics.fillRoundRectangle(getBounds(), ARC, ARC);
	}

	@Override
	protected void paintBorder(Graphics graphics) {
		if (borderWidth <= 0) {
			return;
		}
		Rectangle outline = getBounds().getCopy();
		outline.shrink(borderWidth / 2, borderWidth / 2);
		outline.width -= borderWidth % 2 == 1 ? 1 : 0;
		outline.height -= borderWidth % 2 == 1 ? 1 : 0;
		graphics.setForegroundColor(borderColor);
		graphics.setLineWidth(borderWidth);
		graphics.setLineStyle(borderStyle == SWT.BORDER_DASH ? Graphics.LINE_DASH
				: borderStyle == SWT.BORDER_DOT ? Graphics.LINE_DOT : Graphics.LINE_SOLID);
		graphics.drawRoundRectangle(outline, ARC, ARC);
	}
}
