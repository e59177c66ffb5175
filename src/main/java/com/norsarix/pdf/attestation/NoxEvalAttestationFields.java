/*
 * Supplies the form-field names for the NOx evaluation attestation template, assigning every slot
 * of AttestationFormFields after super() so the parent's values are replaced.
 */
package com.norsarix.pdf.attestation;

/**
 * Differs from BasicAttestationFields only in customerPhoneField "Nox éval" and efficiencyField "Ren éval".
 * coField stays empty and efficiencyValueField stays "Rend réf".
 */
public final class NoxEvalAttestationFields extends AttestationFormFields
{
    public NoxEvalAttestationFields()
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
        // Written "Ren éval", without the d, unlike the basic set's "Rend éval".
        efficiencyField = "Ren éval";
        efficiencyValueField = "Rend réf";
        fuelTypeField = "";
        flueTemperatureField = "";
        notesField = "";

        // The customerPhoneField slot carries the NOx evaluation field name in this template.
        customerPhoneField = "Nox éval";
        customerAddressField = "";
        remarksField = "";
        oxygenField = "O2";
        companyNameField = "";

        // Empty here, as in the basic set, while the NOx set uses "Ind".
        coField = "";
        ambientTempField = "Temp ambiante";
        flueTempField = "Temp fumée";

        serialNumberField = "";
        draughtField = "";
        oxygenValueField = "";
        deviceField = "Type analyseur + S/N";

        // The addressLineField slot names the technician-name field, as in the other two sets.
        addressLineField = "Nom technicien";

        businessNameField = "Nom société";
        businessAddressField = "Adresse société";
        phoneField = "Téléphone société";

        registrationField = "";
        emailField = "";

        belowTenCheckbox = "CheckBox0";
        tenOrAboveCheckbox = "CheckBox1";

        firstLoggedField = "Signature client";
        secondLoggedField = "Signature technicien";
    }

}
