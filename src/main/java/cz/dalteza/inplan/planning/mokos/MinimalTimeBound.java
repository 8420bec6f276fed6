/*
 * Declares a store of minimal time bounds reported by owners, either simple or tied to a
 * specifier, which combines them into one BoundDefinition and lists the stored entries as
 * BoundInformation.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface MinimalTimeBound {

	public BoundDefinition getBound();

	public void updateSimpleBound(Object owner, long time);

	public void updateCompositeBound(Object owner, Object specifier, long time);

	@Nonnull
	public Iterable<BoundInformation> getBoundInformation();

	public static class BoundDefinition {
		protected Set<Object> specifiers = Sets.newHashSet();
		/**
		 * Read-only view, so whatever implementations put into the protected set shows through
		 * getSpecifiers.
		 */
		private Set<Object> specifiersView = Collections.unmodifiableSet(specifiers);
		protected long time;

		protected BoundDefinition(long absoluteTime) {
			this.time = absoluteTime;
		}

		public Set<Object> getSpecifiers() {
			return specifiersView;
		}

		public long getTime() {
			return time;
		}
	}

	public static interface BoundInformation {
		@Nonnull
		public Object getOwner();

		@Nullable
		public Object getSpecifier();

		public long getTime();

		public boolean isComposite();
	}
}
