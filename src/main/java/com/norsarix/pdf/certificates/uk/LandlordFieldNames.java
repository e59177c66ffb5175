/*
 * Maps the generic FormFieldNames slots to the landlord template's field names, used both for
 * filling a new certificate and for reopening a stored one.
 */
package com.norsarix.pdf.certificates.uk;

final class LandlordFieldNames extends FormFieldNames
{
    LandlordFieldNames()
    {
        super();
        referenceField = "Textbox1";
        issueDateField = "Textbox78";
        expiryDateField = "Textbox76";
        analyserField = "Textbox75";
        // Same field as analyserField, so both values land in Textbox75.
        logNumberField = "Textbox75";
        userNameField = "Textbox4";
        companyNameField = "Textbox6";
        addressField = "Textbox7";
        telephoneField = "Textbox11";
        emailField = "Textbox8";
        signatureField1 = "Signature1";
        userNameCopyField = "Textbox77";
        signatureField2 = "Signature2";
        exceptionField = "Combo Box 48";
    }
}
