/*
 * Tests CsvReader on a UTF-8 file opened by path and on a StringReader with ';' as separator,
 * checking that readCsvLine returns one String array per record and null at the end.
 */
package lanriza.tools.csv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CsvReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsFileRecordsUntilNull() throws IOException {
		File file = tmp.newFile("people.csv");
		Files.write(file.toPath(), "name,city\nann,Zürich\n".getBytes(StandardCharsets.UTF_8));
		CsvReader reader = new CsvReader();
		reader.open(file.getPath(), "UTF-8");
		assertArrayEquals(new String[] { "name", "city" }, reader.readCsvLine());
		assertArrayEquals(new String[] { "ann", "Zürich" }, reader.readCsvLine());
		assertNull(reader.readCsvLine());
		reader.close();
	}

	@Test
	public void quotingAndEmptyFields() throws IOException {
		CsvReader reader = new CsvReader();
		reader.setColumnSeparator(';');
		// In the first record, quotes keep ';' and a line break inside a field, a doubled quote
		// becomes one, and the quoted newline comes back as System.lineSeparator(); the trailing
		// ';' adds an empty last field.
		reader.setReader(new StringReader("a;\"b;c\";\"say \"\"hi\"\"\";\"two\nlines\";;x;\n\"q\"z;a\"b\n\n"));
		assertArrayEquals(new String[] { "a", "b;c", "say \"hi\"", "two" + System.lineSeparator() + "lines", "", "x", "" },
				reader.readCsvLine());
		// Text after a closing quote joins the field; a quote inside an unquoted field is kept.
		assertArrayEquals(new String[] { "qz", "a\"b" }, reader.readCsvLine());
		// The blank line is a record with one empty field, not null; null comes only at the end of
		// input.
		assertArrayEquals(new String[] { "" }, reader.readCsvLine());
		assertNull(reader.readCsvLine());
	}
}
