/*
 * Holds one attestation record: measurement, customer and technician values as free-text strings,
 * a Calendar date, an integer certificate type, a log number fixed at construction and a selection
 * flag. The adapter reads isSelected and setSelected to colour rows, and calls toString for each
 * row's summary, which joins a localised certificate-type label with the formatted time and date.
 * Every value except the log number is set through setters after construction, and no setter
 * checks its input. The date must be set before toString, formattedDate or formattedDateTime is
 * called, since each of them dereferences it.
 */
package com.norsarix.pdf.attestation;

import com.norsarix.components.KaneApp;
import com.norsarix.live.R;
import com.norsarix.util.TextHelper;

import java.util.Calendar;

@SuppressWarnings("WeakerAccess")
// Set/Get methods
public class AttestationData
{
    private String technicianName;
    private String customerName;
    private String analyserType;
    private String customerPhone;
    private String serialNumber;
    private String flueTemp;
    private String efficiencyValue;
    private String ambientTemp;
    /**
     * Null until setDate is called; the three formatting methods throw NullPointerException while
     * it is null.
     */
    private Calendar date;
    /**
     * Read by toString: 0, 1 and 2 select a labelled type, and any other value falls back to the
     * unknown label.
     */
    private int certType;
    private String nox;
    private String oxygen;
    private String co;
    private String signatureTechnician;
    private String draught;
    private String ambientTemperature;
    private String flueTemperature;
    /**
     * Final and set only in the constructor; the adapter adds its display offset to this value.
     */
    private final int logNumber;
    private String fuelType;
    private String notes;
    private String customerAddress;
    private String remarks;
    private String companyName;
    private String coAmbient;
    private String oxygenValue;
    private String co2Value;
    private String flueLoss;
    private String signatureClient;
    private String co2;
    private String fuel;
    private String ambientCo;
    private String pressure;
    /**
     * Starts false and changes only through setSelected, which the adapter calls when a row is
     * clicked.
     */
    private boolean selected;

    /**
     * Package-private, so records are created only by code in this package; every field other than
     * logNumber and selected starts as null or 0.
     */
    AttestationData(int logNumber)
    {
        this.logNumber = logNumber;
        selected = false;
    }

    /**
     * Returns only the time part, formatted the same way as in toString.
     */
    public String formattedDateTime()
    {
        return TextHelper.formatTime(date.getTimeInMillis());
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public String getEfficiencyValue()
    {
        return efficiencyValue;
    }

    public String getSignatureClient()
    {
        return signatureClient;
    }

    public boolean isSelected()
    {
        return selected;
    }

    /**
     * Construct a string that summarised a log
     *
     * @return A summary string for the log.
     */
    @Override
    public String toString()
    {
        // Cert types: 0 = bois, 1 = fioul, 2 = gaz
        String dataType = KaneApp.appContext.getString(R.string.value_attestation_cert_type_unknown) + " ";
        // The checks are separate ifs, but the values are exclusive, so at most one replaces the
        // default; certType 1 gives the fioul label followed by a space, while 3 or -1 keep the
        // unknown label.
        if (certType == 0)
            dataType = KaneApp.appContext.getString(R.string.value_attestation_cert_type_bois) + " ";
        if (certType == 1)
            dataType = KaneApp.appContext.getString(R.string.value_attestation_cert_type_fioul) + " ";
        if (certType == 2)
            dataType = KaneApp.appContext.getString(R.string.value_attestation_cert_type_gaz) + " ";

        // Result shape is label, space, time, space, date with year, using the same second
        // argument as formattedDate so the date part matches it.
        return dataType + TextHelper.formatTime(date.getTimeInMillis()) + " " + TextHelper.formatDateWithYear(date.getTimeInMillis(), 1);
    }

    public String getTechnicianName()
    {
        return technicianName;
    }

    public String getCustomerName()
    {
        return customerName;
    }

    public String getAnalyserType()
    {
        return analyserType;
    }

    public String getCustomerPhone()
    {
        return customerPhone;
    }

    public String getFlueTemp()
    {
        return flueTemp;
    }

    public String getAmbientTemp()
    {
        return ambientTemp;
    }

    public Calendar getDate()
    {
        return date;
    }

    public int getCertType()
    {
        return certType;
    }
    /**
     * Uses the same call as the date part of toString, so both show the same date text.
     */
    public String formattedDate()
    {
        return TextHelper.formatDateWithYear(date.getTimeInMillis(), 1);
    }

    public String getNox()
    {
        return nox;
    }

    public String getOxygen()
    {
        return oxygen;
    }

    public String getCo()
    {
        return co;
    }

    public String getCo2Value()
    {
        return co2Value;
    }

    public int getLogNumber()
    {
        return logNumber;
    }

    public String getSignatureTechnician()
    {
        return signatureTechnician;
    }

    public String getDraught()
    {
        return draught;
    }

    /**
     * Separate from ambientTemp, just as flueTemperature is separate from flueTemp; setting one of
     * a pair leaves the other untouched.
     */
    public String getAmbientTemperature()
    {
        return ambientTemperature;
    }

    public String getFlueTemperature()
    {
        return flueTemperature;
    }

    public String getFuelType()
    {
        return fuelType;
    }

    public String getNotes()
    {
        return notes;
    }

    public String getCustomerAddress()
    {
        return customerAddress;
    }

    public String getRemarks()
    {
        return remarks;
    }

    public String getCompanyName()
    {
        return companyName;
    }

    public String getCoAmbient()
    {
        return coAmbient;
    }

    /**
     * Separate from the oxygen field, as co2Value is from co2 and coAmbient from ambientCo.
     */
    public String getOxygenValue()
    {
        return oxygenValue;
    }

    /**
     * Returns the value stored by setFlueLoss; no getter is named after flueLoss itself.
     */
    public String getEfficiency()
    {
        return flueLoss;
    }

    public void setTechnicianName(String technicianName)
    {
        this.technicianName = technicianName;
    }

    public void setCustomerName(String customerName)
    {
        this.customerName = customerName;
    }

    public void setAnalyserType(String analyserType)
    {
        this.analyserType = analyserType;
    }

    public void setCustomerPhone(String customerPhone)
    {
        this.customerPhone = customerPhone;
    }

    public void setFlueTemp(String flueTemp)
    {
        this.flueTemp = flueTemp;
    }

    public void setAmbientTemp(String ambientTemp)
    {
        this.ambientTemp = ambientTemp;
    }

    public void setDate(Calendar date)
    {
        this.date = date;
    }

    public void setCertType(int certType)
    {
        this.certType = certType;
    }

    public void setNox(String nox)
    {
        this.nox = nox;
    }

    public void setOxygen(String oxygen)
    {
        this.oxygen = oxygen;
    }

    public void setCo(String co)
    {
        this.co = co;
    }

    public void setCo2Value(String co2Value)
    {
        this.co2Value = co2Value;
    }

    public void setSignatureTechnician(String signatureTechnician)
    {
        this.signatureTechnician = signatureTechnician;
    }

    public void setDraught(String draught)
    {
        this.draught = draught;
    }

    public void setAmbientTemperature(String ambientTemperature)
    {
        this.ambientTemperature = ambientTemperature;
    }

    public void setFlueTemperature(String flueTemperature)
    {
        this.flueTemperature = flueTemperature;
    }

    public void setFuelType(String fuelType)
    {
        this.fuelType = fuelType;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    public void setCustomerAddress(String customerAddress)
    {
        this.customerAddress = customerAddress;
    }

    public void setRemarks(String remarks)
    {
        this.remarks = remarks;
    }

    public void setCompanyName(String companyName)
    {
        this.companyName = companyName;
    }

    public void setCoAmbient(String coAmbient)
    {
        this.coAmbient = coAmbient;
    }

    public void setOxygenValue(String oxygenValue)
    {
        this.oxygenValue = oxygenValue;
    }

    /**
     * Feeds getEfficiency, not getEfficiencyValue, which reads the separately set efficiencyValue.
     */
    public void setFlueLoss(String flueLoss)
    {
        this.flueLoss = flueLoss;
    }

    public void setSignatureClient(String signatureClient)
    {
        this.signatureClient = signatureClient;
    }

    public void setEfficiencyValue(String efficiencyValue)
    {
        this.efficiencyValue = efficiencyValue;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public String getCo2()
    {
        return co2;
    }

    public void setCo2(String co2)
    {
        this.co2 = co2;
    }

    public String getFuel()
    {
        return fuel;
    }

    public void setFuel(String fuel)
    {
        this.fuel = fuel;
    }

    public String getAmbientCo()
    {
        return ambientCo;
    }

    public void setAmbientCo(String ambientCo)
    {
        this.ambientCo = ambientCo;
    }

    public String getPressure()
    {
        return pressure;
    }

    public void setPressure(String pressure)
    {
        this.pressure = pressure;
    }

    /**
     * Only updates the flag; the adapter changes the row background itself.
     */
    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

}
