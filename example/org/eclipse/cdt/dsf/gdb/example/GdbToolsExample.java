/*
 * The host's part, and no more: plays what the workbench and a GDB launch would give the plug-in.
 * It starts the host plug-ins, a debug session with a stand-in target memory and memory blocks,
 * and one window with a Registers part (a register tree with the real find field in its toolbar),
 * a Memory part (a stand-in Memory view with one rendering per block and buttons that run the
 * real Memory view actions) and the real Debugger Console over a real GDB. The workbench objects
 * are plain stand-ins built from the platform interfaces. "Change Target Memory" changes the
 * target's bytes behind the views' back, as a running program would.
 */
package org.eclipse.cdt.dsf.gdb.example;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.cdt.dsf.debug.model.DsfMemoryBlock;
import org.eclipse.cdt.dsf.debug.model.DsfMemoryBlockRetrieval;
import org.eclipse.cdt.dsf.debug.service.IMemory.IMemoryDMContext;
import org.eclipse.cdt.dsf.gdb.internal.ui.console.GdbBasicCliConsole;
import org.eclipse.cdt.dsf.gdb.internal.ui.registers.RegisterSearchControlContribution;
import org.eclipse.cdt.dsf.gdb.ui.AddressExclusionAction;
import org.eclipse.cdt.dsf.gdb.ui.MemoryForceRefreshAction;
import org.eclipse.cdt.dsf.gdb.ui.RefreshFromSelectedRenderingAction;
import org.eclipse.cdt.dsf.mi.service.MIBreakpointsManager;
import org.eclipse.cdt.dsf.mi.service.MIMemory;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.debug.ui.memory.AbstractMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingContainer;
import org.eclipse.debug.ui.memory.IMemoryRenderingSite;
import org.eclipse.debug.ui.memory.IMemoryRenderingSynchronizationService;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.console.ConsolePlugin;

public class GdbToolsExample {

	private static final String[][] REGISTERS = {
			{ "General Registers", "rax = 0x1c - accumulator", "rbx = 0x0 - base", "rcx = 0x7ffe - counter", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					"rdx = 0x4 - data", "rsi = 0x1 - source index", "rdi = 0x2 - destination index", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					"rsp = 0x7fffffffe3a0 - stack pointer", "rip = 0x401136 - instruction pointer" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "32-bit Registers", "eax = 0x1c - accumulator", "ebx = 0x0 - base", "ecx = 0x7ffe - counter", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					"edx = 0x4 - data", "eflags = 0x246 - flags" } }; //$NON-NLS-1$ //$NON-NLS-2$

	public static void main(String[] args) throws Exception {
		Display display = new Display();
		byte[] target = new byte[0x4000];
		for (int i = 0; i < target.length; i++) {
			target[i] = (byte) i;
		}
		DsfSession session = startSession(target);
		DsfMemoryBlock[] blocks = addMemoryBlocks(session, 0x1000, 0x2000);

		Shell shell = new Shell(display);
		shell.setText("GDB debugging tools"); //$NON-NLS-1$
		shell.setLayout(new FillLayout());
		SashForm top = new SashForm(shell, SWT.HORIZONTAL);
		new RegistersPart(top);
		MemoryPart memory = new MemoryPart(top, blocks);
		Button change = new Button(memory.buttons, SWT.PUSH);
		change.setText("Change Target Memory"); //$NON-NLS-1$
		change.addListener(SWT.Selection, e -> {
			for (int i = 0; i < target.length; i++) {
				target[i]++;
			}
		});

		// Outside a workbench the console's document never shows output, so the Debugger Console is
		// used through standard input and output: typed lines go to its input, and what it reads of
		// GDB's output is printed.
		Process gdb = new ProcessBuilder("gdb", "-q", "-nx").redirectErrorStream(true).start(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		GdbBasicCliConsole console = new GdbBasicCliConsole(session, copyingOutput(gdb, System.out));
		Thread typing = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;) {
					console.getInputStream().appendData(line + "\n"); //$NON-NLS-1$
				}
			} catch (IOException e) {
				// No more input.
			}
		});
		typing.setDaemon(true);
		typing.start();

		top.setWeights(1, 2);
		shell.setSize(1250, 450);
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		gdb.destroy();
		display.dispose();
		System.exit(0);
	}

	/** The host's plug-ins, once: the debug core and the console. */
	public static void startHostPlugins() {
		if (DebugPlugin.getDefault() == null) {
			new DebugPlugin();
			new ConsolePlugin();
			// The console manager's first content warning asks for the workbench's display and
			// fails without one; later ones are skipped, so it is spent here.
			try {
				ConsolePlugin.getDefault().getConsoleManager().warnOfContentChange(null);
			} catch (IllegalStateException e) {
				// No workbench.
			}
		}
	}

	/** GDB's process as the console sees it; what the console reads of GDB's output is copied. */
	public static Process copyingOutput(Process gdb, OutputStream copy) {
		InputStream output = new FilterInputStream(gdb.getInputStream()) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				if (n > 0) {
					copy.write(b, off, n);
					copy.flush();
				}
				return n;
			}
		};
		return new Process() {
			@Override
			public OutputStream getOutputStream() {
				return gdb.getOutputStream();
			}

			@Override
			public InputStream getInputStream() {
				return output;
			}

			@Override
			public InputStream getErrorStream() {
				return gdb.getErrorStream();
			}

			@Override
			public int waitFor() throws InterruptedException {
				return gdb.waitFor();
			}

			@Override
			public int exitValue() {
				return gdb.exitValue();
			}

			@Override
			public void destroy() {
				gdb.destroy();
			}
		};
	}

	/** A debug session whose memory service reads the given target memory, with the host started. */
	public static DsfSession startSession(byte[] target) {
		startHostPlugins();
		DsfSession session = DsfSession.startSession();
		session.registerService(new MIMemory(target));
		session.registerService(new MIBreakpointsManager());
		return session;
	}

	/** 32-byte blocks at the addresses, of one memory context, added to the memory block manager. */
	public static DsfMemoryBlock[] addMemoryBlocks(DsfSession session, long... addresses) {
		IMemoryDMContext context = session::getId;
		DsfMemoryBlockRetrieval retrieval = new DsfMemoryBlockRetrieval(session);
		DsfMemoryBlock[] blocks = new DsfMemoryBlock[addresses.length];
		for (int i = 0; i < blocks.length; i++) {
			blocks[i] = new DsfMemoryBlock(retrieval, context, "0x" + Long.toHexString(addresses[i]), //$NON-NLS-1$
					BigInteger.valueOf(addresses[i]), 32);
		}
		DebugPlugin.getDefault().getMemoryBlockManager().addMemoryBlocks(blocks);
		return blocks;
	}

	/**
	 * An object of the given interfaces that answers each method named in the map, and any other
	 * with null, false or 0.
	 */
	public static Object standIn(Map<String, Function<Object[], Object>> answers, Class<?>... types) {
		return Proxy.newProxyInstance(GdbToolsExample.class.getClassLoader(), types, (proxy, method, args) -> {
			Function<Object[], Object> answer = answers.get(method.getName());
			if (answer != null) {
				return answer.apply(args);
			}
			switch (method.getName()) {
			case "equals": //$NON-NLS-1$
				return proxy == args[0];
			case "hashCode": //$NON-NLS-1$
				return System.identityHashCode(proxy);
			case "toString": //$NON-NLS-1$
				return types[0].getSimpleName();
			default:
				Class<?> type = method.getReturnType();
				if (type == boolean.class) {
					return false;
				}
				return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
			}
		});
	}

	/** The Registers view: collapsed register groups, and the real find field in its toolbar. */
	public static class RegistersPart {
		public final Tree tree;
		public final Text findField;
		public final RegisterSearchControlContribution search = new RegisterSearchControlContribution();

		public RegistersPart(Composite parent) {
			Composite part = new Composite(parent, SWT.NONE);
			part.setLayout(new GridLayout());
			Composite toolbar = new Composite(part, SWT.NONE);
			toolbar.setLayout(new FillLayout());
			tree = new Tree(part, SWT.BORDER | SWT.SINGLE);
			tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			for (String[] group : REGISTERS) {
				TreeItem groupItem = new TreeItem(tree, SWT.NONE);
				groupItem.setText(group[0]);
				for (int i = 1; i < group.length; i++) {
					new TreeItem(groupItem, SWT.NONE).setText(group[i]);
				}
			}
			TreeViewer viewer = new TreeViewer(tree);
			IViewSite site = (IViewSite) standIn(Map.of("getId", a -> "org.eclipse.debug.ui.RegisterView"), //$NON-NLS-1$ //$NON-NLS-2$
					IViewSite.class);
			Object view = standIn(Map.of("getSite", a -> site, "getViewSite", a -> site, "getViewer", a -> viewer), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					IDebugView.class);
			IWorkbenchPage page = (IWorkbenchPage) standIn(Map.of("getActivePart", a -> view, //$NON-NLS-1$
					"getViewReferences", a -> new IViewReference[0]), IWorkbenchPage.class); //$NON-NLS-1$
			search.setWorkbenchWindow((IWorkbenchWindow) standIn(Map.of("getActivePage", a -> page), //$NON-NLS-1$
					IWorkbenchWindow.class));
			findField = (Text) ((Composite) search.delegateCreateControl(toolbar)).getChildren()[0];
		}
	}

	/**
	 * The Memory view: one rendering pane per block, a selection, a synchronization provider (the
	 * rendering last clicked), and buttons that run the real Memory view actions.
	 */
	public static class MemoryPart {
		public final List<BytesRendering> renderings = new ArrayList<>();
		public final IViewPart view;
		public final Composite buttons;
		public ISelection selection = StructuredSelection.EMPTY;
		public IMemoryRendering synchronizedRendering;

		public MemoryPart(Composite parent, IMemoryBlock... blocks) {
			Composite part = new Composite(parent, SWT.NONE);
			part.setLayout(new GridLayout());
			buttons = new Composite(part, SWT.NONE);
			buttons.setLayout(new RowLayout());
			buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			ISelectionProvider selectionProvider = (ISelectionProvider) standIn(
					Map.of("getSelection", a -> selection), ISelectionProvider.class); //$NON-NLS-1$
			IViewSite site = (IViewSite) standIn(Map.of("getShell", a -> parent.getShell(), //$NON-NLS-1$
					"getSelectionProvider", a -> selectionProvider, "getId", a -> "org.eclipse.debug.ui.MemoryView"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					IViewSite.class);
			Object sync = standIn(Map.of("getSynchronizationProvider", a -> synchronizedRendering), //$NON-NLS-1$
					IMemoryRenderingSynchronizationService.class);
			List<IMemoryRenderingContainer> containers = new ArrayList<>();
			view = (IViewPart) standIn(Map.of("getSite", a -> site, "getViewSite", a -> site, //$NON-NLS-1$ //$NON-NLS-2$
					"getSynchronizationService", a -> sync, //$NON-NLS-1$
					"getMemoryRenderingContainers", a -> containers.toArray(new IMemoryRenderingContainer[0])), //$NON-NLS-1$
					IViewPart.class, IMemoryRenderingSite.class);
			for (IMemoryBlock block : blocks) {
				BytesRendering[] held = new BytesRendering[1];
				String label = "Rendering pane " + (containers.size() + 1); //$NON-NLS-1$
				containers.add((IMemoryRenderingContainer) standIn(Map.of("getRenderings", a -> held, //$NON-NLS-1$
						"getActiveRendering", a -> held[0], "getLabel", a -> label), IMemoryRenderingContainer.class)); //$NON-NLS-1$ //$NON-NLS-2$
				held[0] = new BytesRendering(block, part);
				held[0].getControl().addListener(SWT.MouseDown, e -> select(held[0]));
				renderings.add(held[0]);
			}
			addButton("Refresh Current Page", new MemoryForceRefreshAction()); //$NON-NLS-1$
			addButton("Refresh From Selected Rendering", new RefreshFromSelectedRenderingAction()); //$NON-NLS-1$
			addButton("Address Exclusion Settings...", new AddressExclusionAction()); //$NON-NLS-1$
		}

		/** As the Memory view does when a rendering is clicked. */
		public void select(IMemoryRendering rendering) {
			selection = new StructuredSelection(rendering);
			synchronizedRendering = rendering;
		}

		private void addButton(String label, IViewActionDelegate action) {
			Button button = new Button(buttons, SWT.PUSH);
			button.setText(label);
			action.init(view);
			button.addListener(SWT.Selection, e -> action.run((IAction) action));
		}
	}

	/** Shows a block's bytes; reads them again on refresh() and on the block's change event. */
	public static class BytesRendering extends AbstractMemoryRendering implements IDebugEventSetListener {
		private final IMemoryBlock fBlock;
		private Text fText;

		public BytesRendering(IMemoryBlock block, Composite parent) {
			super("example.bytes"); //$NON-NLS-1$
			fBlock = block;
			createControl(parent);
			DebugPlugin.getDefault().addDebugEventListener(this);
		}

		@Override
		public IMemoryBlock getMemoryBlock() {
			return fBlock;
		}

		@Override
		public Control createControl(Composite parent) {
			fText = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER);
			fText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			refresh();
			return fText;
		}

		@Override
		public Control getControl() {
			return fText;
		}

		/** The bytes as shown: hex, or ?? where the memory is unreadable. */
		public void refresh() {
			IMemoryBlockExtension block = (IMemoryBlockExtension) fBlock;
			StringBuilder shown = new StringBuilder();
			try {
				BigInteger base = block.getBigBaseAddress();
				MemoryByte[] bytes = block.getBytesFromAddress(base, block.getLength());
				for (int i = 0; i < bytes.length; i++) {
					if (i % 16 == 0) {
						shown.append(i == 0 ? "" : "\n").append(base.add(BigInteger.valueOf(i)).toString(16)).append(':'); //$NON-NLS-1$ //$NON-NLS-2$
					}
					shown.append(' ').append(bytes[i].isReadable() ? String.format("%02x", bytes[i].getValue()) : "??"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} catch (DebugException e) {
				shown.append(e.getMessage());
			}
			fText.setText(shown.toString());
		}

		@Override
		public void handleDebugEvents(DebugEvent[] events) {
			for (DebugEvent event : events) {
				if (event.getSource() == fBlock && event.getKind() == DebugEvent.CHANGE
						&& event.getDetail() == DebugEvent.CONTENT && !fText.isDisposed()) {
					fText.getDisplay().asyncExec(() -> {
						if (!fText.isDisposed()) {
							refresh();
						}
					});
				}
			}
		}
	}
}
