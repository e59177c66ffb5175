/*
 * Keeps one in-memory copy of the user's contact details, filled from the default shared
 * preferences by load and written back by save under the same six keys. isBlank loads lazily on
 * its first call, so callers can query it before any explicit load.
 */
package com.norsarix.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norsarix.util.TextHelper;

/**
 * An enum with a single constant gives one process-wide instance, whose public fields callers read
 * and write directly.
 */
public enum UserDetails {
    INSTANCE;

    public String userName = "";
    public String companyName = "";
    public String address = "";
    public String telephone = "";
    public String fax = "";
    public String email = "";
    /** Shown on attestations; no screen sets it yet. */
    public String registrationNumber = "";

    /**
     * Set only by a load that reached the preferences; a load with a null context leaves it false,
     * so the next isBlank tries again.
     */
    private boolean loaded = false;

    /**
     * Flattens a multi-line address for one-line display, e.g. "1 High St\nTown" becomes "1 High
     * St, Town".
     */
    public String getAddressLine() {
        return address.replace("\n", ", ");
    }

    public boolean isBlank(Context context) {
        if (!loaded) {
            load(context);
        }
        // registrationNumber is not part of this check; the result is true only when all six
        // stored fields are blank.
        return TextHelper.isBlank(userName) && TextHelper.isBlank(companyName) && TextHelper.isBlank(address)
                && TextHelper.isBlank(telephone) && TextHelper.isBlank(fax) && TextHelper.isBlank(email);
    }



    public void load(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        userName = preferences.getString("UserName", "");
        companyName = preferences.getString("CompanyName", "");
        address = preferences.getString("Address", "");
        telephone = preferences.getString("Telephone", "");
        fax = preferences.getString("Fax", "");
        email = preferences.getString("Email", "");

        loaded = true;
    }

    public void save(
            Context context,
            String userName,
            String companyName,
            String streetAddress,
            String telephone,
            String fax,
            String email) {

        // Null arguments become empty strings in memory, so getAddressLine and isBlank always see
        // non-null fields.
        this.userName = userName == null ? "" : userName;
        this.companyName = companyName == null ? "" : companyName;
        this.address = streetAddress == null ? "" : streetAddress;
        this.telephone = telephone == null ? "" : telephone;
        this.fax = fax == null ? "" : fax;
        this.email = email == null ? "" : email;

        Log.d("UserDetails",
                "Saving: " + userName +
                        " "+companyName+
                        " "+streetAddress +
                        " "+telephone +
                        " "+fax +
                        " "+email +
                        " " );


        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // this returns without waiting for the write.
        preferences.edit().putString("UserName", userName)
                .putString("CompanyName", companyName)
                .putString("Address", streetAddress)
                .putString("Telephone", telephone)
                .putString("Fax", fax)
                .putString("Email", email)
                .apply();
    }
}
