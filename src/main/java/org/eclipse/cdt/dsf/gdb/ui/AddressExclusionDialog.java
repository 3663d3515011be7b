/*
 * Lets the user edit the address ranges excluded from target memory reads, plus an on/off switch,
 * and writes both back to the shared AddressExclusionManager only when OK is pressed. The dialog
 * works on its own copy of the manager's ranges, shown in a two-column table. Add, Edit, Remove
 * and Clear All change that copy and refresh the table. Two nested dialogs each collect one range
 * as a hex start address and a size. They show the computed inclusive end as the user types and
 * hand back an AddressRange only after their own validation passes. Cancel discards every change.
 */
package org.eclipse.cdt.dsf.gdb.ui;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.gdb.internal.AddressExclusionManager;
import org.eclipse.cdt.dsf.gdb.internal.AddressExclusionManager.AddressRange;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

public class AddressExclusionDialog extends Dialog {
    
    /**
     * Field initializers run before the constructor body, so manager is already set when the
     * constructor copies its ranges.
     */
    private AddressExclusionManager manager = AddressExclusionManager.getInstance();
    private TableViewer tableViewer;
    private Button enableButton;
    private Text startText;
    private Text endText;
    /**
     * Working copy that backs the table; it is the list the buttons edit and the one handed to the
     * manager in okPressed.
     */
    private List<AddressRange> currentRanges;
    
    public AddressExclusionDialog(Shell parentShell) {
        super(parentShell);
        // A new ArrayList holds the ranges, so adding, removing or replacing entries here leaves
        // the manager's list alone until OK, and Cancel simply drops this list; the AddressRange
        // elements are the same instances, only the list is new.
        currentRanges = new ArrayList<>(manager.getExclusionRanges());
    }
    
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Address Exclusion Settings");
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        GridLayout layout = new GridLayout(1, false);
        container.setLayout(layout);
        
        // Enable checkbox
        Composite enableComposite = new Composite(container, SWT.NONE);
        enableComposite.setLayout(new GridLayout(2, false));
        enableComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        enableButton = new Button(enableComposite, SWT.CHECK);
        enableButton.setText("Enable address exclusion");
        // Starts from the manager's current flag; the checkbox is only read back in okPressed.
        enableButton.setSelection(manager.isEnabled());
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd.horizontalSpan = 2;
        enableButton.setLayoutData(gd);
        
        // Separator
        Label separator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        // Table controls
        Label tableLabel = new Label(container, SWT.NONE);
        tableLabel.setText("Excluded Address Ranges:");
        
        // Table
        Table table = new Table(container, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        GridData tableGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        tableGD.heightHint = 200;
        table.setLayoutData(tableGD);
        
        tableViewer = new TableViewer(table);
        // ArrayContentProvider turns each element of the input list into one row.
        tableViewer.setContentProvider(ArrayContentProvider.getInstance());
        
        // Columns
        TableViewerColumn startCol = new TableViewerColumn(tableViewer, SWT.NONE);
        startCol.getColumn().setText("Start Address");
        startCol.getColumn().setWidth(150);
        startCol.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                AddressRange range = (AddressRange) element;
                // Shows the start as uppercase hex with a 0x prefix, so a start of 4096 prints as
                // 0x1000.
                return "0x" + range.start.toString(16).toUpperCase();
            }
        });
        
        TableViewerColumn endCol = new TableViewerColumn(tableViewer, SWT.NONE);
        endCol.getColumn().setText("End Address");
        endCol.getColumn().setWidth(150);
        endCol.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                AddressRange range = (AddressRange) element;
                // The end is inclusive, as the nested dialogs compute it, so a 0x50-byte range at
                // 0x1000 shows 0x104F here.
                return "0x" + range.end.toString(16).toUpperCase();
            }
        });
        
        // Set input
        tableViewer.setInput(currentRanges);
        
        // Add/Edit/Remove/Clear buttons
        Composite buttonComposite = new Composite(container, SWT.NONE);
        // Four columns put the four buttons on one row, right-aligned under the table.
        buttonComposite.setLayout(new GridLayout(4, false));
        buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        
        Button addButton = new Button(buttonComposite, SWT.PUSH);
        addButton.setText("Add...");
        addButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleAdd();
            }
        });
        
        Button editButton = new Button(buttonComposite, SWT.PUSH);
        editButton.setText("Edit...");
        editButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleEdit();
            }
        });
        
        Button removeButton = new Button(buttonComposite, SWT.PUSH);
        removeButton.setText("Remove");
        removeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleRemove();
            }
        });
        
        Button clearButton = new Button(buttonComposite, SWT.PUSH);
        clearButton.setText("Clear All");
        clearButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleClearAll();
            }
        });
        
        // Help text
        Label infoLabel = new Label(container, SWT.WRAP);
        infoLabel.setText("Addresses in excluded ranges will not be read from the target.\n" +
                         "This prevents errors when accessing inaccessible memory regions.");
        GridData infoGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
        infoGD.widthHint = 400;
        infoLabel.setLayoutData(infoGD);
        
        return container;
    }
    
    private void handleAdd() {
        AddRangeDialog dialog = new AddRangeDialog(getShell());
        // Cancel or closing the window returns something other than OK and nothing is added; an
        // accepted range is appended after the existing entries.
        if (dialog.open() == OK) {
            AddressRange newRange = dialog.getRange();
            if (newRange != null) {
                currentRanges.add(newRange);
                tableViewer.refresh();
            }
        }
    }
    
    private void handleEdit() {
        Object[] selected = tableViewer.getStructuredSelection().toArray();
        // Zero or several selected rows produce a warning and no edit dialog.
        if (selected.length != 1) {
            MessageDialog.openWarning(getShell(), "Selection Error", "Please select exactly one range to edit.");
            return;
        }
    
        AddressRange existingRange = (AddressRange) selected[0];
        EditRangeDialog dialog = new EditRangeDialog(getShell(), existingRange);
        if (dialog.open() == OK) {
            AddressRange updatedRange = dialog.getRange();
            if (updatedRange != null) {
                // indexOf compares with equals; if nothing matches, -1 leaves the list unchanged.
                // The updated range replaces the old one at the same index, so the row keeps its
                // place in the table.
                int index = currentRanges.indexOf(existingRange);
                if (index != -1) {
                    currentRanges.set(index, updatedRange);
                    tableViewer.refresh();
                }
            }
        }
    }
    
    private void handleRemove() {
        Object[] selected = tableViewer.getStructuredSelection().toArray();
        // Each remove call drops the first element equal to the selected object; with an empty
        // selection the loop does nothing and only the refresh runs.
        for (Object obj : selected) {
            currentRanges.remove(obj);
        }
        tableViewer.refresh();
    }
    
    private void handleClearAll() {
        // Empties only the working copy; the manager is untouched until OK, so Cancel keeps its
        // ranges as they were.
        currentRanges.clear();
        tableViewer.refresh();
    }
    
    @Override
    protected void okPressed() {
        // Save settings
        manager.setEnabled(enableButton.getSelection());
        // Passes the working list itself; both writes happen before super.okPressed, which closes
        // the dialog and disposes its widgets, including enableButton.
        manager.setExclusionRanges(currentRanges);
        super.okPressed();
    }

    /**
     * Collects a new range as a hex start and a positive size and turns them into an inclusive
     * start..end AddressRange; result stays null unless okPressed accepts the input.
     */
    private static class AddRangeDialog extends Dialog {
        private Text startText;
        private Text sizeText;
        private Label calculatedEndLabel;
        /**
         * Kept so updateCalculatedEnd can reach the display for its system colors.
         */
        private Composite container;
        private AddressRange result;
        
        public AddRangeDialog(Shell parentShell) {
            super(parentShell);
        }
        
        @Override
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText("Add Exclusion Range");
        }
        
        @Override
        protected Control createDialogArea(Composite parent) {
            container = (Composite) super.createDialogArea(parent);  // Store reference
            GridLayout layout = new GridLayout(2, false);
            container.setLayout(layout);
            
            // Start address - HEX format
            Label startLabel = new Label(container, SWT.NONE);
            startLabel.setText("Start Address (hex):");
            startText = new Text(container, SWT.BORDER);
            startText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            startText.setMessage("e.g., A0013050");
            // Both fields recompute the preview on every change, so the end label follows the
            // current text.
            startText.addModifyListener(e -> updateCalculatedEnd());
            
            // Size field - decimal or hex
            Label sizeLabel = new Label(container, SWT.NONE);
            sizeLabel.setText("Size (bytes):");
            sizeText = new Text(container, SWT.BORDER);
            sizeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            sizeText.setMessage("e.g., 80 or 0x50");
            sizeText.addModifyListener(e -> updateCalculatedEnd());
            
            // Calculated end address (read-only info)
            Label endLabel = new Label(container, SWT.NONE);
            endLabel.setText("End Address (calculated):");
            calculatedEndLabel = new Label(container, SWT.NONE);
            GridData endGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
            calculatedEndLabel.setLayoutData(endGD);
            calculatedEndLabel.setText("-");
            calculatedEndLabel.setForeground(container.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
            
            // Info label
            Label hintLabel = new Label(container, SWT.WRAP);
            hintLabel.setText("Enter start address in hex (without '0x' prefix).\n" +
                            "Size can be in decimal or hex (with '0x' prefix).\n" +
                            "End address will be calculated automatically: End = Start + Size - 1");
            GridData hintGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
            hintGD.horizontalSpan = 2;
            hintLabel.setLayoutData(hintGD);
            
            return container;
        }
        
        /**
         * Mirrors okPressed's parsing but only updates the preview label: blank fields show "-", a
         * size of zero or less shows a red message, unparseable text shows "Invalid input", and a
         * valid pair shows the inclusive end in black. Example: start A0013050 with size 80 (or
         * 0x50) gives 0xA0013050 + 0x50 - 1 = 0xA001309F.
         */
        private void updateCalculatedEnd() {
            try {
                // An optional 0x or 0X prefix is stripped from the start, so A0013050 and
                // 0xA0013050 parse the same way.
                String startHex = startText.getText().trim().replaceFirst("^0[xX]", "");
                String sizeStr = sizeText.getText().trim();
                
                if (startHex.isEmpty() || sizeStr.isEmpty()) {
                    calculatedEndLabel.setText("-");
                    return;
                }
                
                BigInteger start = new BigInteger(startHex, 16);
                BigInteger size;
                
                // Parse size (can be decimal or hex with 0x prefix)
                if (sizeStr.toLowerCase().startsWith("0x")) {
                    size = new BigInteger(sizeStr.substring(2), 16);
                } else {
                    size = new BigInteger(sizeStr, 10);
                }
                
                // Zero or negative sizes are rejected because End = Start + Size - 1 would then
                // fall before Start.
                if (size.compareTo(BigInteger.ZERO) <= 0) {
                    calculatedEndLabel.setText("Size must be > 0");
                    calculatedEndLabel.setForeground(container.getDisplay().getSystemColor(SWT.COLOR_RED));
                    return;
                }
                
                // Subtracting one makes the end inclusive: it is the last excluded byte, not the
                // first byte after the range.
                BigInteger end = start.add(size).subtract(BigInteger.ONE);
                calculatedEndLabel.setText("0x" + end.toString(16).toUpperCase());
                calculatedEndLabel.setForeground(container.getDisplay().getSystemColor(SWT.COLOR_BLACK));
                
            } catch (NumberFormatException ex) {
                calculatedEndLabel.setText("Invalid input");
                calculatedEndLabel.setForeground(container.getDisplay().getSystemColor(SWT.COLOR_RED));
            }
        }
        
        /**
         * Repeats the parse and checks and calls super.okPressed only when they succeed, so
         * invalid input keeps the dialog open with a message and leaves result unset.
         */
        @Override
        protected void okPressed() {
            try {
                // Parse start address (hex)
                String startHex = startText.getText().trim().replaceFirst("^0[xX]", "");
                String sizeStr = sizeText.getText().trim();
                
                if (startHex.isEmpty() || sizeStr.isEmpty()) {
                    // Handled by the IllegalArgumentException catch below, which shows this text
                    // as the warning.
                    throw new IllegalArgumentException("Please enter both start address and size");
                }
                
                BigInteger start = new BigInteger(startHex, 16);
                BigInteger size;
                
                // Parse size (decimal or hex)
                if (sizeStr.toLowerCase().startsWith("0x")) {
                    size = new BigInteger(sizeStr.substring(2), 16);
                } else {
                    size = new BigInteger(sizeStr, 10);
                }
                
                if (size.compareTo(BigInteger.ZERO) <= 0) {
                    throw new IllegalArgumentException("Size must be greater than 0");
                }
                
                // Calculate end address
                BigInteger end = start.add(size).subtract(BigInteger.ONE);
                
                result = new AddressRange(start, end);
                super.okPressed();
                
            } catch (NumberFormatException e) {
                // NumberFormatException extends IllegalArgumentException, so it is caught first to
                // give the format-specific error instead of the generic warning.
                MessageDialog.openError(getShell(), "Invalid Input", 
                    "Invalid format. Start address should be hex, size can be decimal or hex (with '0x' prefix).");
            } catch (IllegalArgumentException e) {
                MessageDialog.openWarning(getShell(), "Validation Error", e.getMessage());
            }
        }
        
        /**
         * Null when the dialog was cancelled or never accepted input.
         */
        public AddressRange getRange() {
            return result;
        }
    }

    /**
     * Same input and validation as AddRangeDialog, but the fields open pre-filled from an existing
     * range and the result is a new AddressRange that the caller swaps into the list.
     */
    private static class EditRangeDialog extends Dialog {
        private Text startText;
        private Text sizeText;
        private Label calculatedEndLabel;
        private Composite container;
        private AddressRange result;
        /**
         * The range being edited; it is only read to fill the fields and never modified.
         */
        private AddressRange originalRange;
        
        public EditRangeDialog(Shell parentShell, AddressRange existingRange) {
            super(parentShell);
            this.originalRange = existingRange;
        }
        
        @Override
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText("Edit Exclusion Range");
        }
        
        @Override
        protected Control createDialogArea(Composite parent) {
            container = (Composite) super.createDialogArea(parent);
            GridLayout layout = new GridLayout(2, false);
            container.setLayout(layout);
            
            // Start address - HEX format
            Label startLabel = new Label(container, SWT.NONE);
            startLabel.setText("Start Address (hex):");
            startText = new Text(container, SWT.BORDER);
            startText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            startText.setMessage("e.g., A0013050");
            
            // Pre-fill with existing start address
            if (originalRange != null) {
                // Filled as uppercase hex without 0x, the same form the start field asks for.
                startText.setText(originalRange.start.toString(16).toUpperCase());
            }
            
            // Listeners are attached only after the pre-fill, because setText fires a modify event
            // and updateCalculatedEnd would then find sizeText and calculatedEndLabel still null.
            startText.addModifyListener(e -> updateCalculatedEnd());
            
            // Size field - decimal or hex
            Label sizeLabel = new Label(container, SWT.NONE);
            sizeLabel.setText("Size (bytes):");
            sizeText = new Text(container, SWT.BORDER);
            sizeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            sizeText.setMessage("e.g., 80 or 0x50");
            
            // Calculate and pre-fill size from original range
            if (originalRange != null) {
                // The range is inclusive, so size = end - start + 1. For 0x1000..0x104F that is
                // 0x50, written as 80 because toString() uses base 10.
                BigInteger size = originalRange.end.subtract(originalRange.start).add(BigInteger.ONE);
                sizeText.setText(size.toString());
            }
            
            sizeText.addModifyListener(e -> updateCalculatedEnd());
            
            // Calculated end address (read-only info)
            Label endLabel = new Label(container, SWT.NONE);
            endLabel.setText("End Address (calculated):");
            calculatedEndLabel = new Label(container, SWT.NONE);
            GridData endGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
            calculatedEndLabel.setLayoutData(endGD);
            calculatedEndLabel.setText("-");
            calculatedEndLabel.setForeground(container.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
            
            // Initialize the calculated end
            updateCalculatedEnd();
            
            // Info label
            Label hintLabel = new Label(container, SWT.WRAP);
            hintLabel.setText("Enter start address in hex (without '0x' prefix).\n" +
                            "Size can be in decimal or hex (with '0x' prefix).\n" +
                            "End address will be calculated automatically: End = Start + Size - 1");
            GridData hintGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
            hintGD.horizontalSpan = 2;
            hintLabel.setLayoutData(hintGD);
            
            return container;
        }
        
        /**
         * Same preview logic as in AddRangeDialog. createDialogArea calls it once directly so a
         * pre-filled range shows its end at once, and each later edit calls it again.
         */
        private void updateCalculatedEnd() {
            try {
                String startHex = startText.getText().trim().replaceFirst("^0[xX]", "");
                String sizeStr = sizeText.getText().trim();
                
                if (startHex.isEmpty() || sizeStr.isEmpty()) {
                    calculatedEndLabel.setText("-");
                    return;
                }
                
                BigInteger start = new BigInteger(startHex, 16);
                BigInteger size;
                
                // Parse size (can be decimal or hex with 0x prefix)
                if (sizeStr.toLowerCase().startsWith("0x")) {
                    size = new BigInteger(sizeStr.substring(2), 16);
                } else {
                    size = new BigInteger(sizeStr, 10);
                }
                
                if (size.compareTo(BigInteger.ZERO) <= 0) {
                    calculatedEndLabel.setText("Size must be > 0");
                    calculatedEndLabel.setForeground(container.getDisplay().getSystemColor(SWT.COLOR_RED));
                    return;
                }
                
                BigInteger end = start.add(size).subtract(BigInteger.ONE);
                calculatedEndLabel.setText("0x" + end.toString(16).toUpperCase());
                calculatedEndLabel.setForeground(container.getDisplay().getSystemColor(SWT.COLOR_BLACK));
                
            } catch (NumberFormatException ex) {
                calculatedEndLabel.setText("Invalid input");
                calculatedEndLabel.setForeground(container.getDisplay().getSystemColor(SWT.COLOR_RED));
            }
        }
        
        /**
         * Like AddRangeDialog.okPressed, it closes only on valid input. Values come from the
         * current text, so untouched fields rebuild a range with the original start and end.
         */
        @Override
        protected void okPressed() {
            try {
                // Parse start address (hex)
                String startHex = startText.getText().trim().replaceFirst("^0[xX]", "");
                String sizeStr = sizeText.getText().trim();
                
                if (startHex.isEmpty() || sizeStr.isEmpty()) {
                    throw new IllegalArgumentException("Please enter both start address and size");
                }
                
                BigInteger start = new BigInteger(startHex, 16);
                BigInteger size;
                
                // Parse size (decimal or hex)
                if (sizeStr.toLowerCase().startsWith("0x")) {
                    size = new BigInteger(sizeStr.substring(2), 16);
                } else {
                    size = new BigInteger(sizeStr, 10);
                }
                
                if (size.compareTo(BigInteger.ZERO) <= 0) {
                    throw new IllegalArgumentException("Size must be greater than 0");
                }
                
                // Calculate end address
                BigInteger end = start.add(size).subtract(BigInteger.ONE);
                
                result = new AddressRange(start, end);
                super.okPressed();
                
            } catch (NumberFormatException e) {
                // Caught before IllegalArgumentException for the same reason as in AddRangeDialog:
                // it is the narrower type.
                MessageDialog.openError(getShell(), "Invalid Input", 
                    "Invalid format. Start address should be hex, size can be decimal or hex (with '0x' prefix).");
            } catch (IllegalArgumentException e) {
                MessageDialog.openWarning(getShell(), "Validation Error", e.getMessage());
            }
        }
        
        /**
         * Null unless okPressed accepted the input.
         */
        public AddressRange getRange() {
            return result;
        }
    }
}
