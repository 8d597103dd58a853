/*
 * Draws a table as a graph node: a title row with the provider's text and icon, and, unless
 * columns are hidden, a grid below listing each column's title and type under a one-pixel divider
 * line. All text and icons come from the given provider, so the figure works for any table and
 * column types. The highlight flag and the chosen style together decide the colours, border width,
 * border dash and whether the title is bold; setStyle reuses the last highlight state.
 * isInTitleFigure maps a zoomed point back to figure coordinates to hit-test the title.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor;

import com.tellenia.dv.gui.admin.studio.ui.preferences.ColorSchema;

import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.zest.core.viewers.internal.IHighlightableFigure;
import org.eclipse.zest.core.widgets.internal.GraphLabel;

public class TableFigure<T, C> extends GraphLabel implements IHighlightableFigure {
	
	public enum Style {
		BOLD_DASH_HL, BOLD_SOLID_HL, NORMAL
	}
	
	private static final Font font = Display.getDefault().getSystemFont();
	private static final Font fontBold;
	
	static {
		// The bold font is derived once, from the system font's first font data, and is shared by
		// every figure.
		FontData[] fD = font.getFontData();
		fD[0].setStyle(SWT.BOLD);
		fontBold = new Font(Display.getDefault(), fD[0]);
	}
	
	/**
	 * This fixed width is used for the column area unless autoExpand lets the column grid size
	 * itself.
	 */
	private static final int PREFFERED_WIDTH = 150;
	
	/**
	 * Holds the last state passed to setColors, so that a style change can reapply it.
	 */
	private boolean highlighted;
	private boolean autoExpand;
	protected ITableFigureProvider<T, C> provider;
	
	protected T table;
	protected ColumnContainerFigure columnContainer;
	private GridData columnsGridData;
	private Style style = Style.NORMAL;
	private Label titleFigure;
	
	/**
	 * Lays out column rows in a two-cell grid, name then type, and draws its top edge as a divider
	 * in a colour that can be changed.
	 */
	public class ColumnContainerFigure extends Figure {
		
		private Color borderColor = ColorSchema.DARK_BLUE;
		
		public ColumnContainerFigure() {
			GridLayout layout = new GridLayout(2, false);
			layout.marginWidth = 4;
			layout.verticalSpacing = 2;
			setLayoutManager(layout);
			setBorder(new DivideBorder());
		}
		
		public void setBorderColor(Color borderColor) {
			this.borderColor = borderColor;
		}
		
		class DivideBorder extends AbstractBorder {
			public Insets getInsets(IFigure figure) {
				// Reserves one pixel at the top only, which is where the divider line is drawn.
				return new Insets(1, 0, 0, 0);
			}
			
			/**
			 * getPaintRectangle fills the inherited tempRect. Java evaluates arguments left to
			 * right, so reading tempRect in the second argument gives the top-right corner of that
			 * same rectangle.
			 */
			public void paint(IFigure figure, Graphics graphics, Insets insets) {
				graphics.setForegroundColor(borderColor);
				graphics.drawLine(getPaintRectangle(figure, insets).getTopLeft(),
						tempRect.getTopRight());
			}
		}
		
	}
	
	/**
	 * Delegates to setColors and leaves the style unchanged.
	 */
	public void setHighLighted(boolean highlighted) {
		setColors(highlighted);
	}
	
	public void setStyle(Style newStyle) {
		style = newStyle;
		// Only BOLD_DASH_HL gets a dashed border. Border width is set in setColors, where any
		// style other than NORMAL is drawn 2 pixels wide even when not highlighted.
		if (newStyle == Style.BOLD_DASH_HL) {
			setBorderStyle(SWT.BORDER_DASH);
		} else {
			setBorderStyle(SWT.BORDER_SOLID);
		}
		setColors(highlighted);
	}
	
	public TableFigure(T table, ITableFigureProvider<T, C> provider, boolean hideColumns, boolean autoExpand) {
		super(false);
		this.provider = provider;
		this.autoExpand = autoExpand;
		this.table = table;
		// The grid has three cells: empty labels on either side keep the title in the middle cell,
		// and the column container spans all three cells below it.
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		setLayoutManager(layout);
		setOpaque(false);
		titleFigure = new Label(provider.getTitle(table), provider.getTitleImage(table));
		titleFigure.setLabelAlignment(PositionConstants.CENTER);
		columnContainer = new ColumnContainerFigure();
		add(new Label());
		add(titleFigure);
		add(new Label());
		// With hidden columns the container is created but never added, and setColors is not
		// called here.
		if (!hideColumns) {
			add(columnContainer);
			
			columnsGridData = new GridData();
			columnsGridData.grabExcessHorizontalSpace = true;
			columnsGridData.horizontalAlignment = SWT.FILL;
			if (!autoExpand) {
				columnsGridData.widthHint = PREFFERED_WIDTH;
			}
			columnsGridData.horizontalSpan = 3;
			setConstraint(columnContainer, columnsGridData);
			GridData gridData1 = new GridData();
			gridData1.grabExcessHorizontalSpace = true;
			gridData1.horizontalAlignment = SWT.FILL;
			setConstraint(titleFigure, gridData1);
			// Rows are appended in the order the provider returns the columns.
			for (C column : provider.getColumns(table)) {
				addColumn(column);
			}
			setColors(false);
		}
	}
	
	protected void addColumn(C column) {
		Figure columnFigure = createColumnTitle(column);
		GridData gridData1 = new GridData();
		gridData1.grabExcessHorizontalSpace = true;
		// Index -1 appends the figure after existing children, keeping the name and type cells
		// paired per row.
		columnContainer.add(columnFigure, gridData1, -1);
		
		Figure coulmnTypeFigure = createCoulmnTypeLabel(column);
		GridData gridData2 = new GridData();
		// Only with autoExpand does the type cell take spare width; otherwise the name cell alone
		// grabs it.
		if (autoExpand) {
			gridData2.grabExcessHorizontalSpace = true;
		}
		gridData2.horizontalAlignment = 1 << 14;
		columnContainer.add(coulmnTypeFigure, gridData2, -1);
	}
	
	protected Figure createColumnTitle(C column) {
		Label columnFigure = new Label(provider.getColumnTitle(column), provider.getColumnImage(column));
		columnFigure.setToolTip(new org.eclipse.draw2d.Label("Column name is : " + provider.getColumnTitle(column))); //$NON-NLS-1$
		return columnFigure;
	}
	
	protected Figure createCoulmnTypeLabel(C column) {
		Label label = new Label(provider.getColumnType(column));
		label.setToolTip(new org.eclipse.draw2d.Label("Type is : " + provider.getColumnType(column))); //$NON-NLS-1$
		return label;
	}
	
	protected void setColors(boolean highlighted) {
		this.highlighted = highlighted;
		if (highlighted) {
			setForegroundColor(ColorSchema.INSTANCE.getForegorundHL());
			setBackgroundColor(ColorSchema.INSTANCE.getBackgroundHL());
			columnContainer.setBorderColor(ColorSchema.INSTANCE.getBorder());
			setBorderColor(ColorSchema.INSTANCE.getBorderHL());
			setBorderWidth(2);
			titleFigure.setFont(fontBold);
		} else {
			setForegroundColor(ColorSchema.INSTANCE.getForegorund());
			setBackgroundColor(ColorSchema.INSTANCE.getBackground());
			columnContainer.setBorderColor(ColorSchema.INSTANCE.getBorder());
			setBorderColor(ColorSchema.INSTANCE.getBorder());
			// When not highlighted, NORMAL gets a 1-pixel border and both other styles get 2
			// pixels; when highlighted, the width is always 2.
			setBorderWidth(style == Style.NORMAL ? 1 : 2);
			titleFigure.setFont(font);
		}
	}
	
	public boolean isInTitleFigure(int x, int y, double zoom) {
		// Divides by zoom to undo diagram scaling, then truncates. A point at (300, 90) at zoom
		// 1.5 is tested as (200, 60) against the title's bounds.
		return titleFigure.getBounds().contains((int) (x / zoom), (int) (y / zoom));
	}
	
	public void setTitleFigureForeground(Color color) {
		titleFigure.setForegroundColor(color);
	}
	
	public T getTable() {
		return table;
	}
}
