package cz.dalteza.inplan.shop;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/** Action capabilities island. An island is a set of capabilities and workplaces
 * that can be scheduled independently on all other islands, i.e. there is no
 * communication/interaction via common materials. An island has a unique name. */
public class CapabilityIsland {
	private final String name;
	private final Set<String> capabilities;
	private final List<Workplace> workplaces;


	/** Construct a new capability island with given workplaces, capabilities,
	 * and union of existing names from bigger supercontext. */
	protected CapabilityIsland(@Nonnull List<Workplace> workplaces,
			@Nonnull Collection<String> capabilities, @Nonnull Set<String> existingNames) {
		Preconditions.checkNotNull(workplaces);
		Preconditions.checkNotNull(capabilities);
		Preconditions.checkNotNull(existingNames);
		// Both lists must be nonempty: the island name and description are taken from the first
		// workplace.
		Preconditions.checkArgument(!workplaces.isEmpty());
		Preconditions.checkArgument(!capabilities.isEmpty());
		
		this.workplaces = ImmutableList.copyOf(workplaces);
		this.capabilities = ImmutableSet.copyOf(capabilities);
		// The name follows the order of the given workplaces, so callers sort them first when the
		// name must be stable.
		this.name = createIslandName(workplaces, existingNames);
	}

	/** Get unique name of the island within the CapabilityIslands information. */
	@Nonnull
	public String getName() { return name; }
	
	/** Get island description. It is derived from island's workplaces. */
	@Nonnull
	public String getDescription() {
		return workplaces.get(0).getDescription();
	}
	
	/** List of capabilities in native island. */
	public Set<String> getCapabilities() {
		return capabilities;
	}

	/** Workplaces installed on native island. */
	public List<Workplace> getWorkplaces() {
		return workplaces;
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("name", name).add("capabilities", capabilities)
				.add("workplaces", workplaces).toString();
	}
	
	private static String createIslandName(List<Workplace> workplaces,
			Set<String> existingNames) {
		String name;
		if (workplaces.size() > 1) {
			List<String> names = Lists.newArrayListWithCapacity(workplaces.size());
			for (Workplace wp : workplaces)
				names.add(wp.getName());
			name = createCompoundName(names);
		}
		else
			name = workplaces.get(0).getName();

		//make unique if not already
		String proposedName = name;
		// Suffixes are added to the base name, not chained: if "Press" and "Press_1" are taken,
		// the result is "Press_2". Only existingNames is checked, so the caller must add the
		// returned name to it.
		for (int i = 1; existingNames.contains(name); ++i)
			name = proposedName + "_" + i;

		return name;
	}

	/**
	 * Builds a name for two or more workplaces. Example: "Line:A" and "Line:B" share "Line:", the
	 * trailing ':' is dropped and the result is "Line". Without a usable prefix, short names are
	 * joined ("A1, B2"), and "Furnace", "Conveyor", "Dryer" (total length 20) give "Furnace -
	 * Dryer".
	 */
	@VisibleForTesting
	static String createCompoundName(List<String> names) {
		final int maxPref = 3;
		int minLength = Integer.MAX_VALUE, maxLength = 0, totalLength = 0;
		for (String name : names) {
			int l = name.length();
			totalLength += l;
			if (l < minLength)
				minLength = l;
			if (l > maxLength)
				maxLength = l;
		}
		
		int lcpLen = 0;
		String name0 = names.get(0);
		nextCharacter:
		for (int i = 0; i < minLength; i++) {
			lcpLen = i;
			for (String name : names)
				if (name.charAt(i) != name0.charAt(i))
					break nextCharacter;
		}
		boolean trimmedSep = false;
		// Dropping a trailing ':' forces use of the prefix even when it is short.
		while (lcpLen > 0 && name0.charAt(lcpLen-1)==':') {
			lcpLen -= 1;
			trimmedSep = true;
		}
		
		String res;
		// && binds tighter than ||. The prefix is used when it covers at least half the longest
		// name and is longer than maxPref characters, or whenever a separator was trimmed.
		if (lcpLen >= maxLength/2 && lcpLen > maxPref  ||  trimmedSep)
			res = names.get(0).substring(0, lcpLen);
		else if (totalLength < 20)
			res = Joiner.on(", ").join(names);
		else
			res = names.get(0) + " - " + names.get(names.size()-1);
		
		return res;
	}

}
