/*
 * Creates the delete action for a text editor's vertical ruler, so each editor gets its own action
 * bound to its ruler.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.AbstractRulerActionDelegate;
import org.eclipse.ui.texteditor.ITextEditor;

public class RelocatedBreakpointDeleteActionDelegate extends AbstractRulerActionDelegate {
	
	@Override
	protected IAction createAction(ITextEditor editor, IVerticalRulerInfo rulerInfo) {
		return new RelocatedBreakpointDeleteAction(editor, rulerInfo);
	}
}
