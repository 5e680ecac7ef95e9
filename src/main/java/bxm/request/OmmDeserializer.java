/*
 * Reads one serialized object with class resolution limited to a fixed allow list. Every class
 * descriptor in the stream, including superclasses and array types, must appear there by exact
 * name. Allowed classes are looked up through the given class loader first; proxy classes are
 * rejected outright.
 */
package bxm.request;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 네트워크로 받은 직렬화 객체(On-Demand 배치 명령)를 주어진 클래스로더로 읽는다. 허용된 클래스만 읽는다.
 */
public class OmmDeserializer extends ObjectInputStream {

	/**
	 * Names are exact binary names, so arrays use the "[L...;" form; java.lang.Enum is needed
	 * because enums carry it as their superclass descriptor.
	 */
	private static final Set<String> ALLOWED_CLASSES = new HashSet<String>(Arrays.asList(
			"bxm.container.OnDemandJobCommand", "bxm.container.OnDemandStatus", "bxm.container.OnDemandCommandOption",
			"java.lang.Enum", "java.lang.String", "[Ljava.lang.String;", "java.util.HashSet", "java.util.LinkedHashSet",
			"java.util.EnumSet$SerializationProxy", "[Ljava.lang.Enum;"));

	private final ClassLoader classLoader;

	public OmmDeserializer(InputStream in, ClassLoader classLoader) throws IOException {
		super(in);
		this.classLoader = classLoader;
	}

	public Object deserialize() throws IOException, ClassNotFoundException {
		return readObject();
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		// The check runs before any loading, so a class not on the list is never loaded and the
		// read fails with InvalidClassException.
		if (!ALLOWED_CLASSES.contains(desc.getName())) {
			throw new InvalidClassException(desc.getName(), "class is not allowed to be deserialized.");
		}
		try {
			// false means the class is not initialized while being resolved.
			return Class.forName(desc.getName(), false, classLoader);
		} catch (ClassNotFoundException e) {
			// If the given loader lacks the class, ObjectInputStream's own lookup is tried; the
			// name has already passed the allow list.
			return super.resolveClass(desc);
		}
	}

	@Override
	protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
		throw new InvalidClassException("proxy classes are not allowed to be deserialized.");
	}
}
