/*
 * Writes the bounds of every operation, ordered by a text key, to a new temporary file so that
 * runs can be compared. It then stops planning and hands an empty set to the default successor.
 * Identity hash codes are stripped and bound lines are sorted, so that output does not depend on
 * object identity or set order. An IOException is rethrown as UncheckedIOException.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.util.Tuple;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DumpBoundsProcessor extends Processor {
	private static final Logger log = LoggerFactory.getLogger(DumpBoundsProcessor.class);

	@Override
	public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
		List<OpHolder> holders = Lists.newArrayListWithCapacity(ops.size());
		for (Operation op : ops) {
			holders.add(new OpHolder(op));
		}
		// Sorting by key gives a stable file order. Collections.sort is stable, so equal keys keep
		// the set's iteration order.
		Collections.sort(holders);

		try {
			// Each call creates a new uniquely named file in the default temporary directory.
			Path outF = Files.createTempFile("mokos-bounds-dump-", ".txt");

			// strips identity hash codes from the bounds text so that outputs can be compared
			Pattern p = Pattern.compile("@[0-9a-f]+");

			try (BufferedWriter w = Files.newBufferedWriter(outF, StandardCharsets.UTF_8);
					PrintWriter out = new PrintWriter(w)) {
				for (OpHolder holder : holders) {
					out.println(holder.key);
					String bounds = p.matcher(holder.op.getBounds().toString()).replaceAll("");

					// The bound lines are sorted individually, so their order within the bounds
					// text does not affect the output.
					List<String> boundLines = Lists.newArrayList(Splitter.on('\n').split(bounds));
					Collections.sort(boundLines);

					out.println(Joiner.on('\n').join(boundLines));
				}
			}

			log.info("Wrote bounds information to {}", outF);
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		// Planning is stopped after the dump, and the operations are not passed on.
		getScheduler().stopPlanning();

		return Tuple.create(getDefaultSuccessor(), Collections.emptySet());
	}

	private static class OpHolder implements Comparable<OpHolder> {
		final Operation op;
		final String key;

		OpHolder(Operation op) {
			this.op = op;
			this.key = createKey(op);
		}

		private String createKey(Operation op) {
			// The request's parent must be a GeneralizedOrderRequest. Any other parent type makes
			// this cast throw ClassCastException.
			GeneralizedOrderRequest gor = (GeneralizedOrderRequest) op.getGar().getParent();
			Action action = op.getAction();
			return "GOR: " + gor.getId() + " GAR: " + action.getName() + " LA: " + action.getLocalAltName();
		}

		@Override
		public int compareTo(@Nonnull OpHolder o) {
			return key.compareTo(o.key);
		}
	}

}
