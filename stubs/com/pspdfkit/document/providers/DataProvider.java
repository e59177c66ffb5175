// Stand-in for PSPDFKit's com.pspdfkit.document.providers.DataProvider (proprietary SDK, not
// served): a source of document bytes; the app only carries it as a type.
package com.pspdfkit.document.providers;

public interface DataProvider {
}
