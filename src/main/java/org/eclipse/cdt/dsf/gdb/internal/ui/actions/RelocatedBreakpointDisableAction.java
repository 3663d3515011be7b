/*
 * Ruler action that flips the enabled state of the relocated breakpoint under the last clicked
 * ruler line, labelling itself by that state.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.actions;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.ITextEditor;

public class RelocatedBreakpointDisableAction extends AbstractRelocatedBreakpointAction {
	
	public RelocatedBreakpointDisableAction(ITextEditor editor, IVerticalRulerInfo rulerInfo) {
		super(editor, rulerInfo);
	}

	@Override
	public void run() {
		IBreakpoint breakpoint = getRelocatedBreakpoint();
		if(breakpoint != null) {
			try {
				// One action serves both ways: an enabled breakpoint is disabled and a disabled
				// one enabled.
				breakpoint.setEnabled(!breakpoint.isEnabled());
			} catch (CoreException e) {
			}
		}
	}

	public void update() {
		IBreakpoint breakpoint = getRelocatedBreakpoint();
		setEnabled((breakpoint != null));		

		// With no breakpoint the action shows the generic toggle label; otherwise it names what
		// run will do, "Disable" for an enabled breakpoint and "Enable" for a disabled one.
		if(breakpoint == null) {
			setText(RelocatedBreakpointMessages.RelocatedBreakpoint_ToggleEnabled);
		} else {
			try {
				if(breakpoint.isEnabled()) {
					setText(RelocatedBreakpointMessages.RelocatedBreakpoint_Disable);
				} else {
					setText(RelocatedBreakpointMessages.RelocatedBreakpoint_Enable);
				}
			} catch (CoreException e) {
			} 
		}
	}	
}
