package com.norsarix.pdf.attestation;

/**
 * Basic attestation field names. Unlike the NOx variants, noxField and indField are empty here.
 * The efficiency fields are "Rend éval" and "Rend réf"; the other names match NoxAttestationFields
 * exactly.
 */
public final class BasicAttestationFields extends AttestationFormFields
{
    public BasicAttestationFields()
    {
        super();

        spareFieldA = "";
        maintenanceDate = "Date entretien";
        spareFieldC = "";
        spareFieldD = "";

        co2Field = "CO2";
        spareFieldF = "";
        coAmbientField = "CO amb";
        spareFieldH = "";

        spareFieldI = "";
        spareFieldJ = "";
        efficiencyField = "Rend éval";
        efficiencyRefField = "Rend réf";
        spareFieldM = "";
        spareFieldN = "";
        spareFieldO = "";

        noxField = "";
        spareFieldQ = "";
        spareFieldR = "";
        oxygenField = "O2";
        spareFieldT = "";

        indField = "";
        ambientTempField = "Temp ambiante";
        flueTempField = "Temp fumée";

        spareFieldX = "";
        spareFieldY = "";
        spareFieldZ = "";
        analyserField = "Type analyseur + S/N";

        technicianField = "Nom technicien";

        companyField = "Nom société";
        companyAddressField = "Adresse société";
        companyPhoneField = "Téléphone société";

        unusedFieldF = "";
        unusedFieldG = "";

        checkBox0Field = "CheckBox0";
        checkBox1Field = "CheckBox1";

        clientSignatureField = "Signature client";
        technicianSignatureField = "Signature technicien";
    }
}
