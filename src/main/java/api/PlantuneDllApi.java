package api;

import com.google.common.base.Strings;

import csv.CsvSettingsLoader;

import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.tab.csv.CsvSettings;
import cz.dalteza.inplan.tab.csv.CsvsLoader;
import cz.dalteza.inplan.util.Localizer;
import cz.dalteza.inplan.util.errlog.ErrorLog;
import cz.dalteza.inplan.xml.SuperplanSerializer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import log.Logging;

import ptqi.model.Parameter;

/**
 * Planner API exposed to external C++ application. Application is assumed
 * to use the API in this way:
 * <ol>
 *     <li>Use {@link #putData(byte[],ByteBuffer)} and {@link #putDataFromFile(byte[],byte[])}
 *     to pass as many as necessary CSV files to planner (named like "master_orders", "planning_parameters" etc.</li>
 *     <li>Use {@link #run()} to run planning. This method immediately returns and planner runs in background.
 *     This method may throw exception on invalid input data, etc.</li>
 *     <li>Use {@link #getState()} to get status of the planning.
 *     While planning is running, 0-100 is returned (which is the progress). Method may return negative number if
 *     exception occurs (-1 for an exception on planner side, -2 for exception raised because planning was cancelled
 *     with {@link #cancel()}.</li>
 *     <li>Optionally use {@link #cancel()} to cancel running planning.
 *     This method waits till planner is really terminated, but usually this is pretty quick.</li>
 *     <li>Use {@link #getData(byte[],ByteBuffer)} and {@link #getDataToFile(byte[],byte[])} to get back the result</li>
 * </ol>
 * On error (exception in the API), then boolean <code>false</code> in returned and exception message is available with
 * {@link #getErrorLen()} and {@link #getError(ByteBuffer)}.
 */
public class PlantuneDllApi {
	
	static {
		// Logging is initialised before the message bundles are registered, once per class load.
		Logging.init();
		
		// Localization
		Localizer.addResourceBundle("Messages");
		Localizer.addResourceBundle("ptqi.Messages");
	}	
	
	/**
	 * CSV files are loaded and exported in UTF-16 encoding on Windows and in UTF-32 at Linux (or anywhere else)
	 * (UTF-16, UTF-32 both in little-endians).
	 */
	protected static final Charset CHARSET = System.getProperty("os.name").toLowerCase().contains("win") ?
			StandardCharsets.UTF_16LE : Charset.forName("UTF-32LE");
	

	/**
	 * Storage, which contains all data passed from external C++ application.
	 * Key is data (file) name, value is data (csv file content). 
	 */
	private final ConcurrentMap<String, byte[]> storage = new ConcurrentHashMap<>();
	
	/**
	 * Error message retrieved from last failed API call.
	 * <p>
	 * If there is no such (no error occurred), then zero-length byte array is set.
	 */
	private final AtomicReference<byte[]> lastError = new AtomicReference<>(new byte[0]);

	/**
	 * Error code retrieved from last failed API call.
	 */
	private final AtomicInteger lastErrorCode = new AtomicInteger(0);
	
	/**
	 * CSV settings for our DLL API calls.
	 */
	private final CsvSettings csvSettings = CsvSettings.dllSettings();
	
	
	/**
	 * Put data into the {@link #storage}
	 * @param name {@link #getData(byte[], ByteBuffer) NULL-terminated string is passed from a C++ application}
	 * @param dataBuf buffer with the data contents
	 * @return
	 * <code>false</code> if internal error is encountered
	 * <code>true</code> otherwise;
	 */
	public boolean putData(byte[] name, ByteBuffer dataBuf) {
		return catchExceptions(() -> {
			// Copies exactly capacity() bytes from the current position, so the buffer must start
			// at position 0 or get throws and false is returned.
			var data = new byte[dataBuf.capacity()];
			dataBuf.get(data);			
			
			// A later put with the same name replaces the earlier data.
			storage.put(toS(name), data);
		});

	}

	/**
	 * Put data into {@link #storage}
	 * @param name {@link #getData(byte[], ByteBuffer) NULL-terminated string is passed from a C++ application}
	 * @param filename filename as one byte[], NULL-terminated, {@link #getData(byte[], ByteBuffer) char16_t on Windows and char32_t on Linux and everywhere else}
	 * @return
	 * <code>false</code> if internal error is encountered
	 * <code>true</code> otherwise;
	 */
	public boolean putDataFromFile(byte[] name, byte[] filename) {
		return catchExceptions(() -> {
			storage.put(toS(name), Files.readAllBytes(Paths.get(toS(filename))));
		});

	}
	
	
	/**
	 * Get length of data with given name in {@link #storage}
	 * @param name {@link #getData(byte[], ByteBuffer) NULL-terminated string is passed from a C++ application}
	 * @return length as integer or <code>-1</code> on error
	 */
	public int getDataLen(byte[] name) {
		// Stays -1 when the name is unknown; 0 means the data exists but is empty.
		var res = new int[] { -1 };
		
		catchExceptions(() -> {
			var data = getDataCheck(name);
			res[0] = data.length;
		});
		
		return res[0];
	}
	
	/**
	 * Get data from {@link #storage}
	 * @param name NULL-terminated string is passed from a C++ application
	 * @param dataBuf buffer to write contents in
	 * @return
	 * <code>false</code> if internal error is encountered
	 * <code>true</code> otherwise;
	 */
	public boolean getData(byte[] name, ByteBuffer dataBuf) {
		return catchExceptions(() -> {
			var data = getDataCheck(name);
			// Output is cut to the buffer capacity without an error, so size the buffer with
			// getDataLen first.
			dataBuf.put(data, 0, Math.min(dataBuf.capacity(), data.length));
		});

	}

	/**
	 * Write data from {@link #storage}
	 * @param name NULL-terminated string is passed from a C++ application
	 * @param filename file to write data in
	 * @return
	 * <code>false</code> if internal error is encountered
	 * <code>true</code> otherwise;
	 */
	public boolean getDataToFile(byte[] name, byte[] filename) {

		return catchExceptions(() -> {
			var data = getDataCheck(name);
			try (var ch = FileChannel.open(Paths.get(toS(filename)), StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
				ch.write(ByteBuffer.wrap(data));
			}
		});
	}

	
	/**
	 * Checks data name correctness
	 */
	private byte[] getDataCheck(byte[] name) throws PlantuneDllApiException {
		var data = storage.get(toS(name));
		if (data == null)
			throw new PlantuneDllApiException("Unknown data name " + toS(name), PlantuneDllApiException.Code.UNKNOWN_DATA_NAME);
		
		return data;
	}
	
	
	/**
	 * Clear data
	 */
	public void clearData() {
		try {
			storage.clear();
		} catch (Throwable __) {
		}
	}
	
	/**
	 * Free resources.
	 */
	public void free() {
		// NOP at Java
	}
	
	
	private final Lock runLock = new ReentrantLock();
	private PlantuneRun activeRun;

	
	/** Running thread or <code>null</code> if no run is running */
	private Thread activeThread;
	
	private int runCnt;	
	
	/**
	 * Run the planning
	 */
	public boolean run() {
		return catchExceptions(() -> {
			runLock.lock();
			// The check and the start share one lock, so two concurrent calls cannot both pass the
			// null test.
			try {
				if (activeThread != null)
					throw new PlantuneDllApiException("Only one planning can be run at a time.", PlantuneDllApiException.Code.ALREADY_RUNS);
				
				// The thread is started before the fields are set. Its finally block needs
				// runLock, which is still held here, so it cannot clear activeThread before it is
				// assigned.
				var ptRun = new PlantuneRun();
				var thread = new Thread(ptRun, "Plantune Run " + (runCnt++));
				thread.start();
				
				// activeRun is never cleared, so getState keeps reporting the last run's final
				// value after its thread ends.
				activeRun = ptRun;
				activeThread = thread;
				
			} finally {
				runLock.unlock();
			}
		});
	}
	
	private class PlantuneRun implements Runnable {

		private final AtomicInteger progress;
		
		private final ErrorLog errorLog = new ErrorLog();

		private boolean dumpData;
		
		private Path dumpDataDir;

		PlantuneRun() {
			progress = new AtomicInteger(0);
		}
		
		private void initDebugMode(CsvsLoader loader) {
		    try {
                dumpData = false;
                dumpDataDir = null;
                
                // The first parameter named DEBUG, in any case, turns dumping on, and its value is
                // the base directory. An empty value means java.io.tmpdir.
                for (var p: loader.load(Parameter.class)) {
                    if ("DEBUG".equalsIgnoreCase(p.name)) {
                        dumpData = true;
                        Path baseDir;
                        if (Strings.isNullOrEmpty(p.value))
                            baseDir = Paths.get(System.getProperty("java.io.tmpdir"));
                        else
                            baseDir = Paths.get(p.value);

                        var formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
                        // The name holds the local start time to the second. createDirectories
                        // does not fail if the directory already exists.
                        dumpDataDir = baseDir.resolve("plantune-run_" + LocalDateTime.now(ZoneId.systemDefault()).format(formatter));

                        Files.createDirectories(dumpDataDir);
                        return;
                    }
                }
		    } catch (Exception e) {
		        // Only logged once DEBUG was found; in every failure case dumping ends up turned
		        // off.
		        if (dumpData)
		            errorLog.add(5, "error.save.init", "msg", e.getMessage(), "path", dumpDataDir);
		        dumpData = false;
		    }
		}
		
		private void dumpPlan(String name, Superplan superplan) {
		    if (!dumpData)
		        return;
		    var planPath = dumpDataDir.resolve(name + ".zip");
		    try {
		        SuperplanSerializer.storeToZip(superplan, planPath.toFile());
		    } catch (Exception e) {
                errorLog.add(5, "error.save.plan", "msg", e.getMessage(), "path", planPath);
		    }
		}
		
		private void dumpStorage(String prefix) {
            if (!dumpData)
                return;
            
            var zipFile = dumpDataDir.resolve(prefix + ".zip");
            try (var zos = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(zipFile)))) {
                // The prefix is matched without regard to case. Sorting gives the zip a stable
                // entry order.
                var filenames = storage.keySet().stream()
                      .filter(s -> s.regionMatches(true, 0, prefix, 0, prefix.length()))
                      .sorted()
                      .toList();
                
                for (var fn: filenames) {
                    var data = storage.get(fn);
                    // Skips a name whose data was removed after the key list was taken.
                    if (data != null) {
                        zos.putNextEntry(new ZipEntry(fn + ".csv"));
                        zos.write(data);
                    }
                }
            } catch (Exception e) {
                errorLog.add(5, "error.save.storage", "msg", e.getMessage(), "prefix", prefix, "path", zipFile.toString());
            }
		}
		
		@Override
		public void run() {
		    try {
		        progress.set(0);
		        // Truncated to whole seconds before being passed to the importer.
		        var fixationTime = ZonedDateTime
		          .now(ZoneId.systemDefault())
		          .truncatedTo(ChronoUnit.SECONDS)
		          .toInstant();
		        
		        // Load data
		        var loader = CsvsLoader.fromMap(storage, errorLog, csvSettings);
		        initDebugMode(loader);
		        // Dumps the inputs before the import so they are kept even when the import fails.
		        dumpStorage("data_src");
		        
		        var importer = new ptqi.DataSrcImporter(loader, errorLog, fixationTime);
		        Superplan superplan = importer.createEmptySuperplan();
		        dumpPlan("empty", superplan);
		        // Cancellation is only seen between phases; Thread.interrupted also clears the
		        // flag.
		        checkInterrupted();
		        progress.set(20);
		
		        var planner = new ptqi.Planner(superplan, errorLog, importer.getPlanningParameters());
		        // Planner progress p is mapped into 20..90; p = 0.5 gives 55.
		        planner.addProgressListener((p) -> progress.set(20 + (int)(70.0 * p )));
		        planner.run();
		        checkInterrupted();
		        progress.set(90);
		        dumpPlan("planned", superplan);
		       
		        var csvWriteSettings = CsvSettingsLoader.loadCsvSettings(csvSettings, loader, errorLog);
		        // Results are written back into the same storage map, so getData returns them
		        // after the run.
		        var csvsWriter = cz.dalteza.inplan.tab.csv.CsvsWriter.toMap(storage, csvWriteSettings);
		        
		        var exporter = new ptqi.DataOutExporter(csvsWriter, superplan, errorLog);
		        exporter.exportPlanData();
		        exporter.exportErrorLog();
		        dumpStorage("data_out");
		        
		        progress.set(100);
		        System.out.println(Thread.currentThread().getName() + ": done");
		    } catch (InterruptedException __) {
               // Cancelled through cancel(); no error is stored.
               progress.set(-2);
            } catch (Throwable t) {
                storeLastError(t);
                progress.set(-1);
            } finally {
                // Always runs, so a new run is possible after success, failure or cancel.
                runLock.lock();
                try {
                    activeThread = null;
                } finally {
                    runLock.unlock();
                }
            }
		}
		
		private void checkInterrupted() throws InterruptedException {
			if (Thread.interrupted())
				throw new InterruptedException();
		}
		
		int getState() {
			return progress.get();
		}
		
	}
	
	private interface VoidCallable {
		void call() throws Exception;
	}

	public int getState() {
		PlantuneRun run = null;
		runLock.lock();
		try {
			run = activeRun;
		} finally {
			runLock.unlock();
		}
		if (run != null) {
			// Returns 0..100 while running or finished, -1 after an error and -2 after
			// cancellation.
			return run.getState();
		} else {
			// Only the message is replaced here; the error code keeps its previous value.
			storeLastError("No run has been started yet.");
			return -3;
		}
	}
	
	/**
	 * Cancels the run, if it is running (ie. calling thread blocks until
	 * the previous run, if it exists, is cancelled)
	 */
	public boolean cancel() {
		return catchExceptions(() -> {
			Thread t = null;
			runLock.lock();
			try {
				t = activeThread;
			} finally {
				runLock.unlock();
			}
			
			// Also thrown when the last run has already finished, since activeThread is null then.
			if (t == null)
				throw new PlantuneDllApiException("There is no run to cancel.", PlantuneDllApiException.Code.CANNOT_CANCEL);
			
			t.interrupt();
			// Blocks until the run thread ends, after it has cleared activeThread.
			t.join();
		});
	}	
	
	/*
	 * Error handling methods.
	 */
	
	private boolean catchExceptions(VoidCallable callable) {
		try {
			callable.call();
			return true;
		} catch (Throwable e) {
			storeLastError(e);
			return false;
		}
	}
	
	private void storeLastError(Throwable t) {
		var baos = new ByteArrayOutputStream();
		// The stack trace is written in CHARSET, the same coding the caller uses for names.
		var pw = new PrintWriter(new OutputStreamWriter(baos, CHARSET));
		t.printStackTrace(pw);
		// Needed because OutputStreamWriter buffers, and the bytes would otherwise be lost.
		pw.flush();
		
		lastError.set(baos.toByteArray());
		
		if (t instanceof PlantuneDllApiException)
			lastErrorCode.set(((PlantuneDllApiException) t).getErrorCode());
		else
			lastErrorCode.set(PlantuneDllApiException.Code.GENERIC.errorCode);			
	}
	
	private void storeLastError(String s) {
		lastError.set(toB(s));
	}
	
	public int getErrorLen() {
		return lastError.get().length;
	}

	public void getError(ByteBuffer dest) {
		try {
			var le = lastError.get();
			// Cut to the buffer capacity; size the buffer with getErrorLen.
			dest.put(le, 0, Math.min(dest.capacity(), le.length));
		} catch (Throwable __) {
		}
	}
	
	public int getErrorCode() {
		return lastErrorCode.get();
	}
	
	
	/*
	 * Encoding methods.
	 */
	
	private static String toS(byte[] b) {
		// Decodes the whole array and keeps the text before the first NUL. For example, UTF-16LE
		// bytes 61 00 62 00 00 00 give "ab". Without a NUL the whole array is used.
		return new String(b, CHARSET).split("\0", 2)[0]; // NUL-terminated
	}
	
	private static byte[] toB(String s) {
		return s.getBytes(CHARSET);
	}
	
}
