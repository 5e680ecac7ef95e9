/*
 * Writes each layout field as exactly OmmField.length bytes in the given encoding, one after
 * another with no separators. Reading walks the same layout with a running byte offset, so the
 * field order and lengths must match between writer and reader.
 */
package bxm.omm.marshaller.support;

import bxm.omm.root.IOmmObject;
import bxm.omm.root.OmmField;
import bxm.omm.root.OmmFields;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Fixed-length records: the fields of {@code @XmlType(propOrder)}, each {@link OmmField#length()} bytes
 * of the encoding. Text is left aligned and padded with spaces (too long text is cut at a character),
 * numbers are right aligned and padded with zeros, null is all spaces.
 */
public class FixedLengthOmmMarshaller extends AbstractOmmMarshaller {

	@Override
	public void marshal(Object item, OutputStream out, String encoding) throws Exception {
		IOmmObject omm = (IOmmObject) item;
		for (Field f : OmmFields.layout(item.getClass())) {
			out.write(format(omm.get(f.getName()), f, encoding));
		}
	}

	@Override
	public Object unmarshal(Class<?> type, byte[] src, String encoding) throws Exception {
		if (src == null) {
			throw new IllegalArgumentException("no record bytes to read a [" + type.getName() + "] from.");
		}
		IOmmObject omm = newRecord(type);
		int offset = 0;
		for (Field f : OmmFields.layout(type)) {
			int length = length(f);
			// A record shorter than the layout is rejected; bytes past the last field are ignored.
			if (offset + length > src.length) {
				throw new IllegalArgumentException("record of " + src.length + " bytes is shorter than the layout of [" + type.getName() + "].");
			}
			String text = new String(src, offset, length, encoding);
			offset += length;
			// Only trailing spaces are dropped from text, so leading spaces survive; other types
			// are trimmed on both sides in fromText, and blank ones leave the field unset.
			if (f.getType() == String.class) {
				int end = text.length();
				while (end > 0 && text.charAt(end - 1) == ' ') {
					end--;
				}
				text = text.substring(0, end);
			}
			Object value = OmmFields.fromText(f.getType(), text);
			if (value != null) {
				omm.set(f.getName(), value);
			}
		}
		return omm;
	}

	private static byte[] format(Object value, Field f, String encoding) throws Exception {
		int length = length(f);
		boolean number = value instanceof Number;
		String text = OmmFields.toText(value);
		byte[] bytes = text.getBytes(encoding);
		// Numbers that don't fit throw rather than lose digits.
		if (bytes.length > length) {
			if (number) {
				throw new IllegalArgumentException("value [" + text + "] of field [" + f.getName() + "] is longer than " + length + " bytes.");
			}
			// Text is shortened one character at a time and re-encoded, so a multibyte character
			// is never split; the result may be shorter than the field and is space padded.
			while (bytes.length > length) {
				text = text.substring(0, text.length() - 1);
				bytes = text.getBytes(encoding);
			}
		}
		byte[] field = new byte[length];
		Arrays.fill(field, number ? (byte) '0' : (byte) ' ');
		if (!number) {
			System.arraycopy(bytes, 0, field, 0, bytes.length);
		} else if (text.startsWith("-")) {
			field[0] = '-';
			System.arraycopy(bytes, 1, field, length - bytes.length + 1, bytes.length - 1);
		} else {
			System.arraycopy(bytes, 0, field, length - bytes.length, bytes.length);
		}
		return field;
	}

	private static int length(Field f) {
		OmmField ommField = f.getAnnotation(OmmField.class);
		if (ommField == null) {
			// Every layout field needs an @OmmField length, otherwise marshal and unmarshal both
			// fail here.
			throw new IllegalArgumentException("field [" + f.getDeclaringClass().getName() + "." + f.getName() + "] has no @OmmField length.");
		}
		return ommField.length();
	}
}
