/*
 * Writes one record as a single line and reads it back by splitting on the delimiter, which is
 * taken from the properties on each call. Both directions use OmmFields.layout for field order.
 * The token count must equal the layout size, and blank numeric tokens leave the field untouched.
 */
package bxm.omm.marshaller.support;

import bxm.omm.root.IOmmObject;
import bxm.omm.root.OmmFields;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Delimited records: the fields of {@code @XmlType(propOrder)} joined by the delimiter ("," unless
 * {@link bxm.omm.marshaller.IBxmMarshaller.DelimiterProperties#DELIMITER} is set). In CSV mode a
 * field holding the delimiter, a quote or a line break is quoted, and quotes in it are doubled.
 */
public class DelimitedOmmMarshaller extends AbstractOmmMarshaller {

	private final boolean csv;

	public DelimitedOmmMarshaller(boolean csv) {
		this.csv = csv;
	}

	private String delimiter() {
		Object delimiter = properties.get(DelimiterProperties.DELIMITER);
		return delimiter == null ? "," : delimiter.toString();
	}

	@Override
	public void marshal(Object item, OutputStream out, String encoding) throws Exception {
		IOmmObject omm = (IOmmObject) item;
		String delimiter = delimiter();
		StringBuilder line = new StringBuilder();
		// The separator starts empty and becomes the delimiter after the first field, so no
		// delimiter leads the line.
		String separator = "";
		for (Field f : OmmFields.layout(item.getClass())) {
			line.append(separator);
			separator = delimiter;
			String text = OmmFields.toText(omm.get(f.getName()));
			// Only CSV mode quotes; in plain mode a field holding the delimiter is written as it
			// is, and reading it back yields an extra token and fails the count check.
			if (csv && (text.contains(delimiter) || text.indexOf('"') >= 0 || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0)) {
				// Example: text b"c becomes "b""c".
				text = '"' + text.replace("\"", "\"\"") + '"';
			}
			line.append(text);
		}
		out.write(line.toString().getBytes(encoding));
	}

	@Override
	public Object unmarshal(Class<?> type, byte[] src, String encoding) throws Exception {
		String line = new String(src, encoding);
		String delimiter = delimiter();
		// Pattern.quote makes a delimiter such as "|" literal, and limit -1 keeps trailing empty
		// fields, so "a||" gives three tokens.
		List<String> tokens = csv ? splitCsv(line, delimiter) : Arrays.asList(line.split(Pattern.quote(delimiter), -1));
		List<Field> layout = OmmFields.layout(type);
		if (tokens.size() != layout.size()) {
			throw new IllegalArgumentException(tokens.size() + " fields found where [" + type.getName() + "] has " + layout.size() + ".");
		}
		IOmmObject omm = newRecord(type);
		for (int i = 0; i < tokens.size(); i++) {
			Object value = OmmFields.fromText(layout.get(i).getType(), tokens.get(i));
			if (value != null) {
				omm.set(layout.get(i).getName(), value);
			}
		}
		return omm;
	}

	private static List<String> splitCsv(String line, String delimiter) {
		List<String> tokens = new ArrayList<String>();
		StringBuilder token = new StringBuilder();
		boolean quoted = false;
		int i = 0;
		while (i < line.length()) {
			char c = line.charAt(i);
			// Inside quotes a doubled quote stands for one literal quote and consumes both
			// characters.
			if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				token.append('"');
				i += 2;
			} else if (c == '"' && (quoted || token.length() == 0)) {
				quoted = !quoted;
				i++;
			} else if (!quoted && line.startsWith(delimiter, i)) {
				tokens.add(token.toString());
				token.setLength(0);
				i += delimiter.length();
			} else {
				token.append(c);
				i++;
			}
		}
		// The last token has no delimiter after it, so it is added here; an empty line yields one
		// empty token.
		tokens.add(token.toString());
		return tokens;
	}
}
