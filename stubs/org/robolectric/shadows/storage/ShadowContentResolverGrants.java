// Stands in for Android's ContentResolver.getPersistedUriPermissions on one point, as a Robolectric shadow that
// src/test/resources/robolectric.properties applies to every test and to the launcher (shadows=...).
// On Android the list comes from the system and is the caller's own copy, so the app releases grants while it walks
// it. Robolectric's ShadowContentResolver hands out its live list, which throws ConcurrentModificationException then.
// Everything else stays Robolectric's.
package org.robolectric.shadows.storage;

import android.content.ContentResolver;
import android.content.UriPermission;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class ShadowContentResolverGrants extends ShadowContentResolver {
  @Implementation
  @Override
  protected List<UriPermission> getPersistedUriPermissions() {
    return new ArrayList<>(super.getPersistedUriPermissions());
  }
}
