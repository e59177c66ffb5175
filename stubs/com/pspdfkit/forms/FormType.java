// Stand-in for PSPDFKit's com.pspdfkit.forms.FormType (proprietary SDK, not served).
package com.pspdfkit.forms;

public enum FormType { TEXT, CHECKBOX, RADIOBUTTON, COMBOBOX, LISTBOX, SIGNATURE, PUSHBUTTON, UNKNOWN }
