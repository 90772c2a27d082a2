/*
 * Stand-in for the host device's Google Play services, as the app's availability check
 * (GoogleApiAvailabilityLight) sees them. Robolectric's device has no Play Store or Play services
 * package, so the real check answers 9 (SERVICE_INVALID) and the app would never set up casting;
 * this shadow, named in the test resources' robolectric.properties, answers 0 (SUCCESS): the device
 * has Play services, and the Cast framework stand-in (stubs/java) serves the app.
 */
package stubs.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailabilityLight.class)
public class ShadowGoogleApiAvailabilityLight {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
