package cz.dalteza.inplan.util.io;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Makes a file output atomic eg. closes it nicely and deletes in case of
 * errors. Will use atomic POSIX move to create the final file.
 */
public class AtomicFileOutput implements Closeable {

	/**
	 * The final name.
	 */
	private final Path file;
	private final Path newFile, oldFile;
	private final BufferedOutputStream outputStream;
	private boolean ok;

	/**
	 * Writes go to a sibling "<name>.new" file; close() moves it over the target only after
	 * markOk(). For "a.txt" the names are "a.txt.new" and "a.txt.old". Missing parent directories
	 * are created first.
	 */
	public AtomicFileOutput(Path file) throws IOException {
		this.file = file;
		String fn = file.getFileName().toString();
		newFile = file.resolveSibling(fn + ".new");
		oldFile = file.resolveSibling(fn + ".old");
		this.ok = false;

		Files.createDirectories(file.getParent());
		outputStream = new BufferedOutputStream(Files.newOutputStream(newFile));
	}

	public BufferedOutputStream getOutputStream() {
		return outputStream;
	}

	public void markOk() {
		ok = true;
	}
	
	@Override
	public void close() throws IOException {
		try {
			// When markOk() was called, a failed close deletes the ".new" file and rethrows.
			// Otherwise the error is swallowed and the file is deleted below.
			outputStream.close();
		} catch (IOException e) {
			if (ok) {
				ok = false;
				Files.deleteIfExists(newFile);
				throw e;
			}
		}

		if (ok) {
			if (Files.exists(file)) {
				// The previous target is copied aside while the move runs. The copy is deleted
				// once the move succeeds.
				Files.copy(file, oldFile, StandardCopyOption.REPLACE_EXISTING);
			}
			Files.move(newFile, file, StandardCopyOption.ATOMIC_MOVE);
			Files.deleteIfExists(oldFile);
		} else {
			Files.deleteIfExists(newFile);
		}
	}
}
