/*
 * Declares the accessors a transactional flat-file writer exposes: its name, target resource, file
 * channel, descriptor and output stream, an in-memory byte buffer, two string keys, and a hook
 * that prints an error trace.
 */
package bxm.batch.item.file;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import org.springframework.core.io.Resource;

/**
 * Interface of {@link TransactionalFlatFileItemWriter}.
 * 
 */
public interface ITransactionalFlatFileItemWriter<T> {

    String getName();

    Resource getResource();

    FileChannel getFileChannel();

    FileDescriptor getFileDescriptor();

    void printErrorWriterTrace();

    OutputStream getOutputStream();

    ByteArrayOutputStream getByteArrayOutputStream();

    String getBufferKey();

    String getCloseKey();
}
