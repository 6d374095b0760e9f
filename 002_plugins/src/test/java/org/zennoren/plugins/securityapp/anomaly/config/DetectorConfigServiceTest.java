/*
 * Tests DetectorConfigService on a fresh host per test, using one SSH detector definition. A
 * config is saved, marked created with a detector id, moved through status updates, and linked to
 * an event definition and unlinked again. It is then updated and deleted. The second test checks
 * that a duplicate name is refused and that disabling a detector removes its running fields from
 * the stored document.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.stubs.host.HostStart;

class DetectorConfigServiceTest {
    /**
     * Only name, title and featureFields of this definition are asserted on; the other arguments
     * are passed through as given.
     */
    private static final DetectorDefinition SSH = new DetectorDefinition("ssh", "SSH", "d", "r",
            "timestamp", List.of("logs_*"), List.of(new DetectorConfig.FeatureField("logins", "user", "count", true)),
            "source", 10, 1, 8);

    private HostStart host;
    private DetectorConfigService detectors;

    @BeforeEach
    void start() throws Exception {
        // A fresh host per test lets both tests save the name "ssh" without clashing.
        host = HostStart.start(new Properties());
        detectors = host.injector().getInstance(DetectorConfigService.class);
    }

    @AfterEach
    void stop() {
        host.close();
    }

    @Test
    void savesFindsAndTracksDetectors() {
        final DetectorConfig saved = detectors.saveDetectorConfiguration(SSH);
        assertEquals(saved, detectors.getConfigurationByName("ssh").orElseThrow());

        // Marking an enabled copy as created records the detector id and sets wasCreated.
        final DetectorConfig created = detectors.updateCreatedStatus(saved.toBuilder().enabled(true).build(), "detector-1");
        assertTrue(created.wasCreated());
        assertEquals("detector-1", created.opensearchDetectorId());
        // An INIT status counts as initializing; after RUNNING the config is listed both as
        // enabled and as enabled and running.
        detectors.updateCurrentStatus(created, "INIT", null);
        assertEquals(1, detectors.getInitializingDetectorCount());
        final DetectorConfig running = detectors.updateCurrentStatus(created, "RUNNING", null);
        assertEquals(List.of(running), detectors.enabledAndRunningDetectors());
        assertEquals(List.of(running), detectors.enabledDetectors());

        final String definitionId = new ObjectId().toHexString();
        // The event definition link is set and then cleared, leaving a null id on the stored
        // config.
        detectors.setAndEnableEventDefinitionId(saved.id(), definitionId, true);
        assertEquals(definitionId, detectors.getConfigurationById(saved.id()).orElseThrow().eventDefinitionId());
        detectors.clearEventDefinition(saved.id());
        assertNull(detectors.getConfigurationById(saved.id()).orElseThrow().eventDefinitionId());

        // Changing the title keeps the feature fields, while a second update with the config just
        // returned is refused with IllegalStateException.
        final DetectorConfig renamed = detectors.updateDetectorDefinition(running.toBuilder().title("SSH logins").build());
        assertEquals("SSH logins", renamed.title());
        assertEquals(SSH.featureFields(), renamed.featureFields());
        assertThrows(IllegalStateException.class, () -> detectors.updateDetectorDefinition(renamed));

        assertTrue(detectors.getMutableConfigurationById(saved.id()).isPresent());
        // forceDelete removes the only config, leaving the list empty.
        detectors.forceDelete(saved.id());
        assertTrue(detectors.getConfigurations().isEmpty());
    }

    @Test
    void refusesDuplicateNameAndDisableUnsetsRunningFields() {
        final DetectorConfig saved = detectors.saveDetectorConfiguration(SSH);
        // Saving the same definition again is refused because the name "ssh" is already taken.
        assertThrows(IllegalStateException.class, () -> detectors.saveDetectorConfiguration(SSH));

        final DetectorConfig created = detectors.updateCreatedStatus(saved.toBuilder().enabled(true).build(), "detector-1");
        // A last-retrieved time is set first so the disable step can be seen removing it.
        detectors.updateDetectorLastRetrieved(saved.id(), DateTime.now());
        // Disabling with STOPPED clears wasCreated and the detector id.
        final DetectorConfig disabled = detectors.updateCurrentStatus(created.toBuilder().enabled(false).build(), "STOPPED", null);
        assertFalse(disabled.wasCreated());
        assertNull(disabled.opensearchDetectorId());
        // The raw document is read straight from the collection; first() is this test's config,
        // since each test starts with a fresh host.
        final Document stored = host.injector().getInstance(MongoConnection.class).getMongoDatabase()
                .getCollection(DetectorConfigService.COLLECTION_NAME).find().first();
        // The field is removed from the document rather than kept with a null value.
        assertFalse(stored.containsKey("last_anomaly_results_retrieved"));
    }
}
