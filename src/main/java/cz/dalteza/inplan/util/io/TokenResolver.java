package cz.dalteza.inplan.util.io;

import com.google.common.collect.ImmutableSet;

/**
 * Resolve tokens.
 */
public interface TokenResolver {

	String resolveToken(String tokenName);

	/**
	 * Tells an unknown token apart from one whose value is null.
	 */
	boolean isTokenResolved(String tokenName);

	/**
	 * Returns the non-null keys (where the values are possibly null).
	 */
	ImmutableSet<String> getAllKeys();
}
