// The host's part for sound files: Android's SoundPool gives 0 for a file that it cannot open,
// and loads a sound from an asset's file descriptor, where Robolectric gives an id for any path
// and 0 for any asset. Asset sounds are kept under the path "asset:<offset>:<length>".
// Registered for every test in robolectric.properties.
package com.calnotro.dundef15;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@Implements(value = SoundPool.class, isInAndroidSdk = false)
public class ShadowSoundPoolFiles extends ShadowSoundPool {

    @Implementation
    @Override
    protected int load(String path, int priority) {
        return new File(path).isFile() ? super.load(path, priority) : 0;
    }

    @Implementation
    protected int load(AssetFileDescriptor asset, int priority) {
        return super.load("asset:" + asset.getStartOffset() + ":" + asset.getLength(), priority);
    }
}
