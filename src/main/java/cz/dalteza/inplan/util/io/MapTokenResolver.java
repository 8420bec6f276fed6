/*
 * Exposes a string map as a token resolver and treats a null map as empty, so nothing resolves and
 * no keys are reported. getAllKeys returns a copy, so later map changes do not show in it.
 */
package cz.dalteza.inplan.util.io;

import com.google.common.collect.ImmutableSet;

import java.util.Map;

/**
 * This is just an adapter of a map to token resolver.
 */
public class MapTokenResolver implements TokenResolver {

	private final Map<String, String> mapping;

	public MapTokenResolver(Map<String, String> mapping) {
		this.mapping = mapping;
	}

	@Override
	public String resolveToken(String tokenName) {
		if (mapping == null) {
			return null;
		}
		return mapping.get(tokenName);
	}

	@Override
	public boolean isTokenResolved(String tokenName) {
		return mapping != null && mapping.containsKey(tokenName);
	}

	@Override
	public ImmutableSet<String> getAllKeys() {
		if (mapping == null) {
			return ImmutableSet.of();
		}
		return ImmutableSet.copyOf(mapping.keySet());
	}
}
