package com.norsarix.pdf.attestation;

/**
 * Differs from BasicAttestationFields only in noxField "Nox éval" and efficiencyField "Ren éval".
 * indField stays empty and efficiencyRefField stays "Rend réf".
 */
public final class NoxEvalAttestationFields extends AttestationFormFields
{
    public NoxEvalAttestationFields()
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
        efficiencyField = "Ren éval";
        efficiencyRefField = "Rend réf";
        spareFieldM = "";
        spareFieldN = "";
        spareFieldO = "";

        noxField = "Nox éval";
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
