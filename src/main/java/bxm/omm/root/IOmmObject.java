package bxm.omm.root;

/**
 * A record object whose layout fields can be read and written by name.
 * Names that are no field of the record are kept per instance as dynamic values
 * (e.g. the readers' "_IS_LAST_READER_ITEM_" mark).
 */
public interface IOmmObject {

	/**
	 * @param name a field name of the record, or the name of a dynamic value
	 * @return the value, or null if no value of that name was set
	 */
	Object get(String name);

	/**
	 * @param name a field name of the record, or the name of a dynamic value
	 * @param value the value to set
	 */
	void set(String name, Object value);
}
