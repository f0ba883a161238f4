package com.google.android.gms.plus;

/**
 * Stand-in for Google Play services' +1 button, which no registry here serves. The app's fragments
 * only declare a field of this type and never use it.
 */
public class PlusOneButton {
}
