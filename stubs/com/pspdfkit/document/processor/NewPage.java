// Stand-in for PSPDFKit's com.pspdfkit.document.processor.NewPage (proprietary SDK, not served): a
// page to put into a processed document, either empty or copied from a page of another document.
package com.pspdfkit.document.processor;

import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.utils.Size;

public final class NewPage {

    public static final Size PAGE_SIZE_A4 = new Size(595f, 842f);

    final Size size;
    final PdfDocument source;
    final int sourcePageIndex;

    private NewPage(Size size, PdfDocument source, int sourcePageIndex) {
        this.size = size;
        this.source = source;
        this.sourcePageIndex = sourcePageIndex;
    }

    public static Builder emptyPage(Size size) {
        return new Builder(new NewPage(size, null, -1));
    }

    public static Builder fromPage(PdfDocument document, int pageIndex) {
        return new Builder(new NewPage(null, document, pageIndex));
    }

    public static final class Builder {
        private final NewPage page;

        private Builder(NewPage page) {
            this.page = page;
        }

        public NewPage build() {
            return page;
        }
    }
}
