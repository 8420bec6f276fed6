/*
 * Keeps the latest reported time per owner for simple bounds, and per owner and specifier for
 * composite bounds. It recomputes the shared BoundDefinition right after every update, so getBound
 * just returns it. getBoundInformation lists simple entries first, then composite ones.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class MinimalTimeBoundSimple implements MinimalTimeBound {

	private Map<Object, Long> absVals = Maps.newHashMap();
	private Table<Object, Object, Long> specVals = HashBasedTable.create();
	private BoundDefinition boundDef = new BoundDefinition(Long.MIN_VALUE);

	@Override
	public BoundDefinition getBound() {
		return boundDef;
	}

	@Override
	public void updateSimpleBound(Object owner, long time) {
		absVals.put(owner, time);
		actualizeBoundDef();
	}

	@Override
	public void updateCompositeBound(Object owner, Object specifier, long time) {
		specVals.put(owner, specifier, time);
		actualizeBoundDef();
	}

	@Override
	@Nonnull
	public Iterable<BoundInformation> getBoundInformation() {
		final List<BoundInformation> infos = Lists.newArrayListWithCapacity(absVals.size() + specVals.size());
		for (final Map.Entry<Object, Long> e : absVals.entrySet()) {
			infos.add(new BoundInformation() {
				@Override
				@Nonnull
				public Object getOwner() {
					return e.getKey();
				}

				@Override
				@Nullable
				public Object getSpecifier() {
					return null;
				}

				@Override
				public long getTime() {
					return e.getValue();
				}

				@Override
				public boolean isComposite() {
					return false;
				}
			});
		}
		for (final Table.Cell<Object, Object, Long> cell : specVals.cellSet()) {
			infos.add(new BoundInformation() {
				@Override
				@Nonnull
				public Object getOwner() {
					return cell.getRowKey();
				}

				@Override
				@Nullable
				public Object getSpecifier() {
					return cell.getColumnKey();
				}

				@Override
				public long getTime() {
					return cell.getValue();
				}

				@Override
				public boolean isComposite() {
					return true;
				}
			});
		}
		return infos;
	}

	private void actualizeBoundDef() {
		boundDef.specifiers.clear();
		// The simple bound is the largest time over all owners, or Long.MIN_VALUE when there are
		// none.
		long absBound = Long.MIN_VALUE;
		for (Long val : absVals.values()) {
			if (val > absBound) {
				absBound = val;
			}
		}
		if (specVals.isEmpty()) {
			boundDef.time = absBound;
			return;
		}
		boolean specBelowAbs = false;
		long lowestSpec = Long.MAX_VALUE;
		for (Object specifier : specVals.columnKeySet()) {
			// Each specifier is judged by its largest time over all owners.
			long specMax = Long.MIN_VALUE;
			for (Long val : specVals.column(specifier).values()) {
				if (val > specMax) {
					specMax = val;
				}
			}
			// Once any specifier is at or below the simple bound, the bound is the simple time and
			// collects every such specifier; otherwise it is the lowest specifier time, with all
			// specifiers sharing it. Simple 10, A 8 and B 12 give 10 with A; with no simple
			// bounds, A 5, B 5 and C 7 give 5 with A and B.
			if (specBelowAbs) {
				if (specMax <= absBound) {
					boundDef.specifiers.add(specifier);
				}
			} else if (specMax <= absBound) {
				specBelowAbs = true;
				// Drops the specifiers gathered as lowest so far, all of which lie above the
				// simple bound.
				boundDef.specifiers.clear();
				boundDef.specifiers.add(specifier);
			} else if (specMax < lowestSpec) {
				lowestSpec = specMax;
				boundDef.specifiers.clear();
				boundDef.specifiers.add(specifier);
			} else if (specMax == lowestSpec) {
				boundDef.specifiers.add(specifier);
			}
		}
		if (specBelowAbs) {
			boundDef.time = absBound;
		} else {
			boundDef.time = lowestSpec;
		}
	}
}
