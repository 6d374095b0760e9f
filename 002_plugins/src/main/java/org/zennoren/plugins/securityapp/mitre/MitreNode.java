package org.zennoren.plugins.securityapp.mitre;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A node of the threat coverage tree (the root, a tactic, a technique or a sub-technique): how
 * many Sigma rules are tagged with it, how many of those are enabled, and its children.
 */
public record MitreNode(@JsonProperty("id") String id,
                        @JsonProperty("name") String name,
                        @JsonProperty("supporting_count") int supportingCount,
                        @JsonProperty("enabled_count") int enabledCount,
                        @JsonProperty("children") List<MitreNode> children) {
}
