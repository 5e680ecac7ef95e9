package bxm.batch.item.file;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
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
		// Wraps the decompressed stream in a reader using the given encoding.
		GzipFileItemReaderStream in = createGzipStream(resource);
		try {
			return new BufferedReader(new InputStreamReader(in, encoding));
		} catch (UnsupportedEncodingException e) {
			// The caller never receives the stream when the encoding is rejected, so it is closed
			// here.
			in.close();
			throw e;
		}
	}

	/* (non-Javadoc)
	 * @see bxm.batch.item.file.BufferedInputStreamFactory#create(org.springframework.core.io.Resource)
	 */
	@Override
    public BufferedInputStream create(Resource resource) throws IOException {
		return new BufferedInputStream(createGzipStream(resource));
	}
	
	/**
	 * Wraps the resource's stream in a GzipFileItemReaderStream.
	 */
	public GzipFileItemReaderStream createGzipStream(Resource resource)  throws IOException {
		InputStream in = resource.getInputStream();
		try {
			return new GzipFileItemReaderStream(in);
		} catch (IOException e) {
			// The raw resource stream is closed here because the caller gets nothing back on
			// failure.
			in.close(); // not gzip data
			throw e;
		}
	}

}
