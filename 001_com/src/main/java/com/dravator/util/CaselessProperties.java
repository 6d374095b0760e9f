/*
 * Lower-cases String keys with the root locale in put, get and getProperty, so every spelling of a
 * name reaches the same entry. Keys that are not Strings pass through as they are.
 */
package com.dravator.util;

import java.util.Locale;
import java.util.Properties;

/**
 * Connection properties whose names match whatever their case: "HandShake" finds "handshake".
 */
public class CaselessProperties extends Properties
{
	private static final long serialVersionUID = 1L;

	private static Object fold(final Object key)
	{
		// Locale.ROOT makes folding the same under any default locale. For example, "TITLE"
		// becomes "title" even where a Turkish locale would produce a dotless i.
		return key instanceof String ? ((String) key).toLowerCase(Locale.ROOT) : key;
	}

	@Override
	public synchronized Object put(final Object key, final Object value)
	{
		return super.put(fold(key), value);
	}

	@Override
	public Object get(final Object key)
	{
		return super.get(fold(key));
	}

	@Override
	public String getProperty(final String key)
	{
		return super.getProperty((String) fold(key));
	}
}
