// Stand-in for the host's cron helpers: checks a Quartz-style cron expression with the cron-utils library.
package org.zennoren.scheduler.schedule;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

public final class CronUtils {
    private static final CronParser PARSER = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));

    private CronUtils() {
    }

    /** Throws IllegalArgumentException, with the reason, for a missing or invalid expression. */
    public static void validateExpression(String expression) {
        if (expression == null || expression.isBlank()) {
            throw new IllegalArgumentException("Cron expression must not be empty.");
        }
        PARSER.parse(expression).validate();
    }
}
