/*
 * Fills every form-field name slot of AttestationFormFields with the names used by the basic
 * attestation PDF template. The values are assigned after super(), so they replace whatever the
 * parent constructor set.
 */
package com.norsarix.pdf.attestation;

/**
 * Basic attestation field names. Unlike the NOx variants, customerPhoneField and coField are empty here.
 * The efficiency fields are "Rend éval" and "Rend réf"; the other names match NoxAttestationFields
 * exactly.
 */
public final class BasicAttestationFields extends AttestationFormFields
{
    public BasicAttestationFields()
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
        efficiencyField = "Rend éval";
        efficiencyValueField = "Rend réf";
        fuelTypeField = "";
        flueTemperatureField = "";
        notesField = "";

        customerPhoneField = "";
        customerAddressField = "";
        remarksField = "";
        oxygenField = "O2";
        companyNameField = "";

        coField = "";
        ambientTempField = "Temp ambiante";
        flueTempField = "Temp fumée";

        serialNumberField = "";
        draughtField = "";
        oxygenValueField = "";
        deviceField = "Type analyseur + S/N";

        // The addressLineField slot carries the technician-name field of this template.
        addressLineField = "Nom technicien";

        businessNameField = "Nom société";
        businessAddressField = "Adresse société";
        phoneField = "Téléphone société";

        registrationField = "";
        emailField = "";

        // Checkbox field names, the same in all three attestation field sets.
        belowTenCheckbox = "CheckBox0";
        tenOrAboveCheckbox = "CheckBox1";

        // The two logged-field slots hold the client and technician signature field names, in that
        // order.
        firstLoggedField = "Signature client";
        secondLoggedField = "Signature technicien";
    }
}
