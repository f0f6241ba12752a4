/*
 * Exercises the csvUtils command-line entry point end to end by writing inputs into a JUnit
 * temporary directory, calling main with argument arrays, and comparing what it prints. The run
 * helper swaps System.out for a buffer and restores it afterwards, and one test swaps System.in
 * the same way.
 */
package tools.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class csvUtilsTest {
	@TempDir
	Path dir;

	/**
	 * Writing a file with the same name again overwrites it, so every test can reuse "t".
	 */
	private String file(String name, String content) throws Exception{
		return(Files.writeString(dir.resolve(name), content).toString());
	}

	// runs main as a user would and returns the lines printed to System.out, sorted
	private List<String> run(String... args) throws Exception{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush makes sure the buffer holds everything main printed before it is read.
		System.setOut(new PrintStream(buffer, true));
		try {
			csvUtils.main(args);
		} finally {
			// Restoring in finally keeps later tests printing to the real stream even when main
			// throws.
			System.setOut(out);
		}
		// Sorting makes the comparisons independent of the order main prints in; empty output
		// becomes a single empty string.
		String[] lines = buffer.toString().split("\n");
		Arrays.sort(lines);
		return(Arrays.asList(lines));
	}

	/**
	 * Two groups, a and b, of three tab-separated rows each, with the number in the third column.
	 */
	private static final String groups = "a\tx\t3\na\ty\t1\na\tz\t2\nb\tu\t5\nb\tv\t9\nb\tw\t7\n";

	@Test
	public void topAscKeepsTheSmallestPerGroup() throws Exception{
		// Group a's values 3, 1 and 2 keep 1 and 2; group b's 5, 9 and 7 keep 5 and 7.
		assertEquals(List.of("a\ty\t1", "a\tz\t2", "b\tu\t5", "b\tw\t7"), run("topAsc", file("t", groups), "0", "2", "2"));
	}

	@Test
	public void topDescKeepsTheLargestPerGroup() throws Exception{
		assertEquals(List.of("a\tx\t3", "a\tz\t2", "b\tv\t9", "b\tw\t7"), run("topDesc", file("t", groups), "0", "2", "2"));
	}

	@Test
	public void joinFillsMissingKeysWithNA() throws Exception{
		String f1 = file("f1", "k1\tA\nk2\tB\n");
		String f2 = file("f2", "k1\tC\td\nk3\tE\tf\n");
		// The header repeats f2's name once per value column, and a key missing from one file gets
		// N/A for each of that file's columns.
		assertEquals(List.of("k1\tA\tC\td", "k2\tB\tN/A\tN/A", "k3\tN/A\tE\tf", "key\t" + f1 + "\t" + f2 + "\t" + f2), run("join", f1, f2, "0"));
	}

	@Test
	public void leftjoinPrintsEveryMatchOfTheFirstFilesKeys() throws Exception{
		String f1 = file("f1", "k1\tA\nk2\tB\n");
		String f2 = file("f2", "k1\tC\nk3\tE\nk1\tG\n");
		assertEquals(List.of("k1\tA\tC", "k1\tA\tG", "k2\tB\tN/A", "key\t" + f1 + "\t" + f2), run("leftjoin", f1, f2, "0"));
	}

	@Test
	public void joinRefusesDuplicateKeysAndKeysPastTheColumns() throws Exception{
		String f1 = file("f1", "k1\tA\nk2\tB\n");
		String dup = file("dup", "k1\tC\nk1\tG\n");
		assertTrue(assertThrows(Exception.class, () -> run("join", f1, dup, "0")).getMessage().contains("not unique"));
		// Index 2 lies past f1's two columns (0 and 1).
		assertTrue(assertThrows(Exception.class, () -> run("join", f1, f1, "2")).getMessage().contains("key index (2)"));
	}

	@Test
	public void nLargestReadsStandardInput() throws Exception{
		InputStream in = System.in;
		// Of the numbers 4, 10, 2, 8, 6 and 9 in column 1, only the three largest are expected;
		// the one-field "short" line adds nothing to the output.
		System.setIn(new ByteArrayInputStream("x\t4\nx\t10\nshort\nx\t2\nx\t8\nx\t6\nx\t9\n".getBytes()));
		try {
			assertEquals(List.of("10.0", "8.0", "9.0"), run("nLargest", "-", "1", "3"));
		} finally {
			System.setIn(in);
		}
	}

	@Test
	public void countsTabulatesAColumn() throws Exception{
		assertEquals(List.of("a\t3", "b\t3"), run("counts", file("t", groups), "0"));
	}

	@Test
	public void slidingWindowHighLowCountsEachWindow() throws Exception{
		String bed = file("s.bed", "header\n"
				+ "chr1\t100\t101\t0.1\t10\t+\nchr1\t200\t201\t0.9\t2\t+\nchr1\t300\t301\t0.8\t10\t+\nchr1\t400\t401\t0.7\t10\t+\n"
				+ "chr2\t100\t101\t0.2\t10\t+\nchr2\t200\t201\t0.3\t10\t+\n");
		// With two rows per window and a step of one, window chr1 100–201 reports -1 and 0: the
		// 0.1 row counts as low, and the 0.9 row, whose coverage of 2 is below 5, is not counted.
		assertEquals(List.of("chr1\t100\t201\t-1", "chr1\t100\t201\t0", "chr1\t200\t301\t0", "chr1\t200\t301\t1", "chr1\t300\t401\t0", "chr1\t300\t401\t2",
				"chr2\t100\t201\t-2", "chr2\t100\t201\t0"), run("slidingWindowHighLow", bed, "0.5", "5", "2", "1"));
	}
}
