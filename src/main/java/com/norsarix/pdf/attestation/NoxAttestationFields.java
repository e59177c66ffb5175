/*
 * Supplies the form-field names for the NOx attestation PDF template by overwriting, after
 * super(), every name slot inherited from AttestationFormFields.
 */
package com.norsarix.pdf.attestation;

/**
 * Differs from BasicAttestationFields only in customerPhoneField "Nox", coField "Ind", and the efficiency
 * names "Rend Ev" and "Rend Réf", including capitalisation. All other field names are identical.
 */
public final class NoxAttestationFields extends AttestationFormFields
{
    public NoxAttestationFields()
    {
        super();

        dateTimeField = "";
        referenceField = "Date entretien";
        analyserTypeField = "";
        co2ValueField = "";

        co2Field = "CO2";
        fuelField = "";
        ambientCoField = "CO amb";
        signatureTechnicianField = "";

        pressureField = "";
        ambientTemperatureField = "";
        efficiencyField = "Rend Ev";
        efficiencyValueField = "Rend Réf";
        fuelTypeField = "";
        flueTemperatureField = "";
        notesField = "";

        // The customerPhoneField slot carries the NOx value field here, not a phone number field.
        customerPhoneField = "Nox";
        customerAddressField = "";
        remarksField = "";
        oxygenField = "O2";
        companyNameField = "";

        // The coField slot holds the "Ind" field name in this template.
        coField = "Ind";
        ambientTempField = "Temp ambiante";
        flueTempField = "Temp fumée";

        serialNumberField = "";
        draughtField = "";
        oxygenValueField = "";
        // The deviceField name refers to one field labelled for both analyser type and serial
        // number.
        deviceField = "Type analyseur + S/N";

        addressLineField = "Nom technicien";

        businessNameField = "Nom société";
        businessAddressField = "Adresse société";
        phoneField = "Téléphone société";

        registrationField = "";
        emailField = "";

        belowTenCheckbox = "CheckBox0";
        tenOrAboveCheckbox = "CheckBox1";

        // Signature names are the same in all three attestation field sets.
        firstLoggedField = "Signature client";
        secondLoggedField = "Signature technicien";
    }

}
