package com.pspdfkit.signature;

import android.os.Parcelable;

import com.google.auto.value.AutoValue;

/**
 * Defines additional options for signature.
 */
@AutoValue
public abstract class SignatureOptions implements Parcelable {}
