package com.norsarix.pdf.attestation;

/**
 * Names of the form fields of one attestation template, one per value AttestationManager writes.
 * Each subclass sets them for its template; an empty name means the template has no such field,
 * and the fill step skips it.
 */
public abstract class AttestationFormFields
{
    public String dateTimeField;
    public String referenceField;
    public String ambientCoField;
    public String efficiencyField;
    public String co2Field;
    public String analyserTypeField;
    public String customerPhoneField;
    public String flueTempField;
    public String ambientTempField;
    public String oxygenField;
    public String coField;
    public String co2ValueField;
    public String fuelField;
    public String signatureTechnicianField;
    public String pressureField;
    public String ambientTemperatureField;
    public String fuelTypeField;
    public String flueTemperatureField;
    public String notesField;
    public String customerAddressField;
    public String remarksField;
    public String companyNameField;
    public String serialNumberField;
    public String draughtField;
    public String efficiencyValueField;
    public String oxygenValueField;
    public String deviceField;
    public String businessNameField;
    public String businessAddressField;
    public String addressLineField;
    public String phoneField;
    public String registrationField;
    public String emailField;
    public String belowTenCheckbox;
    public String tenOrAboveCheckbox;
    public String firstLoggedField;
    public String secondLoggedField;
}
