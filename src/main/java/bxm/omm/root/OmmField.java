package bxm.omm.root;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Layout of one field of a record for the fixed-length marshaller.
 * The order of the fields is the class's {@code @XmlType(propOrder)}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface OmmField {

	/**
	 * @return the field's length in bytes of the file's encoding
	 */
	int length();
}
