// Stand-in for the host's registry of entity scopes (the default scope and those the plug-ins register).
package org.graylog2.database.entities;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@Singleton
public class EntityScopeService {
    private final Map<String, EntityScope> scopes = new HashMap<>();

    @Inject
    public EntityScopeService(Set<EntityScope> entityScopes) {
        final EntityScope defaultScope = new DefaultEntityScope();
        scopes.put(defaultScope.getName(), defaultScope);
        entityScopes.forEach(scope -> scopes.put(scope.getName(), scope));
    }

    /** An entity is mutable when its scope is; an unknown scope is refused. */
    public boolean isMutable(ScopedEntity entity) {
        final EntityScope scope = scopes.get(entity.scope());
        if (scope == null) {
            throw new IllegalArgumentException("Unknown entity scope <" + entity.scope() + ">");
        }
        return scope.isMutable();
    }
}
