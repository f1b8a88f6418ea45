// Stand-in for Google Play Services' Api (the API a GoogleApiClient is built for), which no
// registry here serves.
package com.google.android.gms.common.api;

public final class Api {
}
