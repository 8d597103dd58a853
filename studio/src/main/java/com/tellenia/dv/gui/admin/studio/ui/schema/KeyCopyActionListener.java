/*
 * Copies the name of the selected table or column to the system clipboard as plain text when the
 * configured key stroke fires. The key stroke string goes to the KeyStrokeAdapter base, which
 * calls onAction. The selection is read from the workbench selection service at that moment, not
 * cached.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema;

import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.studio.ui.KeyStrokeAdapter;

import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

public final class KeyCopyActionListener extends KeyStrokeAdapter {

    private ESelectionService selectionService;

    public KeyCopyActionListener(ESelectionService selectionService,
            String keyStroke) {
        super(keyStroke);
        this.selectionService = selectionService;
    }

    @Override
    protected void onAction() {
        Clipboard cb = new Clipboard(Display.getDefault());
        TextTransfer textTransfer = TextTransfer.getInstance();
        Transfer[] transfers = new Transfer[] { textTransfer };
        // A selection that is neither a Table nor a Column leaves the clipboard contents
        // unchanged, even though a Clipboard was already created above.
        Object selection = selectionService.getSelection();

        if(selection instanceof Table)
            cb.setContents(
                    new String[] {
                            ((Table)selection).getName()
                    }, transfers);
        else if(selection instanceof Column)
            cb.setContents(
                    new String[] {
                            ((Column)selection).getName()
                    }, transfers);
    }


}
