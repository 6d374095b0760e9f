/*
 * Checks the MITRE tree that MitreStatusServiceImpl.status() builds in an in-process host, which
 * is started before and closed after each test. The test stores an enabled bundle whose spotlight
 * pack carries a tactic tag and a sub-technique tag, and adds two Sigma rules. While the name
 * lookup tables are absent, the Enterprise root has no children. Once three CSV-backed tables
 * exist (tactic names, technique names and technique-to-tactic links), the root holds nested
 * tactic, technique and sub-technique nodes with their rule counts.
 */
package org.zennoren.plugins.securityapp.mitre.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.graylog2.lookup.adapters.CSVFileDataAdapter;
import org.graylog2.lookup.db.DBDataAdapterService;
import org.graylog2.lookup.db.DBLookupTableService;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.lookup.dto.LookupTableDto;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.illuminate.bundle.dao.BundleDao;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.SpotlightPackRecord;
import org.zennoren.plugins.securityapp.mitre.MitreNode;
import org.zennoren.plugins.securityapp.sigma.SigmaRule;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.stubs.host.HostStart;

class MitreStatusServiceImplTest {
    @TempDir
    Path dir;
    private HostStart host;

    @BeforeEach
    void start() throws Exception {
        host = HostStart.start(new Properties());
    }

    @AfterEach
    void stop() {
        host.close();
    }

    /**
     * Writes the rows as a CSV file named after the table and saves a comma-separated CSV data
     * adapter keyed by column key, with values from column value. It then saves a lookup table of
     * the same name bound to the adapter's id. The adapter goes first because the table needs the
     * id it is given, and the first row must be the header key,value.
     */
    private void lookupTable(String name, String... rows) throws Exception {
        final Path csv = Files.write(dir.resolve(name + ".csv"), List.of(rows));
        final DataAdapterDto adapter = host.injector().getInstance(DBDataAdapterService.class).save(DataAdapterDto.builder()
                .name(name).config(new CSVFileDataAdapter.Config(CSVFileDataAdapter.NAME, csv.toString(), ",", "key", "value")).build());
        host.injector().getInstance(DBLookupTableService.class).save(LookupTableDto.builder()
                .name(name).dataAdapterId(adapter.id()).build());
    }

    /**
     * Only the tags and the enabled flag change between calls. Detection is empty, and both
     * windows are 60 000 ms.
     */
    private void rule(boolean enabled, String... tags) {
        host.injector().getInstance(DBSigmaRuleService.class).save(SigmaRuleDto.builder()
                .parsedRule(SigmaRule.builder().title("Rule").detection(Map.of()).tags(List.of(tags)).build())
                .ruleSource("").searchWithinMs(60_000).executeEveryMs(60_000).enabled(enabled).build());
    }

    @Test
    void buildsTreeFromSpotlightPackTagsWithTaggedAndEnabledRules() throws Exception {
        host.injector().getInstance(BundleDao.class).save(BundleRecord.builder().bundleId("b").version("1.0.0").enabled(true)
                .spotlightPacks(List.of(SpotlightPackRecord.builder().packId("p").title("P").packPath("p")
                        .tags(List.of("attack.ta0002", "attack.t1059.001")).build())).build());
        rule(true, "attack.t1059.001");
        rule(false, "attack.t1059.001", "attack.ta0002");
        // Tags alone give no nodes: without the lookup tables the root has counts 0, 0 and no
        // children.
        assertEquals(new MitreNode("Enterprise", "Enterprise", 0, 0, List.of()),
                host.injector().getInstance(MitreStatusServiceImpl.class).status());

        lookupTable(MitreStatusServiceImpl.TACTIC_NAME_LUT_NAME, "key,value", "TA0002,Execution");
        lookupTable(MitreStatusServiceImpl.TECHNIQUE_NAME_LUT_NAME, "key,value", "T1059,Command and Scripting Interpreter",
                "T1059.001,PowerShell");
        lookupTable(MitreStatusServiceImpl.TECHNIQUE_TACTICS_LUT_NAME, "key,value", "T1059,TA0002");

        // The numbers are the counts of tagged rules and of enabled rules. T1059.001 carries both
        // rules, one enabled, so 2, 1. TA0002 carries only the disabled rule, so 1, 0. No rule
        // tags T1059, so it has 0, 0 even though its child has rules. T1059 appears although no
        // pack tag names it, as the parent of T1059.001, and it sits under TA0002 through the
        // technique-tactics table.
        final MitreNode subTechnique = new MitreNode("T1059.001", "PowerShell", 2, 1, List.of());
        final MitreNode technique = new MitreNode("T1059", "Command and Scripting Interpreter", 0, 0, List.of(subTechnique));
        final MitreNode tactic = new MitreNode("TA0002", "Execution", 1, 0, List.of(technique));
        assertEquals(new MitreNode("Enterprise", "Enterprise", 0, 0, List.of(tactic)),
                host.injector().getInstance(MitreStatusServiceImpl.class).status());
    }
}
