/*
 * Example host: a stand-in for the external C++ application that loads Plantune in a JVM.
 * It does the host's part and no more: puts every CSV of an input folder in as DATA_SRC_ tables,
 * runs the planning, polls its progress and writes the DATA_OUT_ tables into an output folder.
 *
 * Run as a single-file program against the build's jar and its dependencies:
 *   java -cp "target/plantune.jar:target/lib/*" examples/PlantuneHost.java examples/data out
 */
import api.PlantuneDllApi;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class PlantuneHost {

	/** The C++ host passes char32_t strings on Linux and char16_t on Windows, both little-endian. */
	static final Charset CHARSET = System.getProperty("os.name").toLowerCase().contains("win")
			? StandardCharsets.UTF_16LE : Charset.forName("UTF-32LE");

	static final List<String> OUTPUTS = List.of("MANUF_ORDER", "PRODUCTION_TREE", "WORKPLACE_ACTIVITIES",
			"SUPPLY_REQUEST", "CUSTOMER_REQUEST", "PROBLEMS", "PROBLEM_CAT");

	/** A NUL-terminated string, as a C++ host passes it. */
	static byte[] cstr(String s) {
		return (s + '\0').getBytes(CHARSET);
	}

	public static void main(String[] args) throws Exception {
		Path in = Paths.get(args.length > 0 ? args[0] : "examples/data");
		Path out = Paths.get(args.length > 1 ? args[1] : "out");
		Files.createDirectories(out);

		PlantuneDllApi api = new PlantuneDllApi();
		try (var files = Files.list(in)) {
			for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".csv")).sorted()::iterator) {
				String name = f.getFileName().toString().replaceFirst("\\.csv$", "").toUpperCase();
				check(api, api.putDataFromFile(cstr(name), cstr(f.toAbsolutePath().toString())));
			}
		}
		check(api, api.run());

		int state;
		while ((state = api.getState()) >= 0 && state < 100) {
			System.out.println("progress: " + state);
			Thread.sleep(200);
		}
		System.out.println("progress: " + state);
		if (state < 0)
			fail(api);

		for (String table : OUTPUTS) {
			Path f = out.resolve("DATA_OUT_" + table + ".csv");
			check(api, api.getDataToFile(cstr("DATA_OUT_" + table), cstr(f.toAbsolutePath().toString())));
			System.out.println("written: " + f);
		}
	}

	static void check(PlantuneDllApi api, boolean ok) {
		if (!ok)
			fail(api);
	}

	static void fail(PlantuneDllApi api) {
		ByteBuffer err = ByteBuffer.allocate(api.getErrorLen());
		api.getError(err);
		System.err.println("error " + api.getErrorCode() + ": " + new String(err.array(), CHARSET));
		System.exit(1);
	}
}
