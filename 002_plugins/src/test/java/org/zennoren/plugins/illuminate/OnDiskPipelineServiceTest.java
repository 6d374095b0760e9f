/*
 * Starts a host in Illuminate development mode with a temporary config directory and checks that
 * the injected pipeline service is the on-disk one. The test saves, loads, lists and deletes
 * pipelines through it, then expects bundle upload and enable to be refused and no managed bundles
 * to be listed in that mode.
 */
package org.zennoren.plugins.illuminate;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.graylog2.database.NotFoundException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.illuminate.bundle.BundleManagementService;
import org.zennoren.plugins.illuminate.bundle.BundleOperationException;
import org.zennoren.plugins.illuminate.development.OnDiskPipelineService;
import org.zennoren.plugins.pipelineprocessor.db.PipelineDao;
import org.zennoren.plugins.pipelineprocessor.db.PipelineService;
import org.zennoren.stubs.host.HostStart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OnDiskPipelineServiceTest {
    /**
     * A fresh directory for each test, given to the host as the development config dir.
     */
    @TempDir
    Path configDir;

    @Test
    void developmentModeKeepsPipelinesOnDisk() throws Exception {
        final Properties settings = new Properties();
        settings.setProperty("illuminate_development_mode_enabled", "true");
        settings.setProperty("illuminate_development_config_dir", configDir.toString());
        try (HostStart host = HostStart.start(settings)) {
            final PipelineService pipelines = host.injector().getInstance(PipelineService.class);
            assertInstanceOf(OnDiskPipelineService.class, pipelines);

            // A null id leaves the service to assign one; the source names the same pipeline as
            // the title.
            final PipelineDao saved = pipelines.save(new PipelineDao(null, "Windows", "", "pipeline \"Windows\" end"));
            assertNotNull(saved.id());
            pipelines.save(new PipelineDao(null, "Linux", "", "pipeline \"Linux\" end"));

            assertEquals("Windows", pipelines.load(saved.id()).title());
            // loadByName matches on the title and returns a value equal to the one save returned.
            assertEquals(saved, pipelines.loadByName("Windows"));
            assertEquals(2, pipelines.loadAll().size());
            // An unknown name raises NotFoundException rather than returning null.
            assertThrows(NotFoundException.class, () -> pipelines.loadByName("macOS"));

            pipelines.delete(saved.id());
            assertThrows(NotFoundException.class, () -> pipelines.load(saved.id()));
            // Pipelines are kept in a pipelines subdirectory of the config dir.
            assertTrue(configDir.resolve("pipelines").toFile().isDirectory());

            // Bundles can't be changed in development mode.
            final BundleManagementService bundles = host.injector().getInstance(BundleManagementService.class);
            // The upload bytes form a valid bundle, so the refusal comes from the mode, not from
            // the content.
            assertThrows(BundleOperationException.class, () -> bundles.upload("b.zip", new ByteArrayInputStream(
                    BundleManagementServiceTest.bundle("1.0.0", ">=6.0.0"))));
            assertThrows(BundleOperationException.class, () -> bundles.enableBundle("1.0.0", "token", "admin"));
            assertTrue(bundles.listManagedBundles().isEmpty());
        }
    }
}
