package com.jalnetra.wearlibrary.phone.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetInstallationHelper {
	/**
	 * Copy an asset of the APK to the app's private storage, unless an installed copy is newer
	 * than the app itself.
	 * @param context Context.
	 * @param asset Asset name.
	 * @return Path of the installed file.
	 * @throws IOException
	 */
	public static String ensureAssetInstalled(Context context, String asset) throws IOException {
		File file = new File(context.getFilesDir(), asset);
		long appUpdateTime;
		try {
			appUpdateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
		} catch (PackageManager.NameNotFoundException e) {
			appUpdateTime = Long.MAX_VALUE;
		}
		if (!file.exists() || file.lastModified() < appUpdateTime) {
			File tmp = new File(file.getPath() + ".tmp");
			tmp.getParentFile().mkdirs();
			InputStream in = context.getAssets().open(asset);
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int read;
				while ((read = in.read(buf)) != -1) {
					out.write(buf, 0, read);
				}
			} finally {
				out.close();
				in.close();
			}
			if (!tmp.renameTo(file)) {
				tmp.delete();
				throw new IOException("Could not install " + asset);
			}
		}
		return file.getPath();
	}
}
