package com.jalnetra.wearlibrary.phone.util;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UriHelper {
	/**
	 * Get a {@link InputStream} to read a URI.
	 * @param context Context for content manager.
	 * @param uri URI to read.
	 * @return New stream.
	 * @throws FileNotFoundException
	 */
	public static InputStream getInputStream(Context context, Uri uri) throws FileNotFoundException {
		if ("file".equals(uri.getScheme())) {
			return new FileInputStream(uri.getPath());
		}
		
		final ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
		// Closing this stream also closes the descriptor, so callers must close it.
		FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor()) {
			@Override
			public void close() throws IOException {
				super.close();
				pfd.close();
			}
		};
		
		return fileInputStream;
	}
	
	/**
	 * Gets the length of a file.
	 * @param context Context.
	 * @param uri Content URI.
	 * @return Size, in bytes.
	 * @throws IOException
	 */
	public static long getLength(Context context, Uri uri) throws IOException {
		long returnValue;
		if ("file".equals(uri.getScheme())) {
			File file = new File(uri.getPath());
			returnValue = file.length();
		}
		else {
			ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
			// For content URIs the length is found by reading the whole stream.
			try {
				returnValue = getChecksum(new FileInputStream(pfd.getFileDescriptor()));
			} finally {
				pfd.close();
			}
		}

		return returnValue;
	}
	
	/**
	 * Get the MIME type of a file.
	 * @param context Context for content manager.
	 * @param uri URI to read.
	 * @return MIME type.
	 */
	public static String getMimeType(Context context, Uri uri) {		
		String type = null;
		String extension = getFileExtension(context, uri);
		if(extension != null){
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		
		return type;
	}
	
	/**
	 * Get the file extension.
	 * @param context Context for content manager.
	 * @param uri URI to read.
	 * @return Extension, or null.
	 */
	public static String getFileExtension(Context context, Uri uri) {
		return MimeTypeMap.getFileExtensionFromUrl(uri.toString());
	}
	
	/**
	 * Returns a file name from an URI.
	 * @param context Context for content manager.
	 * @param uri Content URI.
	 * @return Filename.
	 */
	public static String getFileName(Context context, Uri uri) {
		return uri.getLastPathSegment();
	}
	
	/**
	 * Export a URI as a file accessible by other processes.
	 * @param context Context for content manager.
	 * @param uri URI to read.
	 * @param directory Directory to copy into.
	 * @return File that can contain a copy of the URI.
	 * @throws IOException
	 */
	public static File createExternalFile(Context context, Uri uri, File directory) throws IOException {
		File file;
		// file URIs are returned as they are, without copying.
		if ("file".equals(uri.getScheme()))
			file = new File(uri.getPath());
		else {
			// Keep only the last name part so the copy stays inside the directory
			String name = new File(getFileName(context, uri)).getName();
			file = new File(directory, name);
			
			// The checksum is only the byte count: an existing file of the same length is taken as
			// the same content and not copied again.
			long checksum = getChecksum(getInputStream(context, uri));
			if (!file.exists() || checksum != getChecksum(file)) {
				// The copy goes to a .tmp file so a failed copy leaves no partial file under the
				// final name; the finally block removes it if the rename did not happen.
				File tmp = new File(directory, name + ".tmp");
				InputStream in = null;
				FileOutputStream out = null;
			
				try {
					in = getInputStream(context, uri);
					tmp.getParentFile().mkdirs(); // Ensure the directory exists
					out = new FileOutputStream(tmp);
					byte[] buf = new byte[2000];
					while (true) {
						int read = in.read(buf);
						if (read == -1)
							break;
						out.write(buf, 0, read);
					}
					out.close();
					in.close();
					
					// On a name clash with different content, numbered names are tried until one
					// is free or holds a same-length file, e.g. photo.jpg becomes photo - 1.jpg. A
					// name with no dot after its first character gets the number at the end.
					if (file.exists()) {
						int i = 1;
						do {
							int index = name.lastIndexOf('.');
							if (index > 0) {
								file = new File(directory, name.substring(0, index) + " - " + (i++) + name.substring(index, name.length()));
							} else {
								file = new File(directory, name + " - " + (i++));
							}
						} while (file.exists() && checksum != getChecksum(file));
						
						// We have a filename that can contain the file
					}
					// Deleting first replaces a same-length file picked by the loop.
					file.delete();
					tmp.renameTo(file);
				} finally {
					tmp.delete();
					if (out != null)
						out.close();
					if (in != null)
						in.close();
				}
			}
		}
		
		return file;
	}
	
	/**
	 * Get fast checksum for a file.
	 * @param file File to read.
	 * @return Checksum.
	 * @throws IOException
	 */
	private static long getChecksum(File file) throws IOException {
		return getChecksum(new FileInputStream(file));
	}
	
	/**
	 * Compute a file checksum for a {@link InputStream}, which is its byte length.
	 * @param in Stream to read. Will be closed.
	 * @return Checksum.
	 * @throws IOException
	 */
	private static long getChecksum(InputStream in) throws IOException {
		byte[] buf = new byte[2000];
		long len = 0;
		try {
			while (true) {
				int read = in.read(buf);
				if (read == -1)
					break;
				len += read;
			}
		} finally {
			in.close();
		}
		
		return len;
	}
}
