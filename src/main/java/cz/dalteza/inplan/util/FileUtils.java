package cz.dalteza.inplan.util;

import java.io.File;
import java.nio.file.Files;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File system helpers.
 */
public final class FileUtils {

	private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

	private FileUtils() {
		// EMPTY
	}

	/**
	 * Deletes the directory with everything in it. A missing directory is
	 * fine; files that cannot be deleted are logged and skipped, the rest is
	 * still deleted.
	 *
	 * @return whether the directory no longer exists
	 */
	public static boolean deleteDirectory(@Nullable File dir) {
		if (dir == null || !dir.exists()) {
			return true;
		}
		deleteRecursively(dir);
		return !dir.exists();
	}

	private static void deleteRecursively(File file) {
		// do not follow symbolic links out of the directory being deleted
		if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
			final File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursively(child);
				}
			}
		}
		if (!file.delete()) {
			log.warn("Cannot delete {}", file);
		}
	}
}
