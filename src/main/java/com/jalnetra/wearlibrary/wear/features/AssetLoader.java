package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads files from phone's assets into the application private directory
 * <p>
 * When preparing the APK for wear application, place files that need to be loaded into assets, and register the asset with
 * <code>registerAsset(Context context, String assetName, String version)</code> method.
 * The API would return file name that should used to load the file from.
 * <p>
 * At the application start, call <code>startLoadingInBackground()</code> or <code>startLoadingInForeground()</code>
 * to start loading all registered assets.
 * Only assets that are not yet loaded in their registered version are requested
 * <p>
 * While the loading is in progress, call <code>isLoaded()</code> to define if the loading has finished
 * once all files have been loaded, <code>isLoaded()</code> would return true
 * <b>Note:</b> DO NOT use files while they are being loaded
 */
public class AssetLoader implements Connection.Protocol {

    private static final String LOAD_ASSETS = "/assets_load";
    private static final String TRANSFER_ASSET = "/assets_loaded";

    private static final String TAG = "AssetLoader";

    private static final long RESTART_TIMER_DELAY_MS = 10000;

    private static Map<String, String> registeredAssets = new HashMap<>();

    private Context context;
    private Handler handler;
    private long assetsLoaded;
    private int assetsProgress;
    private Set<String> assetsBeingLoaded = new HashSet<>();
    private Map<String, Long> requestedAssetSizes = new HashMap<>();
    private ScheduledThreadPoolExecutor restartTimerPool = new ScheduledThreadPoolExecutor(1);
    private ScheduledFuture<?> restartTimerFuture;
    private Callback callback;

    private Runnable restartTimerTask = new Runnable() {
        @Override
        public void run() {
            synchronized (AssetLoader.this) {
                int remainingAssetsCount = 0;
                for (Map.Entry<String, String> entry : registeredAssets.entrySet()) {
                    String assetName = entry.getKey();
                    String assetVersion = entry.getValue();

                    if (!isLoaded(context, assetName, assetVersion)) {
                        remainingAssetsCount++;
                    }
                }

                if (remainingAssetsCount == 0) {
                    Log.d(TAG, "Cancelling restart timer");
                    restartTimerPool.shutdown();
                    return;
                }
                if (remainingAssetsCount == assetsBeingLoaded.size()) {
                    Log.d(TAG, "Restart timer: all asset loads in progress");
                    return;
                }
            }
            startLoadingInBackground(context);
        }
    };

    private static final long DEFAULT_SIZE = 100000000;

    /**
     * Registers an asset that needs to be loaded
     *
     * @param context      The caller context
     * @param assetName    The asset name, should be relative to /assets
     * @param assetVersion The asset version, loader will not re-load assets of the same version
     * @return The absolute file path to be loaded from by the app
     */
    public static String registerAsset(Context context, String assetName, String assetVersion) {
        registeredAssets.put(assetName, assetVersion);
        return getAssetFilePath(context, assetName);
    }

    /**
     * Registers a native library asset that needs to be loaded
     * <p/>
     * Picks the x86 or the armeabi-v7a build of the library depending on the device ABI
     *
     * @param context      The caller context
     * @param libraryName  The shared library name without leading lib prefix and .so extension
     * @param assetVersion The asset version, loader will not re-load assets of the same version
     * @return The absolute file path to be loaded from by the app
     */
    public static String registerLibraryAsset(Context context, String libraryName, String assetVersion) {
        String assetName;
        if (isIntel()) {
            assetName = "jni/x86/lib" + libraryName + ".so";
        } else {
            assetName = "jni/armeabi-v7a/lib" + libraryName + ".so";
        }
        return registerAsset(context, assetName, assetVersion);
    }

    /**
     * Checks if the CPU architecutre is Intel x86, used to extract native libs to different folders based on the hardware
     *
     * @return True if the current CPU ABI is x86, i.e. Intel, false othtwise
     */
    private static boolean isIntel() {
        boolean isIntel = false;
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            for (String abi : Build.SUPPORTED_ABIS) {
                if ("x86".equals(abi)) {
                    isIntel = true;
                    break;
                }
            }
        }
        return isIntel;
    }

    /**
     * Returns the absolute path to the local asset file name
     * <p>
     * If asset is a shared library, only its file name is used, without the directory part
     *
     * @param context   The caller context
     * @param assetName The asset name
     * @return The asset file name on local file system
     */
    private static String getAssetFilePath(Context context, String assetName) {
        String fileName;
        if (assetName.endsWith(".so")) {
            fileName = assetName.substring(assetName.lastIndexOf("/") + 1, assetName.length());
        } else {
            fileName = assetName;
        }
        return context.getFilesDir().getPath() + "/" + fileName;
    }

    /**
     * Checks if all assets have been loaded
     *
     * @param context The caller context
     * @return True of all assets have been loaded, false otherwise
     */
    public static boolean isLoaded(Context context) {
        for (Map.Entry<String, String> entry : registeredAssets.entrySet()) {
            String assetName = entry.getKey();
            String assetVersion = entry.getValue();

            if (!isLoaded(context, assetName, assetVersion)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Loads all assets in background
     *
     * @param context The caller context
     */
    public static void startLoadingInBackground(Context context) {
        startLoadingInForeground(context, null);
    }

    /**
     * Loads all assets in foreground, calling methods on specified callback interface while loading
     *
     * @param context  The caller context
     * @param callback An interface that would receive calls while loading assets
     */
    public static void startLoadingInForeground(Context context, Callback callback) {
        Connection.get(context, AssetLoader.class).startLoading(callback);
    }

    private void startLoading(Callback callback) {
        mayRescheduleRestartTimer();

        if (callback != null) {
            this.callback = callback;
        }

        final HashMap<String, String> assetsToLoad = new HashMap<>();

        for (Map.Entry<String, String> entry : registeredAssets.entrySet()) {
            String assetName = entry.getKey();
            String assetVersion = entry.getValue();

            if (!isLoaded(context, assetName, assetVersion)) {
                assetsToLoad.put(assetName, assetVersion);
            }
        }

        // Put stubs into requestedAssetSizes until phone responds with actual assets' sizes
        synchronized (this) {
            for (String assetName : assetsToLoad.keySet()) {
                if (!requestedAssetSizes.containsKey(assetName)) {
                    requestedAssetSizes.put(assetName, DEFAULT_SIZE);
                }
            }
        }

        if (assetsToLoad.size() > 0) {
            if (callback != null) {
                callback.onStartLoadingAssets();
            }
            Connection.send(context, LOAD_ASSETS, new Connection.MessageDataProvider() {
                @Override
                public void fillData(Connection.MessageOutputStream ds) throws IOException {
                    // Write the number of requested assets followed by each name and version
                    ds.writeInt(assetsToLoad.size());
                    for (Map.Entry<String, String> entry : assetsToLoad.entrySet()) {
                        ds.writeUTF(entry.getKey());
                        ds.writeUTF(entry.getValue());
                    }
                    Log.d(TAG, "Sent request to retrieve asset files");
                }
            });
        }
    }

    /**
     * Checks if a specific asset has been loaded to local storage
     *
     * @param context      The caller context
     * @param assetName    Name of the asset
     * @param assetVersion Version of the asset
     * @return True of asset has been loaded for specific version, false otherwise
     */
    private static boolean isLoaded(Context context, String assetName, String assetVersion) {
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getString("Version_" + assetName, "").equals(assetVersion) &&
                new File(getAssetFilePath(context, assetName)).exists();
    }

    private static boolean isInsideFilesDir(Context context, String filePath) throws IOException {
        String base = context.getFilesDir().getCanonicalPath();
        String target = new File(filePath).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    private void setLoaded(String assetName, String assetVersion) {
        context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putString("Version_" + assetName, assetVersion).commit();
    }

    @Override
    public void init(Context context, Connection conn) {
        Log.d(TAG, "Init");
        this.context = context;
        handler = new Handler();
        mayRescheduleRestartTimer();
    }

    // Starts the restart timer if assets remain to be loaded and the timer is not scheduled yet
    private void mayRescheduleRestartTimer() {
        if (!isLoaded(context) && restartTimerFuture == null) {
            restartTimerFuture = restartTimerPool.scheduleAtFixedRate(restartTimerTask, RESTART_TIMER_DELAY_MS, RESTART_TIMER_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onConnected() {
        Log.d(TAG, "Connected");
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "Disconnected");
    }

    @Override
    public void onMessageReceived(String appId, String path, Connection.MessageInputStream ds) throws Exception {
    }

    @Override
    public void onChannelOpened(String appId, String path, final Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
        if (TRANSFER_ASSET.equals(path)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        try {
                            String assetName = in.readUTF();
                            String assetVersion = in.readUTF();

                            String filePath = getAssetFilePath(context, assetName);

                            // Ignore transfers that would land outside the files directory
                            if (!isInsideFilesDir(context, filePath)) {
                                Log.w(TAG, "Ignoring asset outside files directory: " + assetName);
                                return;
                            }

                            // Ignore transfers of already loaded files
                            if (isLoaded(context, assetName, assetVersion)) {
                                return;
                            }

                            synchronized (AssetLoader.this) {
                                // Ignore transfer of files that are already being loaded
                                if (assetsBeingLoaded.contains(filePath)) {
                                    return;
                                } else {
                                    assetsBeingLoaded.add(filePath);
                                }
                            }

                            Log.d(TAG, "Started receiving file: " + filePath);

                            try {
                                File outFile = new File(filePath);
                                File tmpFile = new File(filePath + ".tmp");
                                outFile.getParentFile().mkdirs();
                                long len = in.readLong();

                                // As soon get the actual file size, put it into requestedAssetSizes dictionary
                                synchronized (AssetLoader.this) {
                                    requestedAssetSizes.put(assetName, len);
                                }

                                FileOutputStream fileStream = new FileOutputStream(tmpFile);
                                try {
                                    byte[] buf = new byte[2000];
                                    long bytesRead = 0;
                                    boolean firstBytesReported = false;
                                    while (bytesRead < len) {
                                        int count = in.read(buf, 0, (int) Math.min(buf.length, len - bytesRead));
                                        if (count == -1) {
                                            throw new EOFException();
                                        }
                                        fileStream.write(buf, 0, count);
                                        bytesRead += count;

                                        if (!firstBytesReported && bytesRead > 0) {
                                            firstBytesReported = true;
                                            Log.d(TAG, "Received first bytes for file: " + filePath);
                                        }

                                        synchronized (AssetLoader.this) {
                                            assetsLoaded += count;

                                            // Calculate assets progress
                                            long totalSize = 0;
                                            for (Long size : requestedAssetSizes.values()) {
                                                totalSize += size;
                                            }

                                            int progress;
                                            if (totalSize == 0) {
                                                progress = 0;
                                            } else {
                                                progress = (int) Math.min(100, 100L * assetsLoaded / totalSize);
                                                if (progress == 0 && assetsLoaded != 0) {
                                                    progress = 1;
                                                }
                                            }

                                            // Update UI
                                            if (callback != null && progress != assetsProgress) {
                                                assetsProgress = progress;
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        callback.onProgressedLoadingAssets(assetsProgress);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                } finally {
                                    fileStream.close();
                                }

                                tmpFile.renameTo(outFile);
                                outFile.setReadable(true, false);
                                outFile.setExecutable(true, false);

                                synchronized (AssetLoader.this) {
                                    setLoaded(assetName, assetVersion);
                                    if (isLoaded(context)) {
                                        if (callback != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onDoneLoadingAssets();
                                                }
                                            });
                                        }
                                    }
                                }
                            } finally {
                                synchronized (AssetLoader.this) {
                                    assetsBeingLoaded.remove(filePath);
                                }
                            }
                        } finally {
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * An interface that allows library to call back into UI, reporting assets loading state
     */
    public interface Callback {
        void onStartLoadingAssets();

        void onProgressedLoadingAssets(int percent);

        void onDoneLoadingAssets();
    }

}
