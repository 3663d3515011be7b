/*
 * Ruler action that deletes the relocated breakpoint under the last clicked ruler line, and is
 * enabled only when such a breakpoint is found.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.actions;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.ITextEditor;

public class RelocatedBreakpointDeleteAction extends AbstractRelocatedBreakpointAction {
	
	public RelocatedBreakpointDeleteAction(ITextEditor editor, IVerticalRulerInfo rulerInfo) {
		super(editor, rulerInfo);
	}

	@Override
	public void run() {
		IBreakpoint breakpoint = getRelocatedBreakpoint();
		if(breakpoint != null) {
			try {
				breakpoint.delete();
			} catch (CoreException e) {
			}
		}
	}

	public void update() {
		IBreakpoint breakpoint = getRelocatedBreakpoint();
		// update runs a fresh lookup, so the enabled state follows the current ruler click; the
		// label stays fixed.
		setEnabled((breakpoint != null));		

		setText(RelocatedBreakpointMessages.RelocatedBreakpoint_Delete);
	}
}
