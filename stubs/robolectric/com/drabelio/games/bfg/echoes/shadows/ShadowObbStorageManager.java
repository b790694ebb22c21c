/*
 * Stand-in for Android's OBB mounting (the storage service), whose Robolectric shadow does
 * nothing: a Robolectric shadow of StorageManager, registered in robolectric.properties. An
 * existing file is "mounted" on a folder made beside it; the listener hears of it on the main looper.
 */
package com.drabelio.games.bfg.echoes.shadows;

import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@Implements(StorageManager.class)
public class ShadowObbStorageManager extends ShadowStorageManager {
    private final Map<String, String> mounted = new HashMap<>();

    @Implementation
    protected boolean mountObb(final String rawPath, String key, final OnObbStateChangeListener listener) {
        final int state;
        if (!new File(rawPath).isFile()) {
            state = OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT;
        } else if (mounted.containsKey(rawPath)) {
            state = OnObbStateChangeListener.ERROR_ALREADY_MOUNTED;
        } else {
            File folder = new File(rawPath + ".mounted");
            folder.mkdirs();
            mounted.put(rawPath, folder.getPath());
            state = OnObbStateChangeListener.MOUNTED;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onObbStateChange(rawPath, state));
        return true;
    }

    @Implementation
    protected String getMountedObbPath(String rawPath) {
        return mounted.get(rawPath);
    }
}
