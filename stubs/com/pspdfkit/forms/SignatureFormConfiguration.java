// Stand-in for PSPDFKit's com.pspdfkit.forms.SignatureFormConfiguration (proprietary SDK, not
// served): where a new signature field goes.
package com.pspdfkit.forms;

import android.graphics.RectF;

public class SignatureFormConfiguration {

    final int pageIndex;
    final RectF boundingBox;

    private SignatureFormConfiguration(int pageIndex, RectF boundingBox) {
        this.pageIndex = pageIndex;
        this.boundingBox = new RectF(boundingBox);
    }

    public static class Builder {
        private final int pageIndex;
        private final RectF boundingBox;

        public Builder(int pageIndex, RectF boundingBox) {
            this.pageIndex = pageIndex;
            this.boundingBox = boundingBox;
        }

        public SignatureFormConfiguration build() {
            return new SignatureFormConfiguration(pageIndex, boundingBox);
        }
    }
}
