// Stand-in for PSPDFKit's com.pspdfkit.annotations.AnnotationProvider (proprietary SDK, not
// served): the annotations of one document, read from and written to its pdfbox-android pages.
// Each PDF annotation is given one wrapper object, so the same annotation compares equal.
package com.pspdfkit.annotations;

import com.pspdfkit.document.PdfDocument;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Completable;
import io.reactivex.Observable;

/**
 * This provider calls only onAnnotationCreated and onAnnotationZOrderChanged, never
 * onAnnotationUpdated or onAnnotationRemoved, and it has no way to remove an annotation.
 * PSPDFKit's provider does offer removal.
 */
public class AnnotationProvider {

    public interface OnAnnotationUpdatedListener {
        void onAnnotationCreated(Annotation annotation);

        void onAnnotationUpdated(Annotation annotation);

        void onAnnotationRemoved(Annotation annotation);

        void onAnnotationZOrderChanged(int pageIndex, List<Annotation> oldOrder, List<Annotation> newOrder);
    }

    private final PdfDocument document;
    private final Map<COSDictionary, Annotation> wrappers = new IdentityHashMap<>();
    private final List<OnAnnotationUpdatedListener> listeners = new CopyOnWriteArrayList<>();

    public AnnotationProvider(PdfDocument document) {
        this.document = document;
    }

    public void addOnAnnotationUpdatedListener(OnAnnotationUpdatedListener listener) {
        listeners.add(listener);
    }

    public void removeOnAnnotationUpdatedListener(OnAnnotationUpdatedListener listener) {
        listeners.remove(listener);
    }

    public Observable<List<Annotation>> getAnnotationsAsync(int pageIndex) {
        return Observable.fromCallable(() -> getAnnotations(pageIndex));
    }

    public List<Annotation> getAllAnnotationsOfType(EnumSet<AnnotationType> types) {
        List<Annotation> out = new ArrayList<>();
        for (int i = 0; i < document.getPageCount(); i++) {
            for (Annotation a : getAnnotations(i)) {
                if (types.contains(AnnotationType.of(a.pdAnnotation.getSubtype()))) {
                    out.add(a);
                }
            }
        }
        return out;
    }

    public void addAnnotationToPage(Annotation annotation) {
        synchronized (document) {
            try {
                PDDocument doc = document.getPDDocument();
                annotation.attach(document, doc);
                doc.getPage(annotation.pageIndex).getAnnotations().add(annotation.pdAnnotation);
                wrappers.put(annotation.pdAnnotation.getCOSObject(), annotation);
            } catch (IOException e) {
                throw new IllegalStateException("Could not add annotation", e);
            }
            document.markModified();
        }
        for (OnAnnotationUpdatedListener l : listeners) {
            l.onAnnotationCreated(annotation);
        }
    }

    /** Moves the annotation to the given place in its page's drawing order (0 = drawn first). */
    public Completable moveAnnotationAsync(Annotation annotation, int zIndex) {
        return Completable.fromAction(() -> {
            List<Annotation> before;
            List<Annotation> after;
            synchronized (document) {
                before = getAnnotations(annotation.pageIndex);
                PDPage page = document.getPDDocument().getPage(annotation.pageIndex);
                List<PDAnnotation> list = page.getAnnotations();
                int at = -1;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getCOSObject() == annotation.pdAnnotation.getCOSObject()) {
                        at = i;
                    }
                }
                if (at < 0) {
                    return;
                }
                PDAnnotation moved = list.remove(at);
                list.add(Math.max(0, Math.min(zIndex, list.size())), moved);
                page.setAnnotations(list);
                document.markModified();
                after = getAnnotations(annotation.pageIndex);
            }
            for (OnAnnotationUpdatedListener l : listeners) {
                l.onAnnotationZOrderChanged(annotation.pageIndex, before, after);
            }
        });
    }

    /** The wrapper of a form widget; used by the form provider of the same document. */
    public WidgetAnnotation widget(PDAnnotationWidget widget, PDField field, int pageIndex) {
        // This method, pageOf and pdAnnotation work on pdfbox-android types, so PSPDFKit's
        // provider has none of them.
        synchronized (document) {
            Annotation a = wrappers.get(widget.getCOSObject());
            if (!(a instanceof WidgetAnnotation)) {
                a = new WidgetAnnotation(widget, field, pageIndex, document);
                wrappers.put(widget.getCOSObject(), a);
            }
            return (WidgetAnnotation) a;
        }
    }

    /** The page an annotation is on, or -1 when it is not on any page. */
    public static int pageOf(Annotation annotation) {
        return annotation.pdAnnotation == null ? -1 : annotation.pageIndex;
    }

    /** The PDF annotation behind a wrapper, null when it was never added to a page. */
    public static PDAnnotation pdAnnotation(Annotation annotation) {
        return annotation.pdAnnotation;
    }

    private List<Annotation> getAnnotations(int pageIndex) {
        synchronized (document) {
            List<Annotation> out = new ArrayList<>();
            try {
                for (PDAnnotation pd : document.getPDDocument().getPage(pageIndex).getAnnotations()) {
                    Annotation a = wrappers.get(pd.getCOSObject());
                    if (a == null) {
                        a = wrap(pd, pageIndex);
                        wrappers.put(pd.getCOSObject(), a);
                    }
                    out.add(a);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Could not read annotations", e);
            }
            return out;
        }
    }

    private Annotation wrap(PDAnnotation pd, int pageIndex) {
        switch (AnnotationType.of(pd.getSubtype())) {
            case STAMP:
                return new StampAnnotation(pd, pageIndex, document);
            case FREETEXT:
                return new FreeTextAnnotation(pd, pageIndex, document);
            case SQUARE:
                return new SquareAnnotation(pd, pageIndex, document);
            default:
                return new Annotation(pd, pageIndex, document);
        }
    }
}
