/*
 * Stand-in for the platform's compat-change service (part of the host, not rebuilt): Robolectric
 * treats MediaProjection's "register a callback before capture" change as enabled for every app,
 * while Android applies it only from targetSdk 34. This app targets 28, so the change is off as
 * on a phone; every other change is answered as before.
 */
package standin;

import android.app.compat.CompatChanges;
import android.compat.Compatibility;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CompatChanges.class, isInAndroidSdk = false)
public class CompatChangesStandIn {
    private static final long MEDIA_PROJECTION_CALLBACK_REQUIRED = 269849258L;

    @Implementation
    protected static boolean isChangeEnabled(long changeId) {
        return changeId != MEDIA_PROJECTION_CALLBACK_REQUIRED && Compatibility.isChangeEnabled(changeId);
    }
}
