/*
 * Converts an XES or MXML event log into training and test CSV files with one row per event in
 * timestamp order. After checking arguments and confirming overwrites, main parses the log. In one
 * pass it gathers the attribute keys shared by every trace and by every event, and packs each
 * event's trace and event index into a long key. Arrays.sort orders the keys by timestamp; each
 * key then picks its writer and is decoded to the trace and event whose attributes fill a row
 * under writeHeader's columns.
 */
package test.xes2csv;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.deckfour.xes.extension.std.XTimeExtension;
import org.deckfour.xes.in.XUniversalParser;
import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XAttributeLiteral;
import org.deckfour.xes.model.XAttributeTimestamp;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;

public class Xes2Csv {
	private static final boolean ANONYMIZE = false;
	
	private static final String[] caseKeys = new String[]{ "concept:name" };
	private static final String[] eventKeys = new String[]{ "org:resource", "name", "o_resource", "id" };


	private static final String MESSAGE = "This tool expects three or four arguments. First the XES file name " +
		"(extensions: xes, xes, or xes.gz) of the input and then the csv filenames of the training and test output. " +
		"Optionally, the separator charater is specified (default:\",\"). " +
		"If only 1 parameter is specified, the CSV filenames are derived from it.";

	private static final DateFormat FORMAT = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");

	/**
	 * Column separator for both files; the optional fourth argument replaces it.
	 */
	private static String SEPARATOR = ",";

	private static int id;

	public static void main(String[] args) {
		// Error handling & command-line parsing
		if(args.length < 1 || args.length == 2 || args.length > 4) {
			System.out.println(MESSAGE);
			System.exit(-1);
		}

		if (!args[0].endsWith(".xes") && !args[0].endsWith(".xes.gz") && !args[0].endsWith(".xez") && !args[0].endsWith(".mxml")) {
			System.out.println(MESSAGE);
			System.out.println("The extension of the first argument did not match these requirements. (xes, xes.gz, xez, mxml files are supported)");
			System.exit(-1);
		}

		File logFile = new File(args[0]);
		if(!logFile.exists()) {
			System.out.println("Could not find the specified log file.");
			System.exit(-1);
		}

		File csvTrainFile;
		File csvTestFile;

		if (args.length == 1) {
			if (args[0].endsWith(".xes.gz")) {
				// Seven characters is the length of ".xes.gz", so "log.xes.gz" yields
				// "log-training.csv" and "log-test.csv".
				csvTrainFile = new File(args[0].substring(0, args[0].length()-7) + "-training.csv");
				csvTestFile = new File(args[0].substring(0, args[0].length()-7) + "-test.csv");
			} else {
				// Other extensions are cut at the last dot, so "log.mxml" gives
				// "log-training.csv".
				csvTrainFile = new File(args[0].substring(0, args[0].lastIndexOf('.')) + "-training.csv");
				csvTestFile = new File(args[0].substring(0, args[0].lastIndexOf('.')) + "-test.csv");				
			}
		} else {
			if (!args[1].endsWith(".csv")) {
				System.out.println(MESSAGE);
				System.out.println("The extension of the second argument did not match these requirements.");
				System.exit(-1);
			}
			if (!args[2].endsWith(".csv")) {
				System.out.println(MESSAGE);
				System.out.println("The extension of the third argument did not match these requirements.");
				System.exit(-1);
			}
			csvTrainFile = new File(args[1]);
			csvTestFile = new File(args[2]);
			if (args.length == 4) {
				SEPARATOR = args[3];
			}
		}



		/* START ACTUAL PROGRAM HERE */
		confirmOverwrite(csvTrainFile);
		confirmOverwrite(csvTestFile);

		// Outputs are confirmed before parsing, so declining an overwrite exits without loading
		// the log.
		XUniversalParser parser = new XUniversalParser();
		XLog log = null;

		System.out.print("Loading XES file: ");
		long t1 = System.currentTimeMillis();
		try {
			Collection<XLog> logs = parser.parse(logFile);
			if(logs.size() != 1) {
				System.out.println("Could not load XES file. Either no log was declared, or multiple logs were found.");
				System.exit(-1);
			}
			log = logs.iterator().next();
			if (log.isEmpty()) {
				System.out.println("Could not load XES file. Log contains no traces.");
				System.exit(-1);
			}
		} catch (Exception e) {
			System.out.println("Could not load XES file. The Exception thrown was:");
			e.printStackTrace();
			System.exit(-1);
		}
		long t2 = System.currentTimeMillis();
		System.out.println(t2 - t1 + " milliseconds.");


		System.out.print("Identifying global attributes: ");
		Set<String> caseAttributes = new HashSet<>();
		Set<String> eventAttributes = null;
		TLongList events = new TLongArrayList();
		TLongList timestamps = new TLongArrayList();

		// Case attributes start from the first trace's keys and are narrowed to those every trace
		// has.
		caseAttributes.addAll(log.get(0).getAttributes().keySet());
		long t = 0;
		// The first four fifths of traces, rounded down, go to training; with 10 traces splitAt is
		// 8, so traces 0 to 7 are training and 8 and 9 are test.
		int splitAt = (log.size() * 4)/5;
		for (XTrace trace : log) {
			caseAttributes.retainAll(trace.getAttributes().keySet());
			if (trace.isEmpty()) {
				// Empty traces still use up a trace index, so indices match log.get positions, but
				// they add no events.
				t++;
				continue;
			}
			long e = 0;
			Set<String> localEventAttributes = new HashSet<>(trace.get(0).getAttributes().keySet());
			for (XEvent event : trace) {
				// trace index in the upper 32 bits, event index in the lower; test events are stored negated
				if (t < splitAt) { 
					events.add(t << 32 | e);
				} else { 
					// Subtracting one keeps trace 0, event 0 apart from training: its test key is
					// -1. Trace 3, event 5 gives 12884901893 for training and -12884901894 for
					// test.
					events.add(-(t << 32 | e) - 1);
				}
				// Timestamps are appended in the same order as the keys, so index i of both lists
				// refers to the same event.
				timestamps.add(XTimeExtension.instance().extractTimestamp(event).getTime());
				e++;
				localEventAttributes.retainAll(event.getAttributes().keySet());
			}
			// The event attribute set is the intersection over all non-empty traces; it stays null
			// if no trace has events, hence the empty fallback below.
			if (eventAttributes == null) {
				eventAttributes = localEventAttributes;
			} else {
				eventAttributes.retainAll(localEventAttributes);
			}
			t++;
		}
		if (eventAttributes == null) {
			eventAttributes = new HashSet<>();
		}
		// Keys the log declares global are added after the intersection, even when some traces or
		// events lack them.
		for (XAttribute a : log.getGlobalTraceAttributes()) {
			caseAttributes.add(a.getKey());
		}
		for (XAttribute a : log.getGlobalEventAttributes()) {
			eventAttributes.add(a.getKey());
		}
		long t3 = System.currentTimeMillis();
		System.out.println(t3 - t2 + " milliseconds.");
		
		System.out.print("Sorting the log: ");
		long[] events2 = events.toArray();
		events.clear();
		events = null; 
		long[] timestamps2 = timestamps.toArray();
		timestamps.clear();
		timestamps = null;
		// Sorts timestamps ascending and moves the event keys with them; only the resulting key
		// order is used afterwards.
		Arrays.sort(timestamps2, events2);
		timestamps2 = null;
		long t4 = System.currentTimeMillis();
		System.out.println(t4 - t3 + " milliseconds.");

		System.out.print("Writing CSV file: ");
		PrintWriter writer_train = null;
		PrintWriter writer_test = null;
		try {
			writer_train = new PrintWriter(new BufferedOutputStream(new FileOutputStream(csvTrainFile)));
			writer_test = new PrintWriter(new BufferedOutputStream(new FileOutputStream(csvTestFile)));

			writeHeader(caseAttributes, eventAttributes, writer_train);
			writeHeader(caseAttributes, eventAttributes, writer_test);

			// A negative key goes to the test writer after its negation is undone; any other key
			// goes to training. The printed ID is the decoded trace-and-event value.
			for(long evt : events2) {
				PrintWriter writer;
				if (evt < 0) {
					evt = -evt - 1;
					writer = writer_test;
				} else {
					writer = writer_train;
				}
				writer.print("\"");
				writer.print(Long.toString(evt));
				writer.print("\"");
				writer.print(SEPARATOR);
				
				// The upper 32 bits select the trace, and the mask keeps the lower 32 bits as
				// the event index.
				XTrace trace = log.get((int) (evt >>> 32));
				XEvent event = trace.get((int) (evt & 0xFFFFFFFFL));
				
				// Columns follow the same set iteration as the header, which keeps values under
				// their headings since neither set changes after the header is written.
				for (String key : caseAttributes) {
					writer.print("\"");
					writer.print(trace.getAttributes().get(key).toString());
					writer.print("\"");
					writer.print(SEPARATOR);
				}
				for (Iterator<String> it = eventAttributes.iterator(); it.hasNext();) {
					String key = it.next();
					XAttribute a = event.getAttributes().get(key);
					String val = a.toString();
					// Literals are quoted, timestamps are reformatted with FORMAT, and other
					// attribute types are printed unquoted via toString.
					if (a instanceof XAttributeLiteral) {
						writer.print("\"");
						writer.print(val);
						writer.print("\"");
					} else if (a instanceof XAttributeTimestamp) {
						writer.print(FORMAT.format(((XAttributeTimestamp)a).getValue()));
					} else {
						writer.print(val);
					}
					if (it.hasNext()) {
						writer.print(SEPARATOR);
					} else {
						writer.println();
					}
				}
			}
		} catch (IOException e) {
			System.out.println("Could not write to CSV file. The Exception thrown was:");
			e.printStackTrace();
			System.exit(-1);
		} finally {
			// Both writers are closed even when writing fails; either may be null if opening its
			// file threw.
			if (writer_train != null) {
				writer_train.close();
			}
			if (writer_test != null) {
				writer_test.close();				
			}
		}

		long t5 = System.currentTimeMillis();
		System.out.println(t5 - t4 + " milliseconds.");
		System.out.println("Done.");
	}

	/**
	 * Prompts only when the file exists, and exits unless the reply is y or Y; end of input or a
	 * read failure also exits.
	 */
	private static void confirmOverwrite(File csvFile) {
		if (csvFile.exists()) {
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			System.out.print("CSV file " + csvFile.getName() + " already exist. Overwrite? (Y/N)");
			try {
				String answer = br.readLine();
				if (answer == null || !answer.equalsIgnoreCase("y")) {
					System.exit(-1);	
				}	
			} catch (IOException e) {
				System.out.println("Failed to read input.");
				System.exit(-1);
			}
			System.out.println();
		}		
	}

	/**
	 * Writes the ID column, then a "case " column per case key and an "event " column per event
	 * key, ending the line after the last event column.
	 */
	private static void writeHeader(Set<String> caseAttributes, Set<String> eventAttributes, PrintWriter writer) {
		writer.print("\"");
		writer.print("eventID ");
		writer.print("\"");
		writer.print(SEPARATOR);
		for (String key : caseAttributes) {
			writer.print("\"");
			writer.print("case ");
			writer.print(key);
			writer.print("\"");
			writer.print(SEPARATOR);
		}
		for (Iterator<String> it = eventAttributes.iterator(); it.hasNext();) {
			writer.print("\"");
			writer.print("event ");
			writer.print(it.next());
			writer.print("\"");
			if (it.hasNext()) {
				writer.print(SEPARATOR);
			} else {
				writer.println();
			}
		}
	}
}
