package com.dravator.rest.contextResolver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;

/**
 * We use this class to apply the preferred JSON field name-mangling scheme (i.e.
 * snake_case) in place of Java's default camelCase.
 * 
 * The provided ObjectMapper is re-used between invocations to avoid repeat
 * construction.
 */

@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper> {
	final ObjectMapper mapper = new ObjectMapper()
		.setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);

	/**
	 * The same snake_case mapper is returned for every class; cls is ignored.
	 */
	@Override
	public ObjectMapper getContext(final Class<?> cls) {
		return mapper;
	}
}
