package com.norsarix.pdf.attestation;

/**
 * Differs from BasicAttestationFields only in noxField "Nox", indField "Ind", and the efficiency
 * names "Rend Ev" and "Rend Réf", including capitalisation. All other field names are identical.
 */
public final class NoxAttestationFields extends AttestationFormFields
{
    public NoxAttestationFields()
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
        efficiencyField = "Rend Ev";
        efficiencyRefField = "Rend Réf";
        spareFieldM = "";
        spareFieldN = "";
        spareFieldO = "";

        noxField = "Nox";
        spareFieldQ = "";
        spareFieldR = "";
        oxygenField = "O2";
        spareFieldT = "";

        indField = "Ind";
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
