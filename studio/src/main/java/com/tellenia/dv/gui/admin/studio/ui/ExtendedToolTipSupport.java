package com.tellenia.dv.gui.admin.studio.ui;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Class for enabling long tooltips on viewer cells. Depending on the
 * preferences, the tooltip is shown on mouse hover or on double click.
 * 
 */
public class ExtendedToolTipSupport {

	/**
	 * These colors are never disposed and live as long as the display.
	 */
	public static final Color BACKGROUND_COLOR = new Color(Display.getDefault(), 255, 255, 224);
	public static final Color FOREGROUND_COLOR = new Color(Display.getDefault(), 0, 0, 0);

	private static ExtendedToolTipProvider genericProvider = new CellTextTootTipProvider();

	public interface TooltipController {
		void disposeTooltip();
	}

	/**
	 * Add possibility to display a tool tip on mouse hover or double click.
	 * 
	 * Call return controller - if some change occurs in viewer, tool tip can be
	 * disposed by {@link TooltipController#disposeTooltip()}
	 * 
	 * @param viewer
	 *            Viewer on which the tool tip is shown
	 * @param provider
	 *            Provider which finds the text for tool tip.
	 * @return {@link TooltipController} which can be used for disabling the
	 *         shown tool tip.
	 */
	public static TooltipController enableFor(ColumnViewer viewer,
			ExtendedToolTipProvider provider) {
		ExcendedToolTipListener tooltipController = new ExcendedToolTipListener(
				viewer, provider);
		Control control = viewer.getControl();
		// An empty native tooltip replaces any previous tooltip text on the control, so only the
		// extended tooltip shows.
		control.setToolTipText("");
		control.addListener(SWT.Dispose, tooltipController);
		control.addListener(SWT.KeyDown, tooltipController);
		control.addListener(SWT.MouseMove, tooltipController);
		control.addListener(SWT.MouseExit, tooltipController);
		// hover show tooltip
		control.addListener(SWT.MouseHover, tooltipController);
		control.addListener(SWT.MouseDoubleClick, tooltipController);
		return tooltipController;
	}

	/**
	 * Enable tool tip which shows the whole text of the cell under the cursor.
	 * 
	 * @return {@link TooltipController} which can be used for disable the shown
	 *         tool tip.
	 */
	public static TooltipController enableFor(ColumnViewer viewer) {
		return enableFor(viewer, genericProvider);
	}

	private static class ExcendedToolTipListener implements Listener,
			TooltipController {
		ExtendedToolTip tip = null;
		private ColumnViewer viewer;
		private ViewerCell latest;
		private ExtendedToolTipProvider provider;

		public ExcendedToolTipListener(ColumnViewer viewer,
				ExtendedToolTipProvider provider) {
			this.viewer = viewer;
			this.provider = provider;
		}

		public void handleEvent(Event event) {

			// Preferences are read on every event, so changes apply without re-registering.
			IEclipsePreferences prefs = InstanceScope.INSTANCE
					.getNode("com.tellenia.dv.gui.admin.studio");
			boolean showOnHover = prefs.getBoolean(
					"ui.sqleditor.tooltip.onhover", true);
			boolean showOnDoubleClick = prefs.getBoolean(
					"ui.sqleditor.tooltip.ondoubleclick", true);

			switch (event.type) {
			// dispose tooltip on these events
			case SWT.MouseMove:
			case SWT.Dispose:
				// Keeps the tooltip while the mouse moves within the same cell and drops it once
				// the cell changes.
				ViewerCell currentCell = viewer.getCell(new Point(event.x,
						event.y));
				// dispose the tip only when the cursor is on no cell or on a
				// different cell
				if (latest == null
						|| currentCell == null
						|| !latest.equals(currentCell)
						) {
					disposeTooltip();
				}
				break;
			case SWT.MouseExit:
				// Leaving the viewer into the tooltip itself keeps the tooltip open; its own
				// MouseExit listener handles leaving it later.
				if (!isCursorInTooltip()) {
					disposeTooltip();
				}
				break;
			case SWT.MouseDoubleClick:
				if (showOnDoubleClick)
					showToolTip(event);
				break;
			case SWT.MouseHover:
				if (showOnHover)
					showToolTip(event);
				break;
			default:
			}
		}

		private void showToolTip(Event event) {
			ViewerCell currentCell = viewer.getCell(new Point(event.x, event.y));
			if (currentCell != null) {
				// A new cell replaces the tip; for the same cell it is recreated only if it was
				// closed, so repeated hover events do not stack tooltips.
				if (!currentCell.equals(latest)) {
					disposeTooltip();
					showTooltip(currentCell);
				} else if (tip == null || tip.isDisposed()) {
					showTooltip(currentCell);
				}
			}
			latest = currentCell;
		}

		private void showTooltip(ViewerCell currentCell) {
			if (currentCell != null
					&& provider.getToolTip(currentCell) != null
					&& !provider.getToolTip(currentCell).isEmpty()) {
				tip = new ExtendedToolTip(viewer, currentCell, provider);
				tip.addListener(SWT.MouseExit, new Listener() {
					@Override
					public void handleEvent(Event event) {
						if (!isCursorInViewer())
							disposeTooltip();
					}
				});
			}
		}

		private boolean isCursorInTooltip() {
			if (tip != null && !tip.isDisposed()
					&& tip.getBounds().contains(Display.getCurrent().getCursorLocation()))
				return true;

			return false;
		}

		private boolean isCursorInViewer() {
			Point size = viewer.getControl().getSize();
			// toDisplay(1, 1) shifts the rectangle one pixel from the control's origin.
			Point location = viewer.getControl().toDisplay(1, 1);
			Rectangle viewerBounds = new Rectangle(location.x, location.y,
					size.x, size.y);

			// For tables the header row is left out, so exiting the tooltip over the header closes
			// it.
			if (viewer instanceof TableViewer) {
				int headerHeight = ((TableViewer) viewer).getTable()
						.getHeaderHeight();

				viewerBounds.y += headerHeight;
				viewerBounds.height -= headerHeight;
			}

			return viewerBounds.contains(Display.getDefault()
					.getCursorLocation());
		}

		public void disposeTooltip() {
			if (tip != null && !tip.isDisposed())
				tip.dispose();
			tip = null;
		}
	}

	private static class CellTextTootTipProvider extends
			ExtendedToolTipProvider {
		@Override
		public TooltipContentType getContentType(ViewerCell cell) {
			// Rows with more than one column whose first cell reads "SQL statement" are shown with
			// SQL highlighting.
			int columnCount = cell.getViewerRow().getColumnCount();
			if (columnCount>1) {
				String text = cell.getViewerRow().getText(0);
				if ("SQL statement".equals(text))
					return TooltipContentType.SQL;
			}
			return super.getContentType(cell);
		}

		@Override
		public String getToolTip(ViewerCell cell) {
			return cell.getText();
		}

	}
}
