/*
 * Stand-in for the Play services class of the same name, which needs the Google Play services app
 * that no machine here has. Only the type that LocationService names is given.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
