/*
 * Combines several token resolvers into one. For each token, the first resolver in list order that
 * reports the token as resolved supplies its value. The constructor drops null entries and warns
 * when the key sets overlap; lookups then go through the kept resolvers in order.
 */
package cz.dalteza.inplan.util.io;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A resolver that delegates to subresolvers in a fixed order.
 */
public class CombinedTokenResolver implements TokenResolver {

	private static final Logger log = LoggerFactory.getLogger(CombinedTokenResolver.class);

	private final List<TokenResolver> resolvers;

	/**
	 * Null entries are skipped but still advance resolverIdx, so the warning names their position
	 * in the given list. Overlap shows as a summed key count larger than the union: keys {a,b} and
	 * {b,c} sum to 4 against a union of 3, so the warning is logged.
	 */
	public CombinedTokenResolver(List<TokenResolver> resolvers) {
		Set<String> allKeys = Sets.newHashSet();
		int keyNumSum = 0;
		int resolverIdx = 0;
		List<TokenResolver> nonNullResolvers = Lists.newArrayList();
		for (TokenResolver resolver : resolvers) {
			if (resolver == null) {
				log.warn("Resolver at idx " + resolverIdx
						+ " is null. Ignoring.");
				resolverIdx++;
				continue;
			}
			nonNullResolvers.add(resolver);
			Set<String> keys = resolver.getAllKeys();
			allKeys.addAll(keys);
			keyNumSum += keys.size();
			resolverIdx++;
		}

		if (keyNumSum > allKeys.size()) {
			log.warn("The token space of the subresolvers is overlapping - there are some tokens resolved by more than one resolver.");
		}
		this.resolvers = nonNullResolvers;
	}

	@Override
	public String resolveToken(final String tokenName) {
		for (TokenResolver resolver : resolvers) {
			if (resolver.isTokenResolved(tokenName)) {
				return resolver.resolveToken(tokenName);
			}
		}
		// Reached only when no resolver claims the token.
		return null;
	}

	@Override
	public boolean isTokenResolved(final String tokenName) {
		// True if at least one resolver claims the token, which is the same test resolveToken uses
		// to pick one.
		return !Collections2.filter(resolvers,
				new Predicate<TokenResolver>() {
					@Override
					public boolean apply(@Nullable TokenResolver input) {
						return input.isTokenResolved(tokenName);
					}
				}).isEmpty();
	}

	@Override
	public ImmutableSet<String> getAllKeys() {
		ImmutableSet.Builder<String> builder = ImmutableSet.builder();
		for (TokenResolver resolver : resolvers) {
			builder.addAll(resolver.getAllKeys());
		}
		return builder.build();
	}
}
