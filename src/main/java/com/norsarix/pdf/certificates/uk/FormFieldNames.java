package com.norsarix.pdf.certificates.uk;

/**
 * Names of the form fields of a certificate template. A subclass sets them for its template; a
 * name left unset is null, and the fill step skips that field.
 */
abstract class FormFieldNames
{
    String referenceField;
    String issueDateField;
    String expiryDateField;
    String analyserField;
    String logNumberField;
    String userNameField;
    String companyNameField;
    String addressField;
    String telephoneField;
    String faxField;
    String emailField;
    String signatureField1;
    String userNameCopyField;
    String signatureField2;
    String exceptionField;
}
