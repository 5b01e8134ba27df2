// Stand-in for Google Play services' LocationSettingsResponse: the real settings check needs Google Play services.
package com.google.android.gms.location

/** The answer of a settings check that found location turned on. */
class LocationSettingsResponse internal constructor()
