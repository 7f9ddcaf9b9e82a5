/*
 * Stand-in for the host, used by every Robolectric run of the app (robolectric.properties): Android's
 * getIdentifier reads "@drawable/name" (androidfw skips the '@'), Robolectric's port does not.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class ShadowResourcesAtNames extends ShadowResources {
    @RealObject Resources real;

    @Implementation
    protected int getIdentifier(String name, String type, String pkg) {
        return reflector(Original.class, real).getIdentifier(name.replaceFirst("^@", ""), type, pkg);
    }

    @ForType(Resources.class)
    interface Original {
        @Direct int getIdentifier(String name, String type, String pkg);
    }
}
