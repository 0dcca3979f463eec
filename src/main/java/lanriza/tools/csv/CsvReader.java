/*
 * Reads CSV records one at a time from a file or any Reader, with a configurable column separator
 * and quote character. Call open or setReader before readCsvLine, which returns null at end of
 * input; close releases the reader and any file stream.
 */
package lanriza.tools.csv;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import java.util.Vector;

public class CsvReader {

	protected FileInputStream stream;
	protected BufferedReader outReader;
	protected char columnSeparator;
	protected String lineSeparator;
	protected char stringSeparator;

	public CsvReader() {
		super();
		columnSeparator = ',';
		// Inserted whenever a quoted field runs onto the next line, whatever line break the input
		// actually contained.
		lineSeparator = System.getProperty("line.separator");
		stringSeparator = '"';
	}

	public char getColumnSeparator() {
		return columnSeparator;
	}

	public void setColumnSeparator(char argColumnSeparator) {
		columnSeparator = argColumnSeparator;
	}

	public char getStringSeparator() {
		return stringSeparator;
	}

	public void setStringSeparator(char argStringSeparator) {
		stringSeparator = argStringSeparator;
	}

	public void open(String argFilePath) throws FileNotFoundException {
		open(argFilePath, System.getProperty("file.encoding"));
	}

	public void open(String argFilePath, String argEncoding) throws FileNotFoundException {
		stream = new FileInputStream(argFilePath);
		InputStreamReader reader;
		try {
			reader = new InputStreamReader(stream, argEncoding);
			outReader = new BufferedReader(reader);
		} catch (UnsupportedEncodingException e) {
			// An unknown encoding name falls back to the platform default charset instead of
			// failing.
			reader = new InputStreamReader(stream);
			outReader = new BufferedReader(reader);
		}
	}

	public void setReader(Reader reader) {
		outReader = new BufferedReader(reader);
	}

	/**
	 * Reads one CSV record. Quoted fields may contain column separators,
	 * doubled quote characters and line breaks.
	 * 
	 * @return the fields of the record, or null at end of input
	 * @throws IOException
	 */
	public String[] readCsvLine() throws IOException {
		String strLine;
		StringTokenizer strToken;
		String strItem;
		String strString;
		boolean stringFlag;
		boolean dataEndFlag;
		Vector<String> returnItems;
		String[] returnObject;

		stringFlag = false;
		dataEndFlag = false;
		returnItems = new Vector<String>();

		strLine = outReader.readLine();
		if (strLine == null) {
			return null;
		}

		// Separators come back as tokens, so a,,b yields a , , b and the empty field between them
		// is visible.
		strToken = new StringTokenizer(strLine, String.valueOf(columnSeparator), true);
		while (strToken.hasMoreTokens()) {
			strItem = strToken.nextToken();
			if (strItem.equals(String.valueOf(columnSeparator))) {
				returnItems.add("");
				continue;
			}
			if (strItem.indexOf(stringSeparator) != 0) {
				returnItems.add(strItem);
				// Consumes the separator that follows an unquoted field; a field that ends the
				// line adds no trailing empty field, so a,b gives [a, b].
				if (strToken.hasMoreTokens()) {
					strToken.nextToken();
				} else {
					dataEndFlag = true;
				}
				continue;
			}

			// Separators inside quotes arrive as later outer tokens and are appended as text, so
			// "a,b",c gives a,b and then c.
			strString = strItem.substring(1);
			strItem = "";
			stringFlag = true;
			while (stringFlag) {
				StringTokenizer itemToken = new StringTokenizer(strString, String.valueOf(stringSeparator), true);
				while (itemToken.hasMoreTokens()) {
					String strWork1 = itemToken.nextToken();
					if (strWork1.equals(String.valueOf(stringSeparator))) {
						if (itemToken.hasMoreTokens()) {
							String strWork2 = itemToken.nextToken();
							// A doubled quote adds one literal quote; a quote followed by other
							// text ends the field but keeps that text, so "ab"c gives abc.
							if (strWork2.equals(String.valueOf(stringSeparator))) {
								strItem = strItem + String.valueOf(stringSeparator);
							} else {
								strItem = strItem + strWork2;
								stringFlag = false;
							}
						} else {
							stringFlag = false;
							break;
						}
					} else {
						strItem = strItem + strWork1;
					}
				}

				if (stringFlag) {
					// Without a closing quote, the field continues on the next line; at end of
					// input, the partial field is returned.
					while (!strToken.hasMoreTokens()) {
						strItem = strItem + lineSeparator;
						strLine = outReader.readLine();
						if (strLine == null) {
							stringFlag = false;
							dataEndFlag = true;
							break;
						}
						strToken = new StringTokenizer(strLine, String.valueOf(columnSeparator), true);
					}
					if (strToken.hasMoreTokens()) {
						strString = strToken.nextToken();
					}
				}
			}

			returnItems.add(strItem);
			if (strToken.hasMoreTokens()) {
				strString = strToken.nextToken();
			} else {
				dataEndFlag = true;
			}
		}

		// A line that ends in a separator, or an empty line, gets one final empty field: a,b,
		// gives [a, b, ""].
		if (!dataEndFlag) {
			returnItems.add("");
		}

		returnObject = new String[returnItems.size()];
		System.arraycopy(returnItems.toArray(), 0, returnObject, 0, returnItems.size());

		return returnObject;
	}

	/**
	 * Both fields are set to null, so a second close does nothing.
	 */
	public void close() throws IOException {
		if (outReader != null) {
			outReader.close();
			outReader = null;
		}
		if (stream != null) {
			stream.close();
			stream = null;
		}
	}
}
