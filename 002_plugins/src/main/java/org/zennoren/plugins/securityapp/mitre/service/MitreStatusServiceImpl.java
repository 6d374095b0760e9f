/*
 * Builds a tree of MITRE tactics, techniques and sub-techniques found in the active bundle's
 * spotlight packs, and gives each node the number of Sigma rules filed under its ID and how many
 * of those rules are enabled. status() collects MITRE tags from the bundle and asks the rule
 * database for per-ID rule statuses. It then expands each tag into its own ID plus its parent
 * technique and tactics, using lookup tables. Finally it recursively builds nodes from a synthetic
 * "Enterprise" root. The three lookup tables are fetched once at construction. If any table is
 * null or no bundle is active, status() returns an empty root instead.
 */
package org.zennoren.plugins.securityapp.mitre.service;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.illuminate.bundle.BundleManagementService;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.securityapp.mitre.MitreNode;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.graylog2.lookup.LookupTable;
import org.graylog2.lookup.LookupTableService;
import org.graylog2.plugin.lookup.LookupResult;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MitreStatusServiceImpl implements MitreStatusService {
    private static final Logger LOG = LoggerFactory.getLogger(MitreStatusServiceImpl.class);

    public static final String TACTIC_NAME_LUT_NAME = "core_mitre_tactic_uid_to_name_map";
    public static final String TECHNIQUE_NAME_LUT_NAME = "core_mitre_technique_uid_to_name_map";
    /**
     * Values in this table are tactic IDs joined by "|", which lookupTacticIdsForTechnique splits
     * into a set.
     */
    public static final String TECHNIQUE_TACTICS_LUT_NAME = "core_mitre_multi_tactic_uid_to_technique_uid_map";

    private final BundleManagementService bundleManagementService;
    private final DBSigmaRuleService dbRuleService;

    private final LookupTable tacticNameLut;
    private final LookupTable techniqueNameLut;
    private final LookupTable techniqueTacticsLut;

    @Inject
    public MitreStatusServiceImpl(BundleManagementService bundleManagementService, DBSigmaRuleService dbRuleService, LookupTableService lookupTableService) {
        this.bundleManagementService = bundleManagementService;
        this.dbRuleService = dbRuleService;
        // Tables are resolved once here and never refreshed; a null result is tolerated and makes
        // status() fall back to the empty tree.
        this.tacticNameLut = lookupTableService.getTable(TACTIC_NAME_LUT_NAME);
        this.techniqueNameLut = lookupTableService.getTable(TECHNIQUE_NAME_LUT_NAME);
        this.techniqueTacticsLut = lookupTableService.getTable(TECHNIQUE_TACTICS_LUT_NAME);
    }

    @Override
    public MitreNode status() {
        if (requiredLookupTablesPresent()) {
            // Retrieve the active spotlight bundle
            Optional<BundleRecord> bundle = bundleManagementService.getActiveBundle();

            // If the bundle exists, extract the MITRE tags from the spotlight packs
            if (bundle.isPresent()) {
                // Collecting into a set merges tags repeated across packs, and only tags accepted
                // by MitreUtils.isMitreTag survive.
                Set<String> tags = bundle.get().spotlightPacks().stream()
                        .flatMap(pack -> pack.tags().stream())
                        .filter(MitreUtils::isMitreTag)
                        .collect(Collectors.toSet());

                // Collect the support status of Sigma rules for each MITRE ID
                Map<String, Map<String, Boolean>> supportStatuses = getSigmaRuleSupportStatus(tags);

                // Resolve the MITRE IDs of the tags, including their parent techniques and tactics
                Set<String> mitreIds = getIdsForTags(tags);

                try {
                    // A parsing failure anywhere in the recursive build aborts the whole call as
                    // an unchecked exception rather than yielding a partial tree.
                    return createNode("Enterprise", mitreIds, supportStatuses);
                } catch (MitreParsingException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // Fallback root with zero counts and no children, returned when a lookup table is null or
        // no bundle is active.
        return new MitreNode("Enterprise", "Enterprise", 0, 0, List.of());
    }

    private boolean requiredLookupTablesPresent() {
        return tacticNameLut != null && techniqueNameLut != null && techniqueTacticsLut != null;
    }

    /**
     * Expands tags into the ID set that createNode builds the tree from: a tactic adds itself, a
     * technique adds itself plus every tactic listed for it, and a sub-technique adds itself, its
     * technique and that technique's tactics.
     */
    private Set<String> getIdsForTags(Collection<String> tags) {
        Set<String> mitreIds = new HashSet<>();

        // Parse and add the tags to the mitreIds set
        for (String tag : tags) {
            // A tag that fails to parse or has no tactic entry is logged and skipped, so one bad
            // tag does not empty the result.
            try {
                String id = MitreUtils.getMitreIdFromTag(tag);

                // This switch has no NONE branch, so IDs of no recognised type are dropped
                // silently.
                switch (MitreUtils.getMitreType(id)) {
                    case TACTIC -> {
                        mitreIds.add(id);
                    }
                    case TECHNIQUE -> {
                        mitreIds.add(id);
                        // The technique ID is added before the lookup, so if the lookup throws the
                        // ID stays in the set without tactics; isParent needs the same lookup to
                        // succeed, so such a technique gets no parent in the tree.
                        mitreIds.addAll(lookupTacticIdsForTechnique(id));
                    }
                    case SUB_TECHNIQUE -> {
                        String techniqueId = MitreUtils.parseTechniqueIdFromSubTechniqueId(id);
                        mitreIds.add(id);
                        mitreIds.add(techniqueId);
                        mitreIds.addAll(lookupTacticIdsForTechnique(techniqueId));
                    }
                }
            } catch (MitreParsingException | MitreStatusException e) {
                LOG.error("Unable to process tag [{}]: {}", tag, e.getMessage());
            }
        }

        return mitreIds;
    }

    /**
     * Recursively builds a node whose children are every ID in ids that isParent accepts under
     * this node. Counts come from the support map. For example, rule statuses {r1: true, r2:
     * false} give supportingCount 2 and enabledCount 1, while an ID with no entry gets 0 and 0. A
     * technique listed under several tactics is built once under each of them.
     */
    private MitreNode createNode(String id, Collection<String> ids, Map<String, Map<String, Boolean>> entitySupportStatuses) throws MitreParsingException {
        String name = lookupNameForId(id);
        Map<String, Boolean> tagStatuses = entitySupportStatuses.get(id);
        int supportingCount = tagStatuses != null ? tagStatuses.size() : 0;
        int enabledCount = tagStatuses != null ? Math.toIntExact(tagStatuses.values().stream().filter(x -> x).count()) : 0;
        // Each node rescans the full ID set, so build cost grows with the number of nodes times
        // the number of IDs.
        List<String> childIds = ids.stream().filter(childId -> isParent(id, childId)).toList();
        List<MitreNode> children = new ArrayList<>();

        for (String child : childIds) {
            children.add(createNode(child, ids, entitySupportStatuses));
        }

        return new MitreNode(id, name, supportingCount, enabledCount, children);
    }

    private boolean isParent(String parentId, String childId) {
        // Requiring a strictly lower parent level stops a node from becoming its own child and
        // stops upward links that would recurse forever.
        if (MitreUtils.getNodeLevel(parentId) >= MitreUtils.getNodeLevel(childId)) {
            return false;
        }

        try {
            return switch (MitreUtils.getMitreType(childId)) {
                case TACTIC -> parentId.equals("Enterprise");
                case TECHNIQUE -> lookupTacticIdsForTechnique(childId).contains(parentId);
                // Sub-techniques attach by plain substring match on the parent ID, with no table
                // lookup.
                case SUB_TECHNIQUE -> childId.contains(parentId);
                case NONE -> false;
            };
        } catch (MitreStatusException e) {
            // A failed tactic lookup simply means "not a parent" here, so it is logged only at
            // debug level.
            LOG.debug("Unable to process tag [{}]: {}", childId, e.getMessage());
        }

        return false;
    }

    /**
     * Returns MITRE ID to (rule ID to enabled flag), for requested tags only. Keying inner maps by
     * rule ID counts each rule once per MITRE ID even if its tags repeat. Counts are filed under
     * the exact ID of the tag, so a rule tagged only with a sub-technique does not count toward
     * its parent technique or tactic.
     */
    public Map<String, Map<String, Boolean>> getSigmaRuleSupportStatus(Set<String> tags) {
        Map<String, Map<String, Boolean>> tagToRulesMap = new HashMap<>();

        // try-with-resources closes the database stream even if processing a rule throws.
        try (Stream<SigmaRuleDto> stream = dbRuleService.streamWithTags(tags)) {
            stream.forEach(rule -> {
                // Copied into a new list because retainAll mutates it; firstNonNull turns null
                // rule tags into an empty list.
                List<String> ruleTags = new ArrayList<>(MoreObjects.firstNonNull(rule.parsedRule().tags(), List.of()));

                ruleTags.retainAll(tags); // Keep only those tags we care about

                for (String tag : ruleTags) {
                    try {
                        String mitreId = MitreUtils.getMitreIdFromTag(tag);
                        // On the first rule for an ID a fresh inner map is created, and the put on
                        // the next line stores it.
                        Map<String, Boolean> ruleEnabledStatus = tagToRulesMap.getOrDefault(mitreId, new HashMap<>());

                        ruleEnabledStatus.put(rule.id(), rule.enabled());
                        tagToRulesMap.put(mitreId, ruleEnabledStatus);
                    } catch (MitreParsingException e) {
                        LOG.debug("Tag [{}] is not a properly formatted MITRE tag:{}", tag, e.getMessage());
                    }
                }
            });
        }

        return tagToRulesMap;
    }

    /**
     * Gives the root its fixed name; any other ID of type NONE yields a null name.
     */
    private String lookupNameForId(String id) {
        if (id.equals("Enterprise")) {
            return "Enterprise";
        }

        return switch (MitreUtils.getMitreType(id)) {
            case TACTIC -> lookupName(id, tacticNameLut);
            case TECHNIQUE, SUB_TECHNIQUE -> lookupName(id, techniqueNameLut);
            case NONE -> null;
        };
    }

    private String lookupName(String id, LookupTable lookupTable) {
        // Keys are looked up upper-cased (Locale.ROOT), so the ID's case does not affect the
        // match.
        LookupResult result = lookupTable.lookup(id.toUpperCase(Locale.ROOT));

        if (result == null) {
            LOG.warn("Unable to lookup name for ID [{}] in lookup table [{}].", id, lookupTable.name());
            // A missing entry yields an empty name, not an exception, so the node is still built.
            return "";
        }

        return (String) result.singleValue();
    }

    /**
     * Returns the set of tactic IDs for a technique, e.g. a stored value "A|B" gives {A, B}. A
     * missing or empty value throws. Set.of also throws IllegalArgumentException if the same
     * tactic appears twice in the value.
     */
    private Set<String> lookupTacticIdsForTechnique(String techniqueId) throws MitreStatusException {
        LookupResult result = techniqueTacticsLut.lookup(techniqueId.toUpperCase(Locale.ROOT));

        if (result == null || Strings.isNullOrEmpty((String) result.singleValue())) {
            throw new MitreStatusException(StringUtils.f("Unable to lookup tactics for technique ID [%s] in lookup table [%s].", techniqueId, techniqueTacticsLut.name()));
        }

        String tacticsString = (String) result.singleValue();

        return tacticsString != null
                ? Set.of(tacticsString.split("\\|"))
                : Set.of();
    }
}
