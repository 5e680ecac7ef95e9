package bxm.omm.root;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.XmlType;

/**
 * Field lookup and text conversion shared by the record objects and the marshallers.
 */
public abstract class OmmFields {

	private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<Class<?>, Map<String, Field>>();

	private static final Map<Class<?>, List<Field>> LAYOUTS = new ConcurrentHashMap<Class<?>, List<Field>>();

	/**
	 * @return the instance field of that name declared by the type or its superclasses, or null
	 */
	public static Field field(Class<?> type, String name) {
		Map<String, Field> fields = FIELDS.get(type);
		if (fields == null) {
			fields = new ConcurrentHashMap<String, Field>();
			for (Class<?> c = type; c != null && c != Object.class && c != AbstractOmmObject.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers()) && !fields.containsKey(f.getName())) {
						f.setAccessible(true);
						fields.put(f.getName(), f);
					}
				}
			}
			FIELDS.put(type, fields);
		}
		return fields.get(name);
	}

	/**
	 * @return the fields named by the type's {@code @XmlType(propOrder)}, in that order
	 */
	public static List<Field> layout(Class<?> type) {
		List<Field> layout = LAYOUTS.get(type);
		if (layout == null) {
			XmlType xmlType = type.getAnnotation(XmlType.class);
			if (xmlType == null || xmlType.propOrder().length == 0 || "".equals(xmlType.propOrder()[0])) {
				throw new IllegalArgumentException("record class [" + type.getName() + "] has no @XmlType(propOrder).");
			}
			layout = new ArrayList<Field>();
			for (String name : xmlType.propOrder()) {
				Field f = field(type, name);
				if (f == null) {
					throw new IllegalArgumentException("record class [" + type.getName() + "] has no field [" + name + "].");
				}
				layout.add(f);
			}
			layout = Collections.unmodifiableList(layout);
			LAYOUTS.put(type, layout);
		}
		return layout;
	}

	/**
	 * @return the value as text: numbers in plain notation, null as empty text
	 */
	public static String toText(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString()).toPlainString();
		}
		return value.toString();
	}

	/**
	 * @return the text converted to the type; blank text gives null (the field is left as it is)
	 */
	public static Object fromText(Class<?> type, String text) {
		if (type == String.class) {
			return text;
		}
		String s = text.trim();
		if (s.isEmpty()) {
			return null;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(s);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(s);
		} else if (type == short.class || type == Short.class) {
			return Short.valueOf(s);
		} else if (type == byte.class || type == Byte.class) {
			return Byte.valueOf(s);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(s);
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(s);
		} else if (type == BigDecimal.class) {
			return new BigDecimal(s);
		} else if (type == BigInteger.class) {
			return new BigInteger(s);
		}
		throw new IllegalArgumentException("field type [" + type.getName() + "] is not supported.");
	}
}
