// Stand-in for Opal's org.mihalis.opal.opalDialog.Dialog (not served by any registry): a modal SWT
// message dialog with an icon, a title and a text, a details text shown on demand, a footer line with
// its own icon, and its buttons.
package org.mihalis.opal.opalDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Dialog {

	/** Where the dialog opens: in the middle of the screen or of the shell it belongs to. */
	public enum CenterOption {
		CENTER_ON_SCREEN, CENTER_ON_DIALOG
	}

	/** The buttons the dialog has. */
	public enum OpalDialogType {
		/**
		 * Only OK exists in this stub, so every dialog gets a single button; Opal's enum also
		 * offers other button sets, such as OK_CANCEL and YES_NO.
		 */
		OK("OK");

		private final String[] labels;

		OpalDialogType(String... labels) {
			this.labels = labels;
		}
	}

	private final Shell shell;
	private final MessageArea messageArea = new MessageArea();
	private final FooterArea footerArea = new FooterArea();
	private CenterOption centerPolicy = CenterOption.CENTER_ON_SCREEN;
	private OpalDialogType buttonType = OpalDialogType.OK;
	private int pressed = -1;

	public Dialog(Shell parent, boolean resizable) {
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | (resizable ? SWT.RESIZE : SWT.NONE));
	}

	public Shell getShell() {
		return shell;
	}

	public void setTitle(String title) {
		shell.setText(title);
	}

	public void setCenterPolicy(CenterOption centerPolicy) {
		this.centerPolicy = centerPolicy;
	}

	public void setButtonType(OpalDialogType buttonType) {
		this.buttonType = buttonType;
	}

	public MessageArea getMessageArea() {
		return messageArea;
	}

	public FooterArea getFooterArea() {
		return footerArea;
	}

	/** Opens the dialog and waits until it is closed; the index of the button pressed, or -1. */
	public int show() {
		shell.setLayout(new GridLayout(2, false));
		Label icon = new Label(shell, SWT.NONE);
		icon.setImage(messageArea.icon);
		icon.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, false, false, 1, 2));
		Label title = new Label(shell, SWT.NONE);
		title.setText(messageArea.title == null ? "" : messageArea.title);
		FontData bold = title.getFont().getFontData()[0];
		bold.setStyle(SWT.BOLD);
		Font titleFont = new Font(shell.getDisplay(), bold);
		shell.addDisposeListener(e -> titleFont.dispose());
		title.setFont(titleFont);
		Text text = new Text(shell, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL);
		text.setText(messageArea.text == null ? "" : messageArea.text);
		text.setBackground(shell.getBackground());
		GridData textData = new GridData(SWT.FILL, SWT.FILL, true, true);
		textData.widthHint = messageArea.width;
		textData.heightHint = messageArea.height;
		text.setLayoutData(textData);
		if (footerArea.detailText != null) {
			createDetails();
		}
		createButtons();
		if (footerArea.footerText != null) {
			Composite footer = new Composite(shell, SWT.NONE);
			footer.setLayout(new GridLayout(2, false));
			footer.setLayoutData(new GridData(SWT.FILL, SWT.END, true, false, 2, 1));
			new Label(footer, SWT.NONE).setImage(footerArea.icon);
			Label footerText = new Label(footer, SWT.WRAP);
			footerText.setText(footerArea.footerText);
			footerText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}
		shell.pack();
		center();
		shell.open();
		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return pressed;
	}

	private void createDetails() {
		Button toggle = new Button(shell, SWT.PUSH);
		toggle.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		Text details = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		details.setText(footerArea.detailText);
		GridData detailsData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		detailsData.heightHint = 200;
		detailsData.widthHint = messageArea.width;
		details.setLayoutData(detailsData);
		Runnable show = () -> {
			detailsData.exclude = !footerArea.expanded;
			details.setVisible(footerArea.expanded);
			toggle.setText(footerArea.expanded ? "Hide details" : "Show details");
		};
		show.run();
		toggle.addListener(SWT.Selection, e -> {
			footerArea.expanded = !footerArea.expanded;
			show.run();
			shell.setSize(shell.computeSize(shell.getSize().x, SWT.DEFAULT));
		});
	}

	private void createButtons() {
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(buttonType.labels.length, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
		for (int i = 0; i < buttonType.labels.length; i++) {
			int index = i;
			Button button = new Button(buttons, SWT.PUSH);
			button.setText(buttonType.labels[i]);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			data.widthHint = Math.max(80, button.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
			button.setLayoutData(data);
			button.addListener(SWT.Selection, e -> {
				pressed = index;
				shell.dispose();
			});
			if (i == 0) {
				shell.setDefaultButton(button);
			}
		}
	}

	private void center() {
		Shell parent = shell.getParent() instanceof Shell ? (Shell) shell.getParent() : null;
		Rectangle area = centerPolicy == CenterOption.CENTER_ON_DIALOG && parent != null ? parent.getBounds()
				: shell.getDisplay().getPrimaryMonitor().getBounds();
		Point size = shell.getSize();
		shell.setLocation(area.x + (area.width - size.x) / 2, area.y + (area.height - size.y) / 2);
	}

	/** The icon, title and text of the dialog, with the size of the text. */
	public static class MessageArea {
		private String title;
		private String text;
		private Image icon;
		private int width = SWT.DEFAULT;
		private int height = SWT.DEFAULT;

		public MessageArea setTitle(String title) {
			this.title = title;
			return this;
		}

		public MessageArea setText(String text) {
			this.text = text;
			return this;
		}

		public MessageArea setIcon(Image icon) {
			this.icon = icon;
			return this;
		}

		public MessageArea setWidth(int width) {
			this.width = width;
			return this;
		}

		public MessageArea setHeight(int height) {
			this.height = height;
			return this;
		}
	}

	/** The details text, shown or hidden with a button, and the footer line with its icon. */
	public static class FooterArea {
		private String detailText;
		private boolean expanded;
		private String footerText;
		private Image icon;

		public FooterArea setDetailText(String detailText) {
			this.detailText = detailText;
			return this;
		}

		public FooterArea setExpanded(boolean expanded) {
			this.expanded = expanded;
			return this;
		}

		public FooterArea setFooterText(String footerText) {
			this.footerText = footerText;
			return this;
		}

		public FooterArea setIcon(Image icon) {
			this.icon = icon;
			return this;
		}
	}
}
