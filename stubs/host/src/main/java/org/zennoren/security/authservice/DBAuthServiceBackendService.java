// Stand-in for the host's store of authentication service backends.
package org.zennoren.security.authservice;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.PaginatedDbService;

@Singleton
public class DBAuthServiceBackendService extends PaginatedDbService<AuthServiceBackendDTO> {
    @Inject
    public DBAuthServiceBackendService(MongoConnection mongoConnection, MongoJackObjectMapperProvider mapper) {
        super(mongoConnection, mapper, AuthServiceBackendDTO.class, "auth_service_backends");
    }
}
