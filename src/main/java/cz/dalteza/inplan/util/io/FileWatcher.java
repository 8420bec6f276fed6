/*
 * Blocks until a watched file is created, modified or deleted, and reports whether the file then
 * exists. One watch key on the file's directory catches changes to the file. A second key, on that
 * directory's parent, catches deletion of the directory itself, and both keys share one
 * WatchService. After an overflow or a directory deletion the keys are cancelled and registered
 * again on the next loop, and the file's current existence is returned without waiting.
 */
package cz.dalteza.inplan.util.io;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileWatcher implements Closeable {

	private final static Logger log = LoggerFactory.getLogger(FileWatcher.class);

	private final Path file;

	/**
	 * The real directory of the file.
	 */
	private final Path dir;

	/**
	 * The parent of {@link #dir}.
	 */
	private final Path parentDir;

	/**
	 * The service that registers the keys.
	 */
	private final WatchService watcher;

	/**
	 * The keys for the file and directory events.
	 */
	private WatchKey fileKey, dirKey;


	/**
	 * For a symbolic link, the directory of the resolved target is watched. A file whose directory
	 * is the root has no grandparent and is rejected with a NullPointerException.
	 */
	public FileWatcher(Path file) throws IOException {
		this.file = file;
		if (Files.isSymbolicLink(file)) {
			dir = file.toRealPath().getParent();
		} else {
			dir = file.getParent();
		}
		parentDir = Preconditions.checkNotNull(dir.getParent(),
				"Cannot monitor file in filesystem root");

		this.watcher = FileSystems.getDefault().newWatchService();
	}

	/**
	 * Retries once a second until registration succeeds, for instance while the directory does not
	 * exist yet. It returns only with a key and passes on an interruption from the sleep.
	 */
	private WatchKey registerKey(Path dir, WatchEvent.Kind<?>... events)
			throws InterruptedException {
		WatchKey key = null;
		// Log only the first failure to avoid flooding of the logs.
		boolean failed = false;
		do {
			try {
				key = dir.register(watcher, events);
			} catch (Exception e) {
				if (!failed) {
					log.info("Cannot register watch for {}", file, e);
				}
				failed = true;
				Thread.sleep(1000);
			}
		} while (key == null);
		if (failed) {
			log.info("Registered watch key for {}", dir);
		} else {
			log.debug("Registered watch key for {}", dir);
		}
		return key;
	}

	private boolean keysValid() {
		return (fileKey != null && fileKey.isValid() && dirKey != null && dirKey
				.isValid());
	}

	private void cancelKeys() {
		if (dirKey != null) {
			dirKey.cancel();
		}
		if (fileKey != null) {
			fileKey.cancel();
		}
		log.debug("Cancelled all watch keys");
	}

	/**
	 * Waits for the file change and returns whether the file is present.
	 *
	 * @throws InterruptedException
	 */
	public boolean waitForChange() throws InterruptedException {
		boolean haveResult = false;
		boolean filePresent = true;
		for (;;) {
			boolean first = fileKey == null;	// No keys registered yet.
			// Re-registering after the keys were cancelled reports the current state.
			while (!keysValid()) {
				dirKey = registerKey(parentDir, StandardWatchEventKinds.ENTRY_DELETE);
				fileKey = registerKey(dir,	StandardWatchEventKinds.ENTRY_CREATE,
						StandardWatchEventKinds.ENTRY_DELETE,
						StandardWatchEventKinds.ENTRY_MODIFY);

				// On the first call the keys are only being set up, so the loop goes on to wait.
				// After a cancellation, events from the gap were lost, so the present state is
				// returned instead.
				if (!first) {
					filePresent = Files.exists(file);
					return filePresent;
				}
			}

			WatchKey key = watcher.take();
			boolean keysCancelled = false;
			for (WatchEvent<?> event : key.pollEvents()) {
				if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
					log.info("Too many events to handle while watching changes on {}", file);
					cancelKeys();
					keysCancelled = true;
					break;
				}

				Path evPath = (Path) event.context();
				log.debug("Got event {} on {}", event.kind(), evPath);
				// A delete seen by the parent key counts only when it is the watched directory;
				// cancelling both keys makes the next loop register them again.
				if (key.equals(dirKey)) {
					if (dir.endsWith(evPath)) {
						cancelKeys();
						keysCancelled = true;
						break;
					}
				} else if (key.equals(fileKey)) {
					if (file.endsWith(evPath)) {
						haveResult = true;
						// When one batch holds several events for the file, the last of them
						// decides the result.
						filePresent = (event.kind() == StandardWatchEventKinds.ENTRY_CREATE
								|| event.kind() == StandardWatchEventKinds.ENTRY_MODIFY);
					}
				}
			}
			if (!keysCancelled) {
				log.debug("---");
				key.reset();
			}
			if (haveResult) {
				return filePresent;
			}
		}
	}

	@Override
	public void close() throws IOException {
		watcher.close();
	}
}
