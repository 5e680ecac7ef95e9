package bxm.batch.item.file;

import java.io.BufferedInputStream;
import java.io.IOException;

import org.springframework.batch.item.file.BufferedReaderFactory;
import org.springframework.core.io.Resource;

/**
 * Implementation of {@link BufferedReaderFactory} and
 * {@link BufferedInputStreamFactory} that reads resources as they are
 * (the uncompressed twin of {@link CompressedBufferedReaderFactory}).
 */
public class DefaultBufferedReaderFactory extends org.springframework.batch.item.file.DefaultBufferedReaderFactory implements BufferedInputStreamFactory {

	@Override
	public BufferedInputStream create(Resource resource) throws IOException {
		return new BufferedInputStream(resource.getInputStream());
	}
}
