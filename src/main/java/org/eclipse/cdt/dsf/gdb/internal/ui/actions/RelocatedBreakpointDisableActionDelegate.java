/*
 * Creates the enable/disable toggle action for a text editor's vertical ruler, giving each editor
 * its own action bound to its ruler.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.AbstractRulerActionDelegate;
import org.eclipse.ui.texteditor.ITextEditor;

public class RelocatedBreakpointDisableActionDelegate extends AbstractRulerActionDelegate {
	
	@Override
	protected IAction createAction(ITextEditor editor, IVerticalRulerInfo rulerInfo) {
		return new RelocatedBreakpointDisableAction(editor, rulerInfo);
	}
}
