package bxm.batch.item.file;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.springframework.batch.item.file.BufferedReaderFactory;
import org.springframework.core.io.Resource;

/**
 * Implementation of {@link BufferedReaderFactory} and
 * {@link BufferedInputStreamFactory} that reads gzip compressed resources.
 *
 */
public class CompressedBufferedReaderFactory implements BufferedReaderFactory, BufferedInputStreamFactory {

	/**
	 * Create a new instance of the {@link BufferedReader} class over the
	 * decompressed content.
	 * 
	 * @see org.springframework.batch.item.file.BufferedReaderFactory#create(Resource,String)
	 */
	public BufferedReader create(Resource resource, String encoding) throws UnsupportedEncodingException, IOException {
		return new BufferedReader(new InputStreamReader(new GzipFileItemReaderStream(resource.getInputStream()), encoding));
	}

	/* (non-Javadoc)
	 * @see bxm.batch.item.file.BufferedInputStreamFactory#create(org.springframework.core.io.Resource)
	 */
	@Override
    public BufferedInputStream create(Resource resource) throws IOException {
		return new BufferedInputStream(new GzipFileItemReaderStream(resource.getInputStream()));
	}
	
	public GzipFileItemReaderStream createGzipStream(Resource resource)  throws IOException {
		return new GzipFileItemReaderStream(resource.getInputStream());
	}

}
