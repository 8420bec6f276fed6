package api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the planner through {@link PlantuneDllApi} as the C++ host does, on the small factory in
 * {@code src/test/resources/factory}: tables TABLE (4 LEGs and a TOP), LEG (WOOD) and CHAIR (WOOD) over the
 * workcenters SAW (SAW1, SAW2) and ASSEMBLY (ASM1); 4 LEGs, 1 TOP and 100 WOOD in stock; customer requests
 * CR1 for 3 TABLEs and CR2 for 8 CHAIRs.
 */
class PlantuneDllApiTest {

	private final PlantuneDllApi api = new PlantuneDllApi();

	/** A NUL-terminated string, as the host passes it. */
	private static byte[] cstr(String s) {
		// The terminating NUL is part of the bytes, and the text is encoded with the API's charset
		// rather than UTF-8, as the host passes names.
		return (s + '\0').getBytes(PlantuneDllApi.CHARSET);
	}

	private static Path factoryDir() {
		try {
			// getResource gives a URL, so it goes through toURI; the checked URISyntaxException is
			// rethrown unchecked.
			return Paths.get(PlantuneDllApiTest.class.getResource("/factory").toURI());
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Puts every table of the factory in, but those in {@code replaced}, put with the contents given, and those
	 * in {@code omitted}.
	 */
	private void putFactory(Map<String, String> replaced, String... omitted) throws IOException {
		try (Stream<Path> files = Files.list(factoryDir())) {
			for (Path f : files.collect(Collectors.toList())) {
				// The table name is the file name without ".csv", e.g. DATA_SRC_BOM.csv is put as
				// DATA_SRC_BOM.
				String name = f.getFileName().toString().replace(".csv", "");
				// Replaced tables are skipped here and put once after the loop, so each table is
				// put only once.
				if (!replaced.containsKey(name) && !List.of(omitted).contains(name))
					assertTrue(api.putData(cstr(name), ByteBuffer.wrap(Files.readAllBytes(f))));
			}
		}
		// Replaced contents are sent as UTF-8.
		replaced.forEach((name, data) -> assertTrue(
				api.putData(cstr(name), ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8)))));
	}

	private static int last(List<Integer> states) {
		return states.get(states.size() - 1);
	}

	/** Runs the planning and polls its state till it ends; returns the states seen. */
	private List<Integer> runToEnd() throws InterruptedException {
		assertTrue(api.run());
		List<Integer> states = new ArrayList<>();
		// The 120 s deadline keeps a hung planning from blocking the test; on timeout the last
		// state stays below 100.
		long deadline = System.currentTimeMillis() + 120_000;
		int state;
		do {
			state = api.getState();
			states.add(state);
			Thread.sleep(5);
		} while (state >= 0 && state < 100 && System.currentTimeMillis() < deadline);
		return states;
	}

	private String out(String table) {
		byte[] name = cstr("DATA_OUT_" + table);
		// getDataLen returns -1 for an unknown name, so a negative length fails here, before the
		// buffer is allocated.
		int len = api.getDataLen(name);
		assertTrue(len >= 0, table);
		ByteBuffer buf = ByteBuffer.allocate(len);
		assertTrue(api.getData(name, buf));
		return new String(buf.array(), StandardCharsets.UTF_8);
	}

	private List<String[]> rows(String table) {
		// skip(1) drops the header row; the limit -1 keeps trailing empty fields, so later columns
		// can be indexed even when empty.
		return out(table).lines().skip(1).map(l -> l.split("\\|", -1)).collect(Collectors.toList());
	}

	private String error() {
		// The buffer is sized by getErrorLen, so getError fills it exactly.
		ByteBuffer buf = ByteBuffer.allocate(api.getErrorLen());
		api.getError(buf);
		return new String(buf.array(), PlantuneDllApi.CHARSET);
	}

	/** The factory's customer requests with {@code n} more requests for chairs and tables. */
	private static String manyCustomerRequests(int n) {
		// Header and CRLF line endings follow the factory's CSV files.
		StringBuilder sb = new StringBuilder("cr_name|matprod|qty|due_date|priority|m_id\r\n");
		// Requests alternate CHAIR and TABLE with qty 1..5, month 01..06, day 10..19 and priority
		// 1..3, e.g. i=7 gives CRX7|TABLE|3|2027-02-17 12:00:00|2|.
		for (int i = 0; i < n; i++)
			sb.append("CRX").append(i).append(i % 2 == 0 ? "|CHAIR|" : "|TABLE|").append(1 + i % 5)
					.append("|2027-0").append(1 + i % 6).append("-1").append(i % 10).append(" 12:00:00|")
					.append(1 + i % 3).append("|\r\n");
		return sb.toString();
	}

	@Test
	void plansTheFactoryFromFilesIntoFiles(@TempDir Path outDir) throws Exception {
		try (Stream<Path> files = Files.list(factoryDir())) {
			for (Path f : files.collect(Collectors.toList()))
				assertTrue(api.putDataFromFile(cstr(f.getFileName().toString().replace(".csv", "")),
						cstr(f.toString())));
		}
		// this::error is read only if the run did not reach 100.
		assertEquals(100, last(runToEnd()), this::error);

		Path moFile = outDir.resolve("mo.csv");
		assertTrue(api.getDataToFile(cstr("DATA_OUT_MANUF_ORDER"), cstr(moFile.toString())));
		// Column 1 is the product, column 3 the quantity; toMap throws on a repeated product, so
		// this also requires one order per product.
		Map<String, String> moQty = Files.readAllLines(moFile).stream().skip(1).map(l -> l.split("\\|"))
				.collect(Collectors.toMap(r -> r[1], r -> r[3]));
		// 3 tables; 12 legs less 4 in stock; 8 chairs
		assertEquals(Map.of("TABLE", "3", "LEG", "8", "CHAIR", "8"), moQty);

		// The key is the order name up to its colon plus the operation, e.g. TABLE:0 and 10 give
		// TABLE/10; the value is the workcenter.
		Map<String, String> wcOfOrderOp = rows("WORKPLACE_ACTIVITIES").stream().filter(r -> r[4].equals("manuf"))
				.collect(Collectors.toMap(r -> r[5].replaceAll(":.*", "") + "/" + r[6], r -> r[0]));
		assertEquals(Map.of("TABLE/10", "ASSEMBLY", "TABLE/20", "ASSEMBLY", "LEG/10", "SAW", "CHAIR/10", "SAW",
				"CHAIR/20", "ASSEMBLY"), wcOfOrderOp);

		// one top in stock, three needed: two ordered
		assertEquals(List.of("TOP|2"), rows("SUPPLY_REQUEST").stream().map(r -> r[1] + "|" + r[3])
				.collect(Collectors.toList()));
		// Column 6 holds the availability date of the request.
		assertTrue(rows("CUSTOMER_REQUEST").stream().allMatch(r -> !r[6].isEmpty()), "availability dates");
		assertEquals(List.of(), rows("PROBLEMS"));
	}

	@Test
	void progressRisesTo100() throws Exception {
		putFactory(Map.of("DATA_SRC_CUSTOMER_REQUEST", manyCustomerRequests(40)));
		List<Integer> states = runToEnd();
		assertEquals(100, last(states));
		// Progress must never go down between polls.
		for (int i = 1; i < states.size(); i++)
			assertTrue(states.get(i - 1) <= states.get(i), states.toString());
	}

	@Test
	void cancelStopsARunningPlanning() throws Exception {
		// 400 requests keep the planning busy past the 50 ms wait.
		putFactory(Map.of("DATA_SRC_CUSTOMER_REQUEST", manyCustomerRequests(400)));
		assertTrue(api.run());
		Thread.sleep(50);
		assertTrue(api.cancel(), this::error);
		// -2 is the state of a cancelled run.
		assertEquals(-2, api.getState());
	}

	@Test
	void cancelWithoutARunFails() {
		assertFalse(api.cancel());
		assertEquals(PlantuneDllApiException.Code.CANNOT_CANCEL.errorCode, api.getErrorCode());
	}

	@Test
	void secondRunWhileOneRunsFails() throws Exception {
		putFactory(Map.of("DATA_SRC_CUSTOMER_REQUEST", manyCustomerRequests(400)));
		assertTrue(api.run());
		assertFalse(api.run());
		assertEquals(PlantuneDllApiException.Code.ALREADY_RUNS.errorCode, api.getErrorCode());
		assertTrue(error().contains("Only one planning"), error());
		// Stops the planning left running, so it does not go on in the background.
		api.cancel();
	}

	@Test
	void stateBeforeAnyRunIsMinus3() {
		// -3 means no run has been started yet.
		assertEquals(-3, api.getState());
		assertTrue(error().contains("No run"), error());
	}

	@Test
	void unknownDataNameFails() {
		assertEquals(-1, api.getDataLen(cstr("DATA_OUT_NOTHING")));
		assertEquals(PlantuneDllApiException.Code.UNKNOWN_DATA_NAME.errorCode, api.getErrorCode());
		assertTrue(error().contains("DATA_OUT_NOTHING"), error());
		assertFalse(api.getData(cstr("DATA_OUT_NOTHING"), ByteBuffer.allocate(10)));
	}

	@Test
	void clearDataEmptiesTheStorage() throws Exception {
		putFactory(Map.of());
		api.clearData();
		assertEquals(-1, api.getDataLen(cstr("DATA_SRC_BOM")));
	}

	@Test
	void missingInputTableFailsTheRun() throws Exception {
		putFactory(Map.of(), "DATA_SRC_ROUTING");
		// -1 is the state of a failed run.
		assertEquals(-1, last(runToEnd()));
		assertEquals(PlantuneDllApiException.Code.GENERIC.errorCode, api.getErrorCode());
		assertTrue(error().contains("Cannot find DATA_SRC_ROUTING"), error());
	}

	@Test
	void badCsvValueIsReportedAsAProblem() throws Exception {
		putFactory(Map.of("DATA_SRC_CUSTOMER_REQUEST", "cr_name|matprod|qty|due_date|priority|m_id\r\n"
				+ "CR1|TABLE|3|2027-01-15 12:00:00|1|\r\n"
				+ "CR2|CHAIR|many|2027-01-20 12:00:00|2|\r\n"));
		assertEquals(100, last(runToEnd()), this::error);

		List<String[]> problems = rows("PROBLEMS");
		assertEquals(1, problems.size());
		assertEquals(List.of("csv.error", "error", "5"), List.of(problems.get(0)).subList(0, 3));
		assertTrue(problems.get(0)[3].startsWith(
				"Invalid value in table DATA_SRC_CUSTOMER_REQUEST, column QTY, record 2 (line 3): "),
				problems.get(0)[3]);
		assertTrue(out("PROBLEM_CAT").contains("\ncsv.error|Invalid value in an input table; the record is skipped."));
		// the bad request is skipped: no chairs are made
		assertTrue(rows("MANUF_ORDER").stream().noneMatch(r -> r[1].equals("CHAIR")));
	}

	/** The factory's table {@code name} with {@code rows} appended. */
	private static String factoryTableWith(String name, String rows) throws IOException {
		return Files.readString(factoryDir().resolve(name + ".csv")) + rows;
	}

	@Test
	void shortLastRecordWithABadValueIsReportedAsAProblem() throws Exception {
		// The appended record has no line ending and only three fields; it must still be read and
		// reported as record 3.
		putFactory(Map.of("DATA_SRC_CUSTOMER_REQUEST", factoryTableWith("DATA_SRC_CUSTOMER_REQUEST", "CR3|CHAIR|many")));
		assertEquals(100, last(runToEnd()), this::error);
		assertTrue(rows("PROBLEMS").stream().anyMatch(r -> r[0].equals("csv.error")
				&& r[3].contains("column QTY, record 3")), out("PROBLEMS"));
	}

	@Test
	void bomItemOfAnUnknownBatchOrderIsReportedAsAProblem() throws Exception {
		putFactory(Map.of("DATA_SRC_BOM", factoryTableWith("DATA_SRC_BOM", "CHAIR|*|10|LEG|1|1|MO9\r\n")));
		assertEquals(100, last(runToEnd()), this::error);
		assertTrue(rows("PROBLEMS").stream().anyMatch(r -> r[0].equals("bom.invalid_qty_requested")),
				out("PROBLEMS"));
	}

	@Test
	void productMadeOnlyByAnotherProductsSecondAlternativeIsPlanned() throws Exception {
		putFactory(Map.of(
				"DATA_SRC_ROUTING", factoryTableWith("DATA_SRC_ROUTING",
						"KIT|*1|10|Cut kit|SAW|60|1|600|true|0|0|-1|||||false\r\n"
						+ "KIT|*2|10|Cut kit and seat|SAW|90|1|600|true|0|0|-1|||||false\r\n"
						+ "SEAT|*|10|Cut seat|SAW|60|1|600|true|0|0|-1|||||false\r\n"),
				"DATA_SRC_FICTION_PRODUCTS", factoryTableWith("DATA_SRC_FICTION_PRODUCTS", "KIT|SEAT|1|*2\r\n"),
				"DATA_SRC_CUSTOMER_REQUEST", factoryTableWith("DATA_SRC_CUSTOMER_REQUEST",
						"CR3|SEAT|2|2027-01-20 12:00:00|2|\r\n")));
		assertEquals(100, last(runToEnd()), this::error);
		assertTrue(rows("MANUF_ORDER").stream().anyMatch(r -> r[1].equals("SEAT") && r[3].equals("2")),
				out("MANUF_ORDER"));
	}

	@Test
	void maxDecimalsSetsTheOutputsDecimals() throws Exception {
		String crs = "cr_name|matprod|qty|due_date|priority|m_id\r\nCR1|WOOD|2.375|2027-01-15 12:00:00|1|\r\n";
		putFactory(Map.of("DATA_SRC_CUSTOMER_REQUEST", crs, "DATA_SRC_PARAMETER", "name|value\r\nMaxDecimals|1\r\n"));
		assertEquals(100, last(runToEnd()), this::error);
		// With MaxDecimals 1, 2.375 is written as 2.4.
		assertEquals("2.4", rows("CUSTOMER_REQUEST").get(0)[2]);

		// Putting the parameter table again from its file drops MaxDecimals, so the full value
		// 2.375 comes back.
		putFactory(Map.of("DATA_SRC_CUSTOMER_REQUEST", crs));
		assertEquals(100, last(runToEnd()), this::error);
		assertEquals("2.375", rows("CUSTOMER_REQUEST").get(0)[2]);
	}

	@Test
	void debugDumpsTheRun(@TempDir Path dir) throws Exception {
		// The DEBUG value is the directory the dumps of the run are written to.
		putFactory(Map.of("DATA_SRC_PARAMETER", "name|value\r\nDEBUG|" + dir + "\r\n"));
		assertEquals(100, last(runToEnd()), this::error);
		assertEquals(List.of(), rows("PROBLEMS"));

		try (Stream<Path> runDirs = Files.list(dir)) {
			Path runDir = runDirs.findFirst().orElseThrow();
			assertTrue(runDir.getFileName().toString().startsWith("plantune-run_"));
			try (Stream<Path> dumps = Files.list(runDir)) {
				// The list is sorted because Files.list gives no order.
				assertEquals(List.of("data_out.zip", "data_src.zip", "empty.zip", "planned.zip"),
						dumps.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList()));
			}
		}
	}
}
