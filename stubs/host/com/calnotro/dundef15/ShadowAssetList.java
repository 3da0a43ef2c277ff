// The host's part for asset folders: Android lists an asset folder's direct children, files and
// folders alike, where Robolectric's resources apk listing names each nested file by its
// subpath. Registered for every test in robolectric.properties.
package com.calnotro.dundef15;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

@Implements(value = AssetManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowAssetList extends ShadowArscAssetManager14 {

    @Implementation(minSdk = 34)
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] names = ShadowArscAssetManager10.nativeList(ptr, path);
        if (names == null) {
            return null;
        }
        Set<String> children = new LinkedHashSet<>();
        for (String name : names) {
            children.add(name.contains("/") ? name.substring(0, name.indexOf('/')) : name);
        }
        return children.toArray(new String[0]);
    }
}
