/*
 * Runs the converter as its own java process in a fresh temporary folder for each test, feeds its
 * standard input and keeps its merged output in out. Each test then checks the exit status, the
 * printed messages and the CSV files written into that folder. The expected rows come from one
 * small XES log, read plain, gzipped and zipped, plus an MXML variant, and are always split into a
 * training file and a test file. The program's column order is left free, so rows reorders each
 * file's fields into a known order before comparing. The last test calls this package's pair sort
 * directly, in the same JVM.
 */
package test.xes2csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.StringJoiner;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program in a child JVM as users start it, one test a job of the whole scope.
 */
public class Xes2CsvTest {
	/** Five traces, the second one empty and without the case key "k" that the log declares global. */
	private static final String LOG = "<log xmlns=\"http://www.xes-standard.org/\"><global scope=\"trace\"><string key=\"k\" value=\"\"/></global>"
		+ "<string key=\"concept:name\" value=\"log\"/>"
		+ "<trace><string key=\"concept:name\" value=\"c0\"/><string key=\"k\" value=\"x\"/>" + event("a", 1, "10") + event("b", 2, "12") + "</trace>"
		+ "<trace><string key=\"concept:name\" value=\"c1\"/></trace>"
		+ "<trace><string key=\"concept:name\" value=\"c2\"/><string key=\"k\" value=\"y\"/>" + event("c", 3, "11") + "</trace>"
		+ "<trace><string key=\"concept:name\" value=\"c3\"/><string key=\"k\" value=\"z\"/>" + event("d", 4, "09") + "</trace>"
		+ "<trace><string key=\"concept:name\" value=\"c4\"/><string key=\"k\" value=\"w\"/>" + event("e", 5, "08") + "</trace></log>";
	/**
	 * "eventID " keeps its trailing space. Case columns hold trace attributes and event columns
	 * hold event attributes.
	 */
	private static final String[] COLUMNS = { "eventID ", "case concept:name", "case k", "event concept:name", "event n", "event time:timestamp" };
	/**
	 * Rows follow timestamp order across cases, not case order, so c3 at 09 comes first. Each
	 * eventID equals trace index × 2^32 + event index, and the empty c1 is still counted: c3 is
	 * trace 3, event 0, giving 3 × 4294967296 = 12884901888. Strings are quoted, while the int n
	 * and the time are not.
	 */
	private static final List<String> TRAINING = List.of("\"12884901888\",\"c3\",\"z\",\"d\",4,01-01-2020 09:00:00.000",
		"\"0\",\"c0\",\"x\",\"a\",1,01-01-2020 10:00:00.000",
		"\"8589934592\",\"c2\",\"y\",\"c\",3,01-01-2020 11:00:00.000",
		"\"1\",\"c0\",\"x\",\"b\",2,01-01-2020 12:00:00.000");
	/**
	 * Only the last trace, c4, goes to the test file, even though its event is the earliest.
	 */
	private static final List<String> TEST = List.of("\"17179869184\",\"c4\",\"w\",\"e\",5,01-01-2020 08:00:00.000");

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private String out;

	private static String event(String name, int n, String hour) {
		return "<event><string key=\"concept:name\" value=\"" + name + "\"/><int key=\"n\" value=\"" + n + "\"/>"
			+ "<date key=\"time:timestamp\" value=\"2020-01-01T" + hour + ":00:00.000+00:00\"/></event>";
	}

	private Path path(String name) {
		return dir.getRoot().toPath().resolve(name);
	}

	/**
	 * Starts the program in the test folder with the given standard input and returns its exit status.
	 */
	private int run(String input, String... args) throws Exception {
		// The child uses this JVM's java binary and class path, with UTC as its zone, so
		// 10:00+00:00 always prints as 01-01-2020 10:00:00.000.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-Duser.timezone=UTC", "-cp", System.getProperty("java.class.path"), Xes2Csv.class.getName()));
		command.addAll(List.of(args));
		// Relative names in args and the default output names resolve in the test folder, and
		// error messages can be searched in out.
		Process p = new ProcessBuilder(command).directory(dir.getRoot()).redirectErrorStream(true).start();
		// Closing the stream gives the child end of input, so an overwrite prompt reads the given
		// line instead of waiting.
		try (OutputStream in = p.getOutputStream()) {
			in.write(input.getBytes());
		}
		// Output is drained before waitFor, so a child that fills the pipe cannot block both
		// processes.
		out = new String(p.getInputStream().readAllBytes());
		return p.waitFor();
	}

	/**
	 * The rows of a CSV file, their fields put in the order of the given columns, which must be
	 * the header's, eventID first.
	 */
	private List<String> rows(String file, String separator, String... columns) throws IOException {
		List<String> lines = Files.readAllLines(path(file));
		List<String> header = List.of(lines.get(0).split(separator));
		List<String> quoted = new ArrayList<>();
		for (String c : columns) {
			quoted.add("\"" + c + "\"");
		}
		// The names must be the expected ones, quoted, in any order; only eventID is pinned to the
		// first place.
		assertEquals(Set.copyOf(quoted), Set.copyOf(header));
		assertEquals(quoted.get(0), header.get(0));
		List<String> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			// The -1 limit keeps trailing empty fields, so field positions stay aligned with the
			// header.
			String[] fields = line.split(separator, -1);
			StringJoiner row = new StringJoiner(",");
			for (String c : quoted) {
				// Fields are picked by their position in this file's header, so the row follows
				// the order of columns.
				row.add(fields[header.indexOf(c)]);
			}
			rows.add(row.toString());
		}
		return rows;
	}

	@Test
	public void convertsWithExplicitNames() throws Exception {
		Files.writeString(path("log.xes"), LOG);
		assertEquals(out, 0, run("", "log.xes", "tr.csv", "te.csv"));
		assertEquals(TRAINING, rows("tr.csv", ",", COLUMNS));
		assertEquals(TEST, rows("te.csv", ",", COLUMNS));
	}

	@Test
	public void fourthArgumentIsTheSeparator() throws Exception {
		Files.writeString(path("log.xes"), LOG);
		assertEquals(out, 0, run("", "log.xes", "tr.csv", "te.csv", ";"));
		assertEquals(TRAINING, rows("tr.csv", ";", COLUMNS));
		assertEquals(TEST, rows("te.csv", ";", COLUMNS));
	}

	@Test
	public void oneArgumentNamesTheOutputsAfterTheLog() throws Exception {
		// The expected log-training.csv and log-test.csv show that the whole .xes.gz suffix is
		// dropped from the output names.
		try (OutputStream gz = new GZIPOutputStream(Files.newOutputStream(path("log.xes.gz")))) {
			gz.write(LOG.getBytes());
		}
		assertEquals(out, 0, run("", "log.xes.gz"));
		assertEquals(TRAINING, rows("log-training.csv", ",", COLUMNS));
		assertEquals(TEST, rows("log-test.csv", ",", COLUMNS));
	}

	@Test
	public void readsZippedXesAndMxml() throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(path("log.xez")))) {
			zip.putNextEntry(new ZipEntry("log.xes"));
			zip.write(LOG.getBytes());
		}
		assertEquals(out, 0, run("", "log.xez", "tr.csv", "te.csv"));
		assertEquals(TRAINING, rows("tr.csv", ",", COLUMNS));

		Files.writeString(path("log.mxml"), "<WorkflowLog><Process id=\"p\">"
			+ "<ProcessInstance id=\"i0\"><Data><Attribute name=\"k\">x</Attribute></Data>" + entry("a", "10") + entry("b", "09") + "</ProcessInstance>"
			+ "<ProcessInstance id=\"i1\"><Data><Attribute name=\"k\">y</Attribute></Data>" + entry("c", "08") + "</ProcessInstance></Process></WorkflowLog>");
		// With one argument, this run writes log-training.csv and log-test.csv rather than the
		// tr.csv of the first run.
		assertEquals(out, 0, run("", "log.mxml"));
		// EventType and Originator supply lifecycle:transition and org:resource. Event n comes
		// from a Data attribute, so it is a quoted string.
		String[] columns = { "eventID ", "case concept:name", "case k", "event concept:name", "event lifecycle:transition",
			"event org:resource", "event time:timestamp", "event n" };
		// Entry b at 09 precedes a at 10, so ids 1 and 0 appear in that order. Instance i1 gives 1
		// × 2^32 = 4294967296.
		assertEquals(List.of("\"1\",\"i0\",\"x\",\"b\",\"complete\",\"ann\",01-01-2020 09:00:00.000,\"b\"",
			"\"0\",\"i0\",\"x\",\"a\",\"complete\",\"ann\",01-01-2020 10:00:00.000,\"a\""), rows("log-training.csv", ",", columns));
		assertEquals(List.of("\"4294967296\",\"i1\",\"y\",\"c\",\"complete\",\"ann\",01-01-2020 08:00:00.000,\"c\""),
			rows("log-test.csv", ",", columns));
	}

	private static String entry(String name, String hour) {
		return "<AuditTrailEntry><Data><Attribute name=\"n\">" + name + "</Attribute></Data><WorkflowModelElement>" + name
			+ "</WorkflowModelElement><EventType>complete</EventType><Timestamp>2020-01-01T" + hour
			+ ":00:00.000+00:00</Timestamp><Originator>ann</Originator></AuditTrailEntry>";
	}

	@Test
	public void asksBeforeOverwriting() throws Exception {
		Files.writeString(path("log.xes"), LOG);
		Files.writeString(path("tr.csv"), "old");
		// Only tr.csv exists, so there is one question; answering n gives status 255 and leaves
		// the old content in place.
		assertEquals(255, run("n\n", "log.xes", "tr.csv", "te.csv"));
		assertTrue(out, out.contains("CSV file tr.csv already exist. Overwrite? (Y/N)"));
		assertEquals("old", Files.readString(path("tr.csv")));
		assertEquals(out, 0, run("Y\n", "log.xes", "tr.csv", "te.csv"));
		assertEquals(TRAINING, rows("tr.csv", ",", COLUMNS));
	}

	@Test
	public void refusesWithAMessage() throws Exception {
		Files.writeString(path("log.xes"), LOG);
		Files.writeString(path("bad.xes"), "<log>");
		Files.writeString(path("empty.xes"), "<log/>");
		Files.writeString(path("two.mxml"), "<WorkflowLog><Process/><Process/></WorkflowLog>");
		// Each case is the expected message fragment followed by the arguments; 0, 2 and 5
		// arguments all draw the usage text.
		String[][] cases = {
			{ "This tool expects" },
			{ "This tool expects", "log.xes", "tr.csv" },
			{ "This tool expects", "log.xes", "tr.csv", "te.csv", ",", "x" },
			{ "first argument did not match", "log.txt" },
			{ "Could not find the specified log file.", "no.xes" },
			{ "second argument did not match", "log.xes", "tr.txt", "te.csv" },
			{ "third argument did not match", "log.xes", "tr.csv", "te.txt" },
			{ "Could not load XES file. The Exception thrown was:", "bad.xes" },
			{ "Could not load XES file. Log contains no traces.", "empty.xes" },
			{ "multiple logs were found", "two.mxml" } };
		for (String[] c : cases) {
			// java.util.Arrays is written out in full because the simple name Arrays resolves to
			// this package's pair sort used below.
			assertEquals(out, 255, run("", java.util.Arrays.copyOfRange(c, 1, c.length)));
			assertTrue(out, out.contains(c[0]));
		}
	}

	@Test
	public void sortKeepsPairsTogether() {
		// The fixed seed makes every run identical, and keys from 0 to 9 give many equal keys.
		Random random = new Random(7);
		for (int n : new int[]{ 7, 30, 200 }) {
			long[] keys = new long[n];
			long[] slave = new long[n];
			for (int i = 0; i < n; i++) {
				keys[i] = random.nextInt(10);
				// Example: key 3 at index 5 gives 3005, so 3005 / 1000 recovers the key this value
				// must still sit beside after sorting.
				slave[i] = keys[i] * 1000 + i;
			}
			Arrays.sort(keys, slave);
			for (int i = 0; i < n; i++) {
				// The order among equal keys is not checked.
				assertTrue(i == 0 || keys[i - 1] <= keys[i]);
				assertEquals(keys[i], slave[i] / 1000);
			}
		}
	}
}
