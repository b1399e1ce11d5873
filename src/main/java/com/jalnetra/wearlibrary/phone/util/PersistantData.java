package com.jalnetra.wearlibrary.phone.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Provide persistant storage for on-disk data, serialized with
 * object streams into the application's files directory.
 */
public class PersistantData
{	
	/**
	 * Remove files from a directory if it contain too many.
	 * @param context Context for file management.
	 * @param path Directory to browse.
	 * @param maxSize Maximum number of files.
	 */
	public static void shrinkDirectory(Context context, String path, int maxSize) {
		// listFiles gives null for a missing directory and no set order, so deleted files are not
		// picked by age. Example: maxSize 10 and 15 files, 10 are deleted and 5 kept.
		File file = new File(context.getFilesDir().getPath() + "/" + path);
		File[] list = file.listFiles();
		if (list != null && list.length > maxSize) {
			int targetSize = maxSize / 2;
			for (int i = 0; i < list.length - targetSize; i++) {
				list[i].delete();
			}
		}
	}
	
	/**
	 * Delete persistant data object.
	 * @param context Context for file management.
	 * @param fileName Name of the file.
	 */
	public static void delete(Context context, String fileName)
	{
		if (fileName != null)
		{
			// Names with '/' are treated as paths under the files directory; plain names use the
			// Context file calls, which reject path separators.
			if (fileName.contains("/"))
			{
				new File(context.getFilesDir().getPath() + "/" + fileName).delete();
			}
			else
			{
				context.deleteFile(fileName);
			}
		}
	}
	
	/**
	 * Get last modified time of a file.
	 * @param context Context for file management.
	 * @param fileName Name of the file.
	 * @return Last modified time.
	 */
	public static long getLastModifiedTime(Context context, String fileName)
	{
		// Unlike the other methods, a null fileName throws here.
		if (fileName.contains("/"))
		{
			return new File(context.getFilesDir().getPath() + "/" + fileName).lastModified();
		}
		return context.getFileStreamPath(fileName).lastModified();
	}

	/**
	 * Check whether some object is actually saved on disk.
	 * @param context Context for file management.
	 * @param fileName Name of the file.
	 * @return true if file exists.
	 */
	public static boolean exists(Context context, String fileName)
	{
		if (fileName == null)
			return false;
		if (fileName.contains("/"))
		{
			return new File(context.getFilesDir().getPath() + "/" + fileName).exists();
		}
		return context.getFileStreamPath(fileName).exists();
	}
	
	/**
	 * Load data through a callback, for full control over deserialization.
	 * @param context Context for file management.
	 * @param fileName Name of the file.
	 * @param callback Callback handler
	 * @return true if loaded.
	 */
	public static boolean load(Context context, String fileName, LoadCallback callback)
	{
		// Any failure, including one thrown by the callback after a partial read, returns false.
		boolean loaded = false;
		if (fileName != null)
			try
			{
				FileInputStream fs;
				if (fileName.contains("/"))
				{
					fs = new FileInputStream(new File(context.getFilesDir().getPath() + "/" + fileName));
				}
				else
				{
					fs = context.openFileInput(fileName);
				}
				try
				{
					ObjectInputStream ds = new ObjectInputStream(fs);
					callback.load(ds);
					ds.close();
				}
				finally
				{
					fs.close();
				}
				loaded = true;
			}
			catch (Throwable e) {}
		
		return loaded;
	}
	
	/**
	 * Load data object from disk. If not found, return default value.
	 * @param context Context for file management.
	 * @param fileName Filename, or relative path to file if contains '/'.
	 * @param defaultValue Default value.
	 * @return value loaded or default value.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T load(Context context, String fileName, T defaultValue)
	{
		// A null fileName yields null, not defaultValue. The cast is unchecked, so a stored object
		// of another type fails only where the caller uses it.
		Object value;
		if (fileName == null)
			value = null;
		else
			try
			{
				FileInputStream fs;
				if (fileName.contains("/"))
				{
					fs = new FileInputStream(new File(context.getFilesDir().getPath() + "/" + fileName));
				}
				else
				{
					fs = context.openFileInput(fileName);
				}
				try
				{
					ObjectInputStream ds = new ObjectInputStream(fs);
					value = ds.readObject();
					ds.close();
				}
				finally
				{
					fs.close();
				}
			}
			catch (Throwable e) {
				value = defaultValue;
			}
		return (T)value;
	}

	/**
	 * Try to save an object, and write it back to disk. In case
	 * of error, do nothing.
	 * @param context Context for file management.
	 * @param fileName Name of the file. Uses safe file management.
	 * @param object Object to save.
	 */
	public static void save(Context context, String fileName, final Object object)
	{
		save(context, fileName, new SaveCallback()
		{
			@Override
			public void save(ObjectOutputStream stream) throws IOException
			{
				stream.writeObject(object);
			}
		});
	}
	
	/**
	 * Try to save an object, and write it back to disk. In case
	 * of error, do nothing.
	 * @param context Context for file management.
	 * @param fileName Name of the file. Uses safe file management.
	 * @param callback Callback handler.
	 */
	public static void save(Context context, String fileName, final SaveCallback callback)
	{
		// Writes to a .tmp file first so the old file stays until the new content is complete and
		// synced. All errors are silently dropped.
		if (fileName != null)
			try
			{
				FileOutputStream fs;
				if (fileName.contains("/"))
				{
					File tmpFile = new File(context.getFilesDir().getPath() + "/" + fileName + ".tmp");
					tmpFile.getParentFile().mkdirs();
					fs = new FileOutputStream(tmpFile);
				}
				else
				{
					fs = context.openFileOutput(fileName + ".tmp", Context.MODE_PRIVATE);
				}
				try
				{
					ObjectOutputStream ds = new ObjectOutputStream(fs);
					callback.save(ds);
					// Flushes buffered object data before the sync so it reaches the descriptor and is
					// forced to disk.
					ds.flush();
					fs.getFD().sync();
					ds.close();
				}
				finally
				{
					fs.close();
				}
				
				if (fileName.contains("/"))
				{
					File dstFile = new File(context.getFilesDir().getPath() + "/" + fileName);
					// A crash between this delete and the rename leaves only the .tmp file, which
					// load never reads, so the data reads as missing.
					dstFile.delete();
					new File(context.getFilesDir().getPath() + "/" + fileName + ".tmp").renameTo(dstFile);
				}
				else
				{
					context.deleteFile(fileName);
					context.getFileStreamPath(fileName + ".tmp").renameTo(context.getFileStreamPath(fileName));
				}
			}
			catch (Throwable e) {}
	}
	
	/**
	 * Callback for loading files.
	 */
	public interface LoadCallback {
		void load(ObjectInputStream stream) throws IOException;
	}
	
	/**
	 * Callback for saving files.
	 */
	public interface SaveCallback {
		void save(ObjectOutputStream stream) throws IOException;
	}
}
