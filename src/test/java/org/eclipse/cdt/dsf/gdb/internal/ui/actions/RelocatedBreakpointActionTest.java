package org.eclipse.cdt.dsf.gdb.internal.ui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.gdb.example.GdbToolsExample;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.IUpdate;
import org.eclipse.ui.texteditor.SimpleMarkerAnnotation;
import org.junit.jupiter.api.Test;

class RelocatedBreakpointActionTest {

	private static final String RELOCATED = "com.renesas.cdt.dsf.ui.relocatedBreakpointMarkerType";

	/** The ruler states with no relocated-breakpoint marker on the clicked line 1. */
	private static List<Object[]> rulersWithoutRelocatedBreakpoint() {
		Document document = new Document("int a;\nint b;\nint c;\n");
		List<Object[]> cases = new ArrayList<>();
		cases.add(new Object[] { editor(document, null), ruler(1) });
		cases.add(new Object[] { editor(document, model(marker(RELOCATED), 14)), ruler(1) });
		cases.add(new Object[] { editor(document, model(marker("org.eclipse.core.resources.problemmarker"), 7)), ruler(1) });
		return cases;
	}

	private static IMarker marker(String type) {
		// isSubtypeOf is true only for a RELOCATED marker asked about RELOCATED, so the problem
		// marker never counts as a relocated breakpoint.
		return (IMarker) GdbToolsExample.standIn(Map.of("isSubtypeOf", a -> RELOCATED.equals(type) && type.equals(a[0]),
				"getType", a -> type), IMarker.class);
	}

	private static IAnnotationModel model(IMarker marker, int offset) {
		AnnotationModel model = new AnnotationModel();
		model.addAnnotation(new SimpleMarkerAnnotation("org.eclipse.ui.workbench.texteditor.bookmark", marker), new Position(offset, 1));
		return model;
	}

	private static ITextEditor editor(Document document, IAnnotationModel model) {
		Object provider = GdbToolsExample.standIn(Map.of("getAnnotationModel", a -> model, "getDocument", a -> document),
				IDocumentProvider.class);
		return (ITextEditor) GdbToolsExample.standIn(Map.of("getDocumentProvider", a -> provider), ITextEditor.class);
	}

	private static IVerticalRulerInfo ruler(int line) {
		return (IVerticalRulerInfo) GdbToolsExample.standIn(Map.of("getLineOfLastMouseButtonActivity", a -> line),
				IVerticalRulerInfo.class);
	}

	private static void assertDisabledWithLabel(Action action, String label) {
		((IUpdate) action).update();
		assertFalse(action.isEnabled());
		assertEquals(label, action.getText());
		// Run last, so the test fails if running the disabled action throws.
		action.run();
	}

	@Test
	void deleteIsDisabledWithoutRelocatedBreakpointOnTheClickedLine() {
		for (Object[] c : rulersWithoutRelocatedBreakpoint()) {
			RelocatedBreakpointDeleteAction action = new RelocatedBreakpointDeleteAction((ITextEditor) c[0],
					(IVerticalRulerInfo) c[1]);
			assertDisabledWithLabel(action, "Delete Relocated Breakpoint");
		}
	}

	@Test
	void toggleIsDisabledWithItsNeutralLabelWithoutRelocatedBreakpoint() {
		for (Object[] c : rulersWithoutRelocatedBreakpoint()) {
			RelocatedBreakpointDisableAction action = new RelocatedBreakpointDisableAction((ITextEditor) c[0],
					(IVerticalRulerInfo) c[1]);
			assertDisabledWithLabel(action, "Enable/Disable Relocated Breakpoint");
		}
	}
}
