package bxm.omm.root;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Base class of record objects: {@link #get(String)} and {@link #set(String, Object)} reach the
 * fields declared by the record class; other names are kept in a map of this instance.
 */
@XmlTransient
public abstract class AbstractOmmObject implements IOmmObject {

	private transient Map<String, Object> dynamicValues;

	@Override
	public Object get(String name) {
		Field field = OmmFields.field(getClass(), name);
		if (field == null) {
			return dynamicValues == null ? null : dynamicValues.get(name);
		}
		try {
			return field.get(this);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void set(String name, Object value) {
		Field field = OmmFields.field(getClass(), name);
		if (field == null) {
			if (dynamicValues == null) {
				dynamicValues = new HashMap<String, Object>();
			}
			dynamicValues.put(name, value);
			return;
		}
		try {
			field.set(this, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
