/*
 * Tests the command-line converter by calling JconvWrap.main with argument arrays and capturing
 * what it prints to standard output. setUp swaps System.out for a PrintStream over one shared byte
 * buffer, and tearDown puts the original back. run() empties that buffer first, so it returns only
 * the bytes from its own call. Input files are written into a JUnit temporary folder in a chosen
 * encoding. Results are compared byte for byte with the same text encoded in the target charset,
 * or with exact message text.
 */
package jp.calvarix.jconv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JconvWrap から起動したときの各機能のテスト<br/>
 * 
 */
public class JconvTest {

	private static final String TEXT = "日本語のテキスト\n二行目です。\n";

	/**
	 * Expected messages are built with the platform line separator rather than a fixed newline.
	 */
	private static final String NL = System.getProperty("line.separator");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private PrintStream stdout;

	@Before
	public void setUp() {
		stdout = System.out;
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
	}

	private String write(String name, String enc) throws IOException {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), TEXT.getBytes(enc));
		return file.getPath();
	}

	private byte[] run(String... args) {
		// Tests such as convertToConsole call run several times, so without the reset earlier
		// output would be included.
		out.reset();
		JconvWrap.main(args);
		return out.toByteArray();
	}

	@Test
	public void convertToFile() throws IOException {
		String src = write("utf8.txt", "UTF-8");
		String dest = new File(tmp.getRoot(), "out.txt").getPath();
		// An empty console result shows that with -o the converted text goes only to the file.
		assertEquals(0, run("-f", "UTF-8", "-t", "MS932", src, "-o", dest).length);
		assertArrayEquals(TEXT.getBytes("MS932"), Files.readAllBytes(new File(dest).toPath()));
	}

	@Test
	public void convertToConsole() throws IOException {
		String src = write("ms932.txt", "MS932");
		assertArrayEquals(TEXT.getBytes("UTF-8"), run("-f", "MS932", "-t", "UTF-8", src));

		// BOM と状態を持つエンコード、基本面外の文字も一つの符号化として出力する
		String text = "あ\ud840\udc0bい\n";
		File utf8 = tmp.newFile("supplementary.txt");
		Files.write(utf8.toPath(), text.getBytes("UTF-8"));
		// The expected bytes come from String.getBytes, so the surrogate pair must come out as one
		// character and UTF-16 output must start with its byte order mark.
		assertArrayEquals(text.getBytes("UTF-16"), run("-f", "UTF-8", "-t", "UTF-16", utf8.getPath()));
		assertArrayEquals(text.getBytes("ISO-2022-JP"), run("-f", "UTF-8", "-t", "ISO-2022-JP", utf8.getPath()));
	}

	@Test
	public void detectEncoding() throws IOException {
		String src = write("sjis.txt", "Shift_JIS");
		// Without -f the source encoding is detected, and here the name comes back in upper case.
		assertEquals("SHIFT_JIS", new Jconv().getEncoding(src));
		assertArrayEquals(TEXT.getBytes("UTF-8"), run("-t", "UTF-8", src));

		File ascii = tmp.newFile("ascii.txt");
		Files.write(ascii.toPath(), "plain text".getBytes("US-ASCII"));
		// Plain ASCII content yields JISAutoDetect rather than a specific charset.
		assertEquals("JISAutoDetect", new Jconv().getEncoding(ascii.getPath()));
	}

	@Test
	public void listHelpVersion() {
		String list = new String(run("-l"));
		assertTrue(list.contains(NL + "UTF-8" + NL));
		assertTrue(list.contains(NL + "Shift_JIS" + NL));
		assertTrue(new String(run("-h")).startsWith("Help" + NL + "Exmple Output Display : jconv -f UTF-8 -t MS932 exmple.log"));
		assertEquals("Version : 1.2.0.0" + NL, new String(run("-v")));
	}

	@Test
	public void refuseBadInput() throws IOException {
		String src = write("in.txt", "UTF-8");
		String missing = new File(tmp.getRoot(), "missing.txt").getPath();
		String usage = NL + "Usage : jconv -h" + NL;
		assertEquals("Argument is Empty" + usage, new String(run()));
		// An unknown option, two input files and a missing -t all give this same message.
		assertEquals("Argument is valid" + usage, new String(run("-x", src)));
		assertEquals("Argument is valid" + usage, new String(run("-t", "UTF-8", src, src)));
		assertEquals("Argument is valid" + usage, new String(run("-f", "UTF-8", src)));
		assertEquals("Input File : Its doesn't exist " + missing + usage, new String(run("-t", "UTF-8", missing)));
		// A directory path is reported as not existing, like a missing file.
		assertEquals("Input File : Its doesn't exist " + tmp.getRoot().getPath() + usage,
				new String(run("-t", "UTF-8", tmp.getRoot().getPath())));
		// This error, unlike the others, has no usage hint after it.
		assertEquals("Unsupported Encoding : NO-SUCH-ENC" + NL, new String(run("-f", "NO-SUCH-ENC", "-t", "UTF-8", src)));
	}
}
