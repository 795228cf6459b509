/*
 * Converts a text file from one character encoding to another and writes the result to a file or
 * to standard output. main passes the arguments to exec, which parses the flags and checks the
 * input file. If -f is absent, exec asks getEncoding for the source encoding. It then copies the
 * file one character at a time through a decoding reader and an encoding writer. getEncoding feeds
 * leading chunks of the file to UniversalDetector and returns its guess, or "JISAutoDetect" when
 * there is none. The -l, -h and -v options print their output and return as soon as they are
 * parsed.
 */
package jp.calvarix.jconv;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * ファイルエンコード変換クラス<br/>
 * 
 */
public class Jconv {

	/**
	 * メインメソッド<br/>
	 * 
	 * @param args
	 *            [入力ファイル] [引数] ... or [-h] or [-v]
	 */
	public static void main(String[] args) {
		new Jconv().exec(args);
	}

	/**
	 * @param args
	 *            [入力ファイル] [引数] ...
	 */
	public void exec(String[] args) {
		String srcFilePath = null;
		String destFilePath = null;
		String fromEnc = null;
		String toEnc = null;
		// flg holds the last option that expects a value; the next plain argument becomes that
		// value and clears it.
		String flg = null;

		try {
			// 入力チェック
			if (args == null || args.length == 0) {
				throw new IllegalArgumentException("Argument is Empty");
			} else {
				for (int ii = 0; ii < args.length; ii++) {
					// Arguments are trimmed, so blank ones are skipped, and option names match in
					// any case.
					String arg = args[ii].trim();
					if ("".equals(arg)) {
						// Do Nothing
					} else if (arg.startsWith("-")) {
						// These only record the pending flag: a second flag before a value
						// replaces it, and a flag left at the end is ignored, so "-f -t MS932"
						// sets only toEnc.
						if ("-f".equalsIgnoreCase(arg)) {
							flg = arg;
						} else if ("-t".equalsIgnoreCase(arg)) {
							flg = arg;
						} else if ("-o".equalsIgnoreCase(arg)) {
							flg = arg;
						} else if ("-l".equalsIgnoreCase(arg)) {
							// Each charset's display name and every alias go into a TreeSet, so
							// duplicates collapse and the list prints sorted.
							Map<String, Charset> map = Charset.availableCharsets();
							// 重複を除いてソート
							Set<String> encodeTreeSet = new TreeSet<String>();

							for (String key : map.keySet()) {
								Charset enc = map.get(key);
								encodeTreeSet.add(enc.displayName());
								for (String elm : enc.aliases()) {
									encodeTreeSet.add(elm);
								}
							}

							Iterator<String> itr = encodeTreeSet.iterator();
							while (itr.hasNext()) {
								System.out.println(itr.next());
							}

							return;
						} else if ("-h".equalsIgnoreCase(arg)) {
							System.out.println("Help");
							System.out.println("Exmple Output Display : jconv -f UTF-8 -t MS932 exmple.log");
							System.out
									.println("Exmple Output File    : jconv -f UTF-8 -t MS932 exmple.log -o exmple_out.log");
							System.out.println("Exmple Encode Auto : jconv -t MS932 exmple.log");
							System.out.println("-f : From Encode");
							System.out.println("-t : To Encode");
							System.out.println("-o : Output File Path");
							System.out.println("-l : Encode List");
							System.out.println("-h : Help");
							System.out.println("-v : Version");
							return;
						} else if ("-v".equalsIgnoreCase(arg)) {
							System.out.println("Version : 1.2.0.0");
							return;
						} else {
							throw new IllegalArgumentException("Argument is valid");
						}
					} else {
						// A plain argument with no pending flag is the input path; a second one is
						// rejected.
						if (flg == null) {
							// 入力ファイル
							if (srcFilePath == null) {
								srcFilePath = arg;
							} else {
								throw new IllegalArgumentException("Argument is valid");
							}
						} else {
							// 引数解析
							if ("-f".equalsIgnoreCase(flg)) {
								fromEnc = arg;
								flg = null;
							} else if ("-t".equalsIgnoreCase(flg)) {
								toEnc = arg;
								flg = null;
							} else if ("-o".equalsIgnoreCase(flg)) {
								destFilePath = arg;
								flg = null;
							}
						}
					}
				}
			}

			// 入力ファイルと変換先エンコードは必須
			if (srcFilePath == null || toEnc == null) {
				// fromEnc may be missing because it can be detected, but the target encoding
				// cannot.
				throw new IllegalArgumentException("Argument is valid");
			} else {
				File srcFile = new File(srcFilePath);
				// Missing, directory and unreadable inputs all report the same message.
				if (!srcFile.exists()) {
					// ファイルエラー
					throw new IllegalArgumentException("Input File : Its doesn't exist " + srcFilePath);
				}
				if (!srcFile.isFile()) {
					// 指定されたのはディレクトリ
					throw new IllegalArgumentException("Input File : Its doesn't exist " + srcFilePath);
				}
				if (!srcFile.canRead()) {
					// 読み込み権限なし
					throw new IllegalArgumentException("Input File : Its doesn't exist " + srcFilePath);
				}
			}
		} catch (IllegalArgumentException e) {
			System.out.println(e.getMessage());
			System.out.println("Usage : jconv -h");
			return;
		}

		if (fromEnc == null) {
			try {
				// ファイルエンコード
				fromEnc = getEncoding(srcFilePath);
			} catch (IllegalArgumentException e) {
				System.out.println(e.getMessage());
				System.out.println("Usage : jconv -h");
				return;
			}
		}

		BufferedReader reader = null;
		BufferedWriter writer = null;

		try {
			// リソース作成
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(srcFilePath), fromEnc));

			if (destFilePath != null) {
				// 変換先エンコードを確かめてから出力ファイルを開く
				"".getBytes(toEnc);
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destFilePath), toEnc));

				int data;
				// read returns one UTF-16 char as an int, or -1 at end of input.
				while ((data = reader.read()) != -1) {
					writer.write(data);
				}

				writer.flush();
			} else {
				int data;
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				writer = new BufferedWriter(new OutputStreamWriter(byteArrayOutputStream, toEnc));

				while ((data = reader.read()) != -1) {

					// On the stdout path, each char is encoded into the emptied byte buffer and
					// flushed so its bytes can be copied to System.out right away.
					byteArrayOutputStream.reset();
					writer.write(data);
					writer.flush();

					System.out.write(byteArrayOutputStream.toByteArray());
				}

				// Closing the writer pushes out any bytes the encoder still holds, so the buffer
				// is emptied first to collect only those.
				byteArrayOutputStream.reset();
				writer.close();
				System.out.write(byteArrayOutputStream.toByteArray());
			}
		} catch (UnsupportedEncodingException e) {
			System.out.println("Unsupported Encoding : " + e.getMessage());
		} catch (IOException e) {
			System.out.println("Error : " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * サードパーティーのライブラリを使ってエンコード検出<br/>
	 * 
	 * @param path
	 *            ファイルパス
	 * @return エンコード名
	 */
	public String getEncoding(String path) {
		String ret = null;

		BufferedInputStream inputStream = null;

		try {
			// Reading stops at end of file or once the detector reports it is done, so large files
			// need not be read fully.
			byte[] buf = new byte[4096];
			inputStream = new BufferedInputStream(new FileInputStream(path));

			UniversalDetector detector = new UniversalDetector(null);

			int nread;
			while ((nread = inputStream.read(buf)) != -1 && !detector.isDone()) {
				detector.handleData(buf, 0, nread);
			}

			// dataEnd makes the detector settle on a result from the bytes it has received.
			detector.dataEnd(); // 入力終了を通知

			if ((ret = detector.getDetectedCharset()) == null) {
				// A null result means no guess. The fallback name is passed as fromEnc to
				// InputStreamReader, so a runtime without it gives "Unsupported Encoding".
				ret = "JISAutoDetect";
			}

			detector.reset();

		} catch (IOException e) {
			// A read failure also falls back, and exec then reports any error when it opens the
			// file itself.
			ret = "JISAutoDetect";
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}

		return ret;
	}
}
