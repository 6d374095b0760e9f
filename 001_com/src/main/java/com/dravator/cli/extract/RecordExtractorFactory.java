package com.dravator.cli.extract;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.concurrent.CompletionStage;

/**
 * Opens the file an extract writes to: on this machine, or an S3 object.
 */
public final class RecordExtractorFactory {
    private RecordExtractorFactory() {
    }

    /**
     * An open file of an extract. Its writer's close throws no checked exception: a failure comes
     * as an IllegalStateException with the IOException as its cause.
     */
    public static class WriterHandle {
        private final int index;
        private final RecordWriter writer;
        private final Optional<CompletionStage<Void>> onStreamClosed;

        WriterHandle(final int index, final OutputStream sink, final Optional<CompletionStage<Void>> onStreamClosed,
                final Optional<ExtractMetrics> metrics) {
            this.index = index;
            this.writer = new RecordWriter(new OutputStreamWriter(new FilterOutputStream(sink) {
                @Override
                public void write(final byte[] b, final int off, final int len) throws IOException {
                    out.write(b, off, len);
                    metrics.ifPresent(m -> m.bytesWritten.incValue(len));
                }

                @Override
                public void write(final int b) throws IOException {
                    out.write(b);
                    metrics.ifPresent(m -> m.bytesWritten.incValue(1));
                }
            }, StandardCharsets.UTF_8));
            this.onStreamClosed = onStreamClosed;
        }

        public int getIndex() {
            return index;
        }

        public RecordWriter getWriter() {
            return writer;
        }

        /**
         * The writer that formatted records are appended to as they are.
         */
        public Writer getUnformattedSink() {
            return writer;
        }

        /**
         * Completes when the file is stored, for sinks that store it after close returns.
         */
        public Optional<CompletionStage<Void>> onStreamClosed() {
            return onStreamClosed;
        }
    }

    public static class RecordWriter extends Writer {
        private final Writer out;

        RecordWriter(final Writer out) {
            this.out = out;
        }

        @Override
        public void write(final char[] cbuf, final int off, final int len) throws IOException {
            out.write(cbuf, off, len);
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        @Override
        public void close() {
            try {
                out.close();
            } catch (final IOException e) {
                throw new IllegalStateException("Failed to close file", e);
            }
        }
    }

    /**
     * Opens file fileIndex of the extract, in S3 when the configuration names a bucket.
     */
    public static WriterHandle open(final ExtractConfiguration config, final int fileIndex) throws IOException {
        final String name = config.getFileName(fileIndex);
        if (config.getS3().isPresent()) {
            final ExtractConfiguration.S3Target s3 = config.getS3().get();
            final AsyncS3OutputStream out = new AsyncS3OutputStream(s3.client, s3.bucket, name, s3.partSize,
                    s3.uploadPermits, config.getMetrics());
            return new WriterHandle(fileIndex, out, Optional.of(out.onStreamClosed()), config.getMetrics());
        }
        return new WriterHandle(fileIndex, new BufferedOutputStream(Files.newOutputStream(Paths.get(name))),
                Optional.empty(), config.getMetrics());
    }
}
