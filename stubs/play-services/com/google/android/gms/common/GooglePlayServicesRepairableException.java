// Stand-in for Google Play services' exception of the same name; only its type is used.
package com.google.android.gms.common;

/**
 * Carries no connection status code, unlike the real class.
 */
public class GooglePlayServicesRepairableException extends Exception
{
}
