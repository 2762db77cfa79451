package com.cynotra.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

public final class InstallationUuid {
	private static String cachedUuid = null;

	/**
	 * Returns a string that identifies this installation of the application.
	 * On first use a random UUID is written to a file in the application's
	 * files directory; the value read from that file is cached for later calls.
	 * 
	 * @param context
	 *            used to locate the files directory
	 * @return the installation UUID, or <code>null</code> if nothing is cached
	 *         and <code>context</code> is <code>null</code>
	 */
	public static synchronized String getInstallationUuid(Context context) {
		// Only a successful read fills the cache, so after a failure the next call tries again.
		if (cachedUuid == null && context != null) {
			File installationFile = new File(context.getFilesDir(), "AKInstallationUUID");
			try {
				// The file is written once and outlives restarts, so the value stays fixed for the
				// installation.
				if (!installationFile.exists()) {
					FileOutputStream out = new FileOutputStream(installationFile);
					out.write(UUID.randomUUID().toString().getBytes());
					out.close();
				}
				RandomAccessFile fin = new RandomAccessFile(installationFile, "r");
				byte[] bytes = new byte[(int) fin.length()];
				fin.readFully(bytes);
				fin.close();
				cachedUuid = new String(bytes);
			} catch (Exception e) {
				// File errors reach every caller unchecked.
				throw new RuntimeException(e);
			}
		}
		return cachedUuid;
	}
}
