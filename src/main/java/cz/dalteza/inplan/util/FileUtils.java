package cz.dalteza.inplan.util;

import java.io.File;

import javax.annotation.Nullable;

/**
 * File system helpers.
 */
public final class FileUtils {

	private FileUtils() {
		// EMPTY
	}

	/**
	 * Deletes the directory with everything in it, not following symbolic links; a missing directory is fine.
	 *
	 * @return whether the directory no longer exists
	 */
	public static boolean deleteDirectory(@Nullable File dir) {
		return dir == null || org.apache.commons.io.FileUtils.deleteQuietly(dir) || !dir.exists();
	}
}
