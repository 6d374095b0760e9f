/*
 * Validates the creation of a stream destination filter, returning an error message only for the
 * data warehouse destination while the backend service reports it off; any other destination type
 * passes.
 */
package org.zennoren.plugins.datawarehouse.output;

import jakarta.inject.Inject;

import java.util.Optional;

import org.zennoren.plugins.datawarehouse.DataWarehouseBackendService;
import org.graylog2.streams.filters.DestinationFilterCreationValidator;

/**
 * Refuses filters for the data warehouse destination while no backend is active.
 */
public class DataWarehouseFilterCreationValidator implements DestinationFilterCreationValidator {
    private final DataWarehouseBackendService backendService;

    @Inject
    public DataWarehouseFilterCreationValidator(DataWarehouseBackendService backendService) {
        this.backendService = backendService;
    }

    @Override
    public Optional<String> validate(String destinationType) {
        // Calling equals on the constant means a null destination type yields no error instead of
        // throwing.
        if (DataWarehouseOutput.DESTINATION.equals(destinationType) && !backendService.isEnabled()) {
            return Optional.of("Data Warehouse is not enabled");
        }
        return Optional.empty();
    }
}
