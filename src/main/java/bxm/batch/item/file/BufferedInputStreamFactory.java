package bxm.batch.item.file;

import java.io.BufferedInputStream;
import java.io.IOException;

import org.springframework.core.io.Resource;

/**
 * Interface for buffered input stream creation.
 */
public interface BufferedInputStreamFactory {
	/**
	 * @param resource the resource to read from.
	 * 
	 * @return an instance of {@link BufferedInputStream}
	 * @throws IOException if the resource cannot be opened
	 */
	BufferedInputStream create(Resource resource) throws IOException;
}
