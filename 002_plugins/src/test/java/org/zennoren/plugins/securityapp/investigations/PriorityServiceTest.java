/*
 * Checks that changes to priorities carry over to stored investigations. Each test starts a host,
 * creates High and then Low, and writes investigations straight into their collection with a
 * numeric priority. The tests cover reordering, deleting and the default flag, reading each
 * investigation's priority back from Mongo.
 */
package org.zennoren.plugins.securityapp.investigations;

import com.mongodb.client.MongoCollection;

import java.util.List;
import java.util.Properties;

import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.models.SortOrder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.securityapp.common.model.Priority;
import org.zennoren.plugins.securityapp.common.rest.PrioritizeRequest;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.investigations.rest.PriorityResponse;
import org.zennoren.stubs.host.HostStart;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PriorityServiceTest {
    private HostStart host;
    private PriorityService priorities;
    private MongoCollection<Investigation> investigations;
    private Priority high;
    private Priority low;

    @BeforeEach
    void start() throws Exception {
        host = HostStart.start(new Properties());
        priorities = host.injector().getInstance(PriorityService.class);
        investigations = host.injector().getInstance(MongoCollections.class)
                .collection(InvestigationService.COLLECTION_NAME, Investigation.class);
        // The order of creation sets the priorities: the later asserts only hold if High gets 1
        // and Low gets 2.
        high = priorities.create("High");
        low = priorities.create("Low");
    }

    @AfterEach
    void stop() {
        host.close();
    }

    /**
     * Inserts an investigation holding just a name and a priority number, and returns its
     * generated id as a string.
     */
    private String investigation(int priority) {
        return MongoUtils.insertedIdAsString(investigations.insertOne(Investigation.builder().name("inv").priority(priority).build()));
    }

    private int priorityOf(String investigationId) {
        return investigations.find(MongoUtils.idEq(investigationId)).first().priority();
    }

    /**
     * Lists the first page of ten, sorted by priority ascending, with a filter that lets every
     * priority through.
     */
    private List<PriorityResponse> list() {
        return priorities.findPaginated("", 1, 10, SortOrder.ASCENDING, Priority.FIELD_PRIORITY, p -> true);
    }

    @Test
    void reorderedPrioritiesTakeTheirInvestigationsAlong() {
        final String a = investigation(1);
        final String b = investigation(2);

        // Swaps the two priorities, so High becomes 2 and Low becomes 1.
        priorities.updatePriorities(PrioritizeRequest.create(List.of(
                high.toBuilder().priority(2).build(), low.toBuilder().priority(1).build())));

        // a started at 1 (High) and follows High to 2; b started at 2 (Low) and follows Low to 1.
        assertEquals(2, priorityOf(a));
        assertEquals(1, priorityOf(b));
        assertEquals(List.of("Low", "High"), list().stream().map(PriorityResponse::text).toList());
    }

    @Test
    void deletedPriorityLeavesItsInvestigationsWithout() {
        final String a = investigation(2);
        priorities.delete(low.id());
        // An investigation at Low's priority 2 is reset to 0 when Low is deleted.
        assertEquals(0, priorityOf(a));
        assertEquals(List.of("High"), list().stream().map(PriorityResponse::text).toList());
    }

    @Test
    void defaultIsMarkedUntilRemoved() {
        priorities.setDefault(low.id());
        // In ascending order High (1) comes first, so only the second entry, Low, is marked
        // default.
        assertEquals(List.of(false, true), list().stream().map(PriorityResponse::isDefault).toList());
        priorities.removeDefault();
        assertEquals(List.of(false, false), list().stream().map(PriorityResponse::isDefault).toList());
    }
}
