/*
 * Feeds a result of five rows and two columns through the extractor, first to local files and then
 * to a local s3rver process, and checks both the output and the extract metrics. The local case
 * rolls rows over into numbered files with the header only in the first file. The S3 case uploads
 * in several multipart parts, writes an empty object for a result with no rows, and expects an
 * IOException for a bucket that was never configured.
 */
package com.dravator.cli.extract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.asyncutil.locks.FairAsyncSemaphore;
import com.dravator.cli.extract.ExtractConfiguration.HeaderMode;
import com.dravator.cli.extract.ExtractConfiguration.S3Target;
import com.dravator.jdbc.Results;
import com.dravator.jdbc.XGResultSet;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;

class WriteThroughResultSetExtractorTest {
    @TempDir
    Path dir;

    private static XGResultSet fiveRows() {
        // Row three has a null name, and the expected output shows it as an empty field: "3,"
        // locally and "3|" on S3.
        return Results.of(List.of("id", "name"), List.of("INT", "VARCHAR"), Optional.empty(), List.of(List.of(1, "a"),
                List.of(2, "b"), Arrays.asList(3, null), List.of(4, "d"), List.of(5, "e")));
    }

    private static void extract(final ExtractConfiguration config) throws Exception {
        final XGResultSet rs = fiveRows();
        new WriteThroughResultSetExtractor(config).extract(rs, rs.getMetaData());
    }

    @Test
    void rowsRollOverIntoFilesWithTheHeaderInTheFirst() throws Exception {
        final ExtractMetrics metrics = new ExtractMetrics();
        // With a limit of 3, out_0 holds the header plus rows 1 and 2, and out_1 holds rows 3 to
        // 5. The header line therefore counts toward the limit, and five rows produce two files.
        extract(new ExtractConfiguration(dir.resolve("out").toString(), ",", "\n", HeaderMode.FIRST_FILE, 3,
                Optional.empty(), Optional.of(metrics)));
        assertEquals("id,name\n1,a\n2,b\n", Files.readString(dir.resolve("out_0")));
        assertEquals("3,\n4,d\n5,e\n", Files.readString(dir.resolve("out_1")));
        assertEquals(5L, metrics.rowsWritten.get());
        assertEquals(2L, metrics.filesWritten.get());
    }

    @Test
    void extractToS3InSeveralPartsAndToAMissingBucket() throws Exception {
        final int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The binary path is relative to the working directory. Only the bucket "extracts" is
        // configured at startup; "missing", used below, is not.
        final Process s3rver = new ProcessBuilder("../node_modules/.bin/s3rver", "-d", dir.toString(), "-a", "127.0.0.1",
                "-p", String.valueOf(port), "--silent", "--configure-bucket", "extracts").inheritIO().start();
        // Path-style addressing and fixed credentials point the SDK client at the local endpoint.
        // The region is given because the builder needs one.
        try (S3AsyncClient s3 = S3AsyncClient.builder().endpointOverride(URI.create("http://127.0.0.1:" + port))
                .region(Region.US_EAST_1).forcePathStyle(true)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("S3RVER", "S3RVER")))
                .build()) {
            // Waits up to 10 seconds (100 tries of 100 ms) for the process to accept connections.
            // If it never does, the test continues and fails at the upload.
            for (int i = 0; i < 100 && !isOpen(port); i++) {
                Thread.sleep(100);
            }
            final ExtractMetrics metrics = new ExtractMetrics();
            // With a null file limit, everything goes into run/out_0. The output is 19 bytes, and
            // cutting it every 8 bytes gives the three parts asserted below (8 + 8 + 3). The fair
            // semaphore has two permits.
            extract(new ExtractConfiguration("run/out", "|", "\n", HeaderMode.NONE, null,
                    Optional.of(new S3Target(s3, "extracts", 8, new FairAsyncSemaphore(2))), Optional.of(metrics)));
            assertEquals(3L, metrics.mpuPartsUploaded.get());
            assertEquals("1|a\n2|b\n3|\n4|d\n5|e\n", s3.getObject(b -> b.bucket("extracts").key("run/out_0"),
                    software.amazon.awssdk.core.async.AsyncResponseTransformer.toBytes()).join().asUtf8String());

            // A result with no rows still creates run/empty_0. The object is empty because
            // HeaderMode.NONE writes no header.
            final XGResultSet empty = Results.of(List.of("id"), List.of("INT"), Optional.empty(), List.of());
            new WriteThroughResultSetExtractor(new ExtractConfiguration("run/empty", "|", "\n", HeaderMode.NONE, null,
                    Optional.of(new S3Target(s3, "extracts", 8, new FairAsyncSemaphore(2))), Optional.empty()))
                    .extract(empty, empty.getMetaData());
            assertEquals("", s3.getObject(b -> b.bucket("extracts").key("run/empty_0"),
                    software.amazon.awssdk.core.async.AsyncResponseTransformer.toBytes()).join().asUtf8String());

            // The upload to the unconfigured bucket fails, and extract reports that failure as an
            // IOException.
            assertThrows(IOException.class, () -> extract(new ExtractConfiguration("out", ",", "\n", HeaderMode.NONE,
                    null, Optional.of(new S3Target(s3, "missing", 8, new FairAsyncSemaphore(2))), Optional.empty())));
        } finally {
            s3rver.destroy();
        }
    }

    /**
     * A successful TCP connect counts as ready; the socket is closed straight away.
     */
    private static boolean isOpen(final int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
