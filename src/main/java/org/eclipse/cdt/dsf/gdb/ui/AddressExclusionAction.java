/*
 * Opens the address exclusion dialog from a view's toolbar or menu: init stores the hosting view,
 * and either run method builds the dialog on that view's shell.
 */
package org.eclipse.cdt.dsf.gdb.ui;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class AddressExclusionAction extends Action implements IViewActionDelegate {
    
    private IViewPart viewPart;
    
    public AddressExclusionAction() {
        setId("org.eclipse.cdt.dsf.gdb.ui.addressExclusionAction");
        setText("Address Exclusion Settings...");
        setToolTipText("Configure addresses to exclude from memory reading");
    }
    
    @Override
    public void init(IViewPart view) {
        this.viewPart = view;
    }
    
    @Override
    public void run(IAction action) {
        run();
    }
    
    /**
     * Does nothing if init has not supplied a view or the view has no site or shell yet, so the
     * dialog always gets a parent shell.
     */
    @Override
    public void run() {
        if (viewPart != null && viewPart.getSite() != null && viewPart.getSite().getShell() != null) {
            AddressExclusionDialog dialog = new AddressExclusionDialog(viewPart.getSite().getShell());
            dialog.open();
        }
    }
    
    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        // Not needed for view action
    }
}
