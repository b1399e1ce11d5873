/*
 * Registers the four native player libraries as assets with AssetLoader, keeping the file path
 * each registration returns, then loads those paths with System.load once AssetLoader reports the
 * assets as loaded. register must run before load; otherwise load finds no paths yet still returns
 * true.
 */
package com.jalnetra.wearvideos;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.features.AssetLoader;

import java.util.ArrayList;
import java.util.List;

public class NativeMediaPlayerLibraries {

    /**
     * Shared by every caller; each register call appends another set of four paths.
     */
    private static List<String> libFilePaths = new ArrayList<String>();

    private static final String[] LIBRARY_NAMES = {
            "ijkffmpeg",
            "ijkutil",
            "ijksdl",
            "ijkplayer"
    };

    private static final String LIBRARY_VERSION = "1.0";

    public static void register(Context context) {
        for (String libraryName: LIBRARY_NAMES) {
            libFilePaths.add(AssetLoader.registerLibraryAsset(context, libraryName, LIBRARY_VERSION));
        }
    }

    public static boolean load(Context context) {
        boolean result = false;

        // Nothing is loaded while the assets are not ready, and false tells the caller to give up.
        if (AssetLoader.isLoaded(context)) {
            for (String libFilePath: libFilePaths) {
                System.load(libFilePath);
            }

            result = true;
        }

        return result;
    }

}
