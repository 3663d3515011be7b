/*
 * Finds the breakpoint behind a relocated-breakpoint marker drawn on the ruler line the user last
 * clicked, for use by ruler actions. It scans the editor's annotation model for marker annotations
 * of that marker type, maps each annotation's offset to a document line, and matches it against
 * the ruler's last mouse line. The breakpoint itself comes from the MIBreakpointsManager service
 * of the session behind the active debug context. Subclasses call getRelocatedBreakpoint from both
 * run and update, so both see the ruler state at that moment.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.actions;

import java.util.Iterator;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.gdb.internal.ui.GdbUIPlugin;
import org.eclipse.cdt.dsf.mi.service.MIBreakpointsManager;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.IUpdate;
import org.eclipse.ui.texteditor.SimpleMarkerAnnotation;

public abstract class AbstractRelocatedBreakpointAction extends Action implements IUpdate {
	private ITextEditor fTargetPart;
	private IVerticalRulerInfo fRulerInfo;

	public AbstractRelocatedBreakpointAction(ITextEditor editor, IVerticalRulerInfo rulerInfo) {
		fTargetPart = editor;
		fRulerInfo = rulerInfo;
	}

	/**
	 * Returns null when the editor has no annotation model, no matching marker lies on the clicked
	 * line, or no breakpoints service can be reached.
	 */
	protected IBreakpoint getRelocatedBreakpoint() {
		IAnnotationModel annotationModel = fTargetPart.getDocumentProvider().getAnnotationModel(
				fTargetPart.getEditorInput());
		IDocument document = fTargetPart.getDocumentProvider().getDocument(fTargetPart.getEditorInput());
		
		if(annotationModel != null) {
			Iterator<Annotation> iterator = annotationModel.getAnnotationIterator();
			
			while(iterator.hasNext()) {
				Object object = iterator.next();
								
				if(object instanceof SimpleMarkerAnnotation) {
					SimpleMarkerAnnotation markerAnnotation = (SimpleMarkerAnnotation)object;
					IMarker marker = markerAnnotation.getMarker();
					
					try {
						// isSubtypeOf also matches marker types declared as subtypes of this one.
						if(marker.isSubtypeOf("com.renesas.cdt.dsf.ui.relocatedBreakpointMarkerType")) { //$NON-NLS-1$
							Position position = annotationModel.getPosition(markerAnnotation);
							// The annotation offset is turned into a line number so it can be
							// compared with the ruler's last clicked line.
							int line = document.getLineOfOffset(position.getOffset());
							
							if(line == fRulerInfo.getLineOfLastMouseButtonActivity()) {
								MIBreakpointsManager bpmService = getBreakpointsManagerService();
		
								// Without a service this marker cannot be resolved, so the scan
								// goes on to the remaining annotations.
								if(bpmService == null) {
									continue;
								}
								
								// The first matching marker on the clicked line decides the
								// result.
								return bpmService.getRelocatedBreakpoint(marker);
							}
						}
					} catch (CoreException e) {
					} catch (BadLocationException e) {
					}
				}
			}
			
			return null;
		} else {
			return null;
		}
	}

	
	/**
	 * Only a view-model context that wraps a data-model context yields a session; any other
	 * selection gives null.
	 */
	private IDMContext getActiveDebugContext() {
		IAdaptable debugContext= DebugUITools.getDebugContext();
		if(debugContext instanceof IDMVMContext) {
			return ((IDMVMContext)debugContext).getDMContext();
		}
		
		return null;
	}

	private MIBreakpointsManager getBreakpointsManagerService() {
		IDMContext ctx = getActiveDebugContext();
		if(ctx != null) {
			// The tracker is created for one lookup and disposed right after, so only the service
			// reference outlives it.
			DsfServicesTracker tracker = new DsfServicesTracker(GdbUIPlugin.getBundleContext(), ctx.getSessionId());
			MIBreakpointsManager bpmService = tracker.getService(MIBreakpointsManager.class);
			tracker.dispose();
			
			return bpmService;
		} else {
			return null;
		}
	}	
}
