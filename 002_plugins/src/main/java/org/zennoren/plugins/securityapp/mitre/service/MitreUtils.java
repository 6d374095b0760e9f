package org.zennoren.plugins.securityapp.mitre.service;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * MITRE ATT&CK ids in Sigma tags: "attack.ta0002" (a tactic), "attack.t1059" (a technique) and
 * "attack.t1059.001" (a sub-technique). Ids are upper case ("TA0002", "T1059", "T1059.001").
 */
public final class MitreUtils {
    private static final String TAG_PREFIX = "attack.";
    private static final Pattern TACTIC = Pattern.compile("TA\\d{4}");
    private static final Pattern TECHNIQUE = Pattern.compile("T\\d{4}");
    private static final Pattern SUB_TECHNIQUE = Pattern.compile("T\\d{4}\\.\\d{3}");

    public enum MitreType {
        TACTIC, TECHNIQUE, SUB_TECHNIQUE, NONE
    }

    private MitreUtils() {
    }

    public static boolean isMitreTag(String tag) {
        return tag != null && tag.toLowerCase(Locale.ROOT).startsWith(TAG_PREFIX)
                && getMitreType(tag.substring(TAG_PREFIX.length()).toUpperCase(Locale.ROOT)) != MitreType.NONE;
    }

    public static String getMitreIdFromTag(String tag) throws MitreParsingException {
        if (!isMitreTag(tag)) {
            throw new MitreParsingException("Not a MITRE tag: " + tag);
        }
        return tag.substring(TAG_PREFIX.length()).toUpperCase(Locale.ROOT);
    }

    public static MitreType getMitreType(String id) {
        if (TACTIC.matcher(id).matches()) {
            return MitreType.TACTIC;
        }
        if (TECHNIQUE.matcher(id).matches()) {
            return MitreType.TECHNIQUE;
        }
        if (SUB_TECHNIQUE.matcher(id).matches()) {
            return MitreType.SUB_TECHNIQUE;
        }
        return MitreType.NONE;
    }

    /**
     * "T1059.001" gives "T1059".
     */
    public static String parseTechniqueIdFromSubTechniqueId(String id) throws MitreParsingException {
        if (getMitreType(id) != MitreType.SUB_TECHNIQUE) {
            throw new MitreParsingException("Not a sub-technique id: " + id);
        }
        return id.substring(0, id.indexOf('.'));
    }

    /**
     * The depth in the tree: 0 for the root (and anything else that is no MITRE id), 1 for a
     * tactic, 2 for a technique, 3 for a sub-technique.
     */
    public static int getNodeLevel(String id) {
        return switch (getMitreType(id)) {
            case TACTIC -> 1;
            case TECHNIQUE -> 2;
            case SUB_TECHNIQUE -> 3;
            case NONE -> 0;
        };
    }
}
