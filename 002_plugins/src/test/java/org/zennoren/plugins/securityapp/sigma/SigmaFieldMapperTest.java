/*
 * Parses short Sigma detections with a SigmaRuleParser built on the same mapper and checks the
 * query strings the mapper compiles from them. It then checks that validation and query creation
 * refuse what they cannot compile.
 */
package org.zennoren.plugins.securityapp.sigma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zennoren.plugins.securityapp.sigma.query.SigmaQueryCreationException;

class SigmaFieldMapperTest {
    private final SigmaFieldMapper mapper = new SigmaFieldMapper();

    /**
     * Wraps the detection in a minimal rule header. The text blocks indent their lines two spaces
     * so they nest under detection.
     */
    private SigmaRule parse(String detection) throws SigmaRuleParsingException {
        final String source = "title: T\nlogsource:\n  product: windows\ndetection:\n" + detection;
        return new SigmaRuleParser(mapper).parse(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void compilesSelectionsAndCondition() throws Exception {
        final SigmaRule rule = parse("""
                  selection:
                    Image|endswith: '\\cmd.exe'
                    CommandLine|contains:
                      - 'net user'
                      - whoami
                  filter:
                    User: 'NT AUTHORITY\\SYSTEM'
                    EventID: 4688
                  condition: selection and not filter
                """);
        // Fields of one selection are joined by AND and a value list by OR. endswith puts a
        // leading *, contains wraps the value in * and escapes its space, plain strings are quoted
        // with backslashes doubled, and the number 4688 stays unquoted. "and not" becomes AND NOT.
        assertEquals("((Image:*\\\\cmd.exe AND (CommandLine:*net\\ user* OR CommandLine:*whoami*))"
                        + " AND NOT (User:\"NT AUTHORITY\\\\SYSTEM\" AND EventID:4688))",
                mapper.getQueryStringWithMappedFields(rule));

        final SigmaRule quantified = parse("""
                  sel_a:
                    winlog.channel: Security
                  sel_b:
                    - keyword*
                  condition: 1 of sel_* or (all of them)
                """);
        // 1 of sel_* joins the matching selections by OR, and all of them joins them by AND. A
        // list without a field name stays a bare term.
        assertEquals("((winlog.channel:\"Security\" OR keyword*) OR (winlog.channel:\"Security\" AND keyword*))",
                mapper.getQueryStringWithMappedFields(quantified));
    }

    @Test
    void refusesConditionsThatCantBeCompiled() throws Exception {
        final SigmaRuleParser parser = new SigmaRuleParser(mapper);
        final String base = "title: T\nlogsource:\n  product: windows\ndetection:\n  selection:\n    a|base64: x\n  condition: ";
        assertEquals(List.of("Unsupported modifier [base64] of field [a]."), parser.validate(base + "selection", false));
        assertTrue(parser.validate(base + "other", false).get(0).contains("unknown selection [other]"));
        // The detection map is given directly, skipping the parser; the count() aggregation is
        // refused when the query is built.
        assertThrows(SigmaQueryCreationException.class, () -> mapper.getQueryStringWithMappedFields(
                SigmaRule.builder().title("T").detection(java.util.Map.of("s", "x", "condition", "s | count() > 5")).build()));
    }
}
