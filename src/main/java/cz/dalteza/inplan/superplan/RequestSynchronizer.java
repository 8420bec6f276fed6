package cz.dalteza.inplan.superplan;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.planning.algorithms.RebuildPlannerUtils;
import cz.dalteza.inplan.remote.SuperplanCollator;
import cz.dalteza.inplan.remote.SuperplanCollator.GorChangeComment;
import cz.dalteza.inplan.remote.SuperplanCollator.MrChangeComment;
import cz.dalteza.inplan.shop.Actiongram;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.store.MaterialRequest;
import cz.dalteza.inplan.util.problems.Problem;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides functionality to synchronize GORs or material requests between current and
 * loaded Superplan.
 *
 */
public class RequestSynchronizer {
	private Superplan currentSuperplan;
	private ShopConfiguration shopConf;

	private List<GeneralizedOrderRequest> currentGors = Lists.newArrayList();
	private List<GeneralizedOrderRequest> loadedGors = Lists.newArrayList();
	private List<GeneralizedOrderRequest> addedGors = Lists.newArrayList();
	private List<GeneralizedOrderRequest> deletedGors = Lists.newArrayList();
	private List<GeneralizedOrderRequest> changedGors1 = Lists.newArrayList();
	private List<GeneralizedOrderRequest> changedGors2 = Lists.newArrayList();
	private Map<GeneralizedOrderRequest, GeneralizedOrderRequest> changedGorsMap = Maps
			.newHashMap();
	/**
	 * Index i holds the change kinds for changedGors1[i] and changedGors2[i].
	 */
	private List<List<SuperplanCollator.GorChangeComment>> changedGorsNotes = Lists.newArrayList();

	private Map<GeneralizedOrderRequest, List<GorChangeComment>> changedGorsNotesMap = Maps
			.newHashMap();

	private List<MaterialRequest> currentMrs = Lists.newArrayList();
	private List<MaterialRequest> loadedMrs = Lists.newArrayList();
	private List<MaterialRequest> addedMrs = Lists.newArrayList();
	private List<MaterialRequest> deletedMrs = Lists.newArrayList();
	private List<MaterialRequest> changedMrs1 = Lists.newArrayList();
	private List<MaterialRequest> changedMrs2 = Lists.newArrayList();
	private Map<MaterialRequest, MaterialRequest> changedMrsMap = Maps.newHashMap();
	/**
	 * Index i holds the change kinds for changedMrs1[i] and changedMrs2[i].
	 */
	private List<List<SuperplanCollator.MrChangeComment>> changedMrsNotes = Lists.newArrayList();
	private Map<MaterialRequest, List<MrChangeComment>> changedMrsNotesMap = Maps.newHashMap();

	/**
	 * Only the MR add and change methods read this flag; GOR handling ignores it.
	 */
	private boolean checkMatprods;

	private boolean considerDescriptionChanges;
	private boolean considerReleaseDateChanges;
	private boolean considerDueDateChanges;
	private boolean considerQtyChanges;
	private boolean considerStateChanges;
	private boolean considerActiongramChanges;
	private boolean considerCustomPropertyChanges;
	private boolean considerPriorityChanges;
	private boolean considerProductChanges;

	private List<Problem> problems = Lists.newArrayList();

	private static final Logger log = LoggerFactory.getLogger(RequestSynchronizer.class);

	/**
	 * Constructor for class cz.dalteza.inplan.superplan.RequestSynchronizer.
	 *
	 * @param currentSuperplan
	 * @param loadedSuperplan
	 * @param checkProducts
	 */
	public RequestSynchronizer(final Superplan currentSuperplan, final Superplan loadedSuperplan,
			ShopConfiguration shopConf,
			final boolean checkProducts) {
		// The request lists are kept as returned by the superplans. The add, delete and change
		// methods take entries out of them through their iterators, so these lists shrink as
		// requests are processed.
		this.currentSuperplan = currentSuperplan;
		this.shopConf = shopConf;

		this.checkMatprods = checkProducts;

		// consider everything except release date by default
		this.considerDescriptionChanges = true;
		// Release date changes are the only kind off by default, so GORs that differ only in
		// release date are not flagged.
		this.considerReleaseDateChanges = false;
		this.considerDueDateChanges = true;
		this.considerQtyChanges = true;
		this.considerStateChanges = true;
		this.considerActiongramChanges = true;
		this.considerCustomPropertyChanges = true;
		this.considerPriorityChanges = true;
		this.considerProductChanges = true;

		this.currentGors = currentSuperplan.getGors();
		this.loadedGors = loadedSuperplan.getGors();
		this.currentMrs = currentSuperplan.getMaterialRequests();
		this.loadedMrs = loadedSuperplan.getMaterialRequests();
	}


	/**
	 * Constructor for class cz.dalteza.inplan.superplan.RequestSynchronizer.
	 *
	 * @param currentSuperplan
	 * @param loadedSuperplan
	 */
	public RequestSynchronizer(final Superplan currentSuperplan, final Superplan loadedSuperplan) {
		// Uses the current superplan's shop configuration, and through the next constructor the
		// matprod check is on.
		this(currentSuperplan, loadedSuperplan, currentSuperplan.getShopConf());
	}


	/**
	 * Constructor for class cz.dalteza.inplan.superplan.RequestSynchronizer.
	 *
	 * @param currentSuperplan
	 * @param loadedSuperplan
	 * @param shopConf
	 */
	public RequestSynchronizer(final Superplan currentSuperplan, final Superplan loadedSuperplan,
			ShopConfiguration shopConf) {
		this(currentSuperplan, loadedSuperplan, shopConf, true);
	}


	public boolean isCheckMatprods() {
		return this.checkMatprods;
	}


	/**
	 * @param checkMatprods the checkMatprods to set
	 */
	public void setCheckMatprods(final boolean checkMatprods) {
		this.checkMatprods = checkMatprods;
	}


	/**
	 * Whether to count changed description, title or general comment as a reason for a conflicting
	 * GOR
	 *
	 * @return the flag
	 */
	public boolean isConsiderDescriptionChanges() {
		return this.considerDescriptionChanges;
	}


	/**
	 * Whether to count changed description, title or general comment as a reason for a conflicting
	 * GOR
	 *
	 * @param flag the flag to set
	 */
	public void setConsiderDescriptionChanges(final boolean flag) {
		this.considerDescriptionChanges = flag;
	}


	/**
	 * Whether to count changed release date as a reason for a conflicting GOR
	 *
	 * @return the flag
	 */
	public boolean isConsiderReleaseDateChanges() {
		return this.considerReleaseDateChanges;
	}


	/**
	 * Whether to count changed release date as a reason for a conflicting GOR
	 *
	 * @param flag the flag to set
	 */
	public void setConsiderReleaseDateChanges(final boolean flag) {
		this.considerReleaseDateChanges = flag;
	}


	/**
	 * Whether to count changed required date as a reason for a conflicting GOR
	 *
	 * @return the flag
	 */
	public boolean isConsiderDueDateChanges() {
		return this.considerDueDateChanges;
	}


	/**
	 * Whether to count changed required date as a reason for a conflicting GOR
	 *
	 * @param flag the flag to set
	 */
	public void setConsiderDueDateChanges(final boolean flag) {
		this.considerDueDateChanges = flag;
	}


	/**
	 * Whether to count changed quantity as a reason for a conflicting GOR
	 *
	 * @return the flag
	 */
	public boolean isConsiderQtyChanges() {
		return this.considerQtyChanges;
	}


	/**
	 * Whether to count changed quantity as a reason for a conflicting GOR
	 *
	 * @param flag the flag to set
	 */
	public void setConsiderQtyChanges(final boolean flag) {
		this.considerQtyChanges = flag;
	}


	/**
	 * Whether to count changed state as a reason for a conflicting GOR
	 *
	 * @return the flag
	 */
	public boolean isConsiderStateChanges() {
		return this.considerStateChanges;
	}


	/**
	 * Whether to count changed state as a reason for a conflicting GOR
	 *
	 * @param flag the flag to set
	 */
	public void setConsiderStateChanges(final boolean flag) {
		this.considerStateChanges = flag;
	}


	/**
	 * Whether to count changed selected actiongram as a reason for a conflicting GOR.
	 *
	 * @return the flag
	 */
	public boolean isConsiderActiongramChanges() {
		return this.considerActiongramChanges;
	}


	/**
	 * Whether to count changed selected actiongram as a reason for a conflicting GOR.
	 *
	 * @param flag the flag to set
	 */
	public void setConsiderActiongramChanges(final boolean flag) {
		this.considerActiongramChanges = flag;
	}


	/**
	 * Whether to count changed custom properties as a reason for a conflicting GOR
	 *
	 * @return the flag
	 */
	public boolean isConsiderCustomPropertyChanges() {
		return this.considerCustomPropertyChanges;
	}


	/**
	 * Whether to count changed custom properties as a reason for a conflicting GOR
	 *
	 * @param flag the flag to set
	 */
	public void setConsiderCustomPropertyChanges(final boolean flag) {
		this.considerCustomPropertyChanges = flag;
	}


	/**
	 * Whether to count changed priority as a reason for a conflicting GOR
	 *
	 * @return the flag
	 */
	public boolean isConsiderPriorityChanges() {
		return this.considerPriorityChanges;
	}


	/**
	 * Whether to count changed priority as a reason for a conflicting GOR
	 *
	 * @param flag the flag to set
	 */
	public void setConsiderPriorityChanges(final boolean flag) {
		this.considerPriorityChanges = flag;
	}


	/**
	 * Whether to count changed product as a reason for a conflicting GOR.<br />
	 * If this flag is set to true and product has been changed, the current GOR is replaced by a
	 * new one with the loaded product.
	 *
	 * @return the flag
	 */
	public boolean isConsiderProductChanges() {
		return this.considerProductChanges;
	}


	/**
	 * Whether to count changed product as a reason for a conflicting GOR.<br />
	 * If this flag is set to true and product has been changed, the current GOR is replaced by a
	 * new one with the loaded product.
	 *
	 * @param flag the flag to set
	 */
	public void setConsiderProductChanges(final boolean flag) {
		this.considerProductChanges = flag;
	}


	/**
	 * This must run before any of the New, Old or change methods, since addedGors, deletedGors,
	 * the changed lists and both maps are filled only here. The consider flags are read at call
	 * time, so set them first. The fields are not cleared here, so a second call works on whatever
	 * the lists already hold.
	 */
	public void fetchChanges() {
		// collect considered changes to set
		final Set<SuperplanCollator.GorChangeComment> consideredChanges = Sets.newHashSet();
		if (this.considerDescriptionChanges) consideredChanges
		.add(SuperplanCollator.GorChangeComment.DESCRIPTION);
		if (this.considerReleaseDateChanges) consideredChanges
		.add(SuperplanCollator.GorChangeComment.RELEASE_DATE);
		if (this.considerDueDateChanges) consideredChanges
		.add(SuperplanCollator.GorChangeComment.DUE_DATE);
		if (this.considerQtyChanges) consideredChanges
		.add(SuperplanCollator.GorChangeComment.QTY);
		if (this.considerStateChanges) consideredChanges
		.add(SuperplanCollator.GorChangeComment.STATE);
		if (this.considerActiongramChanges) consideredChanges
		.add(SuperplanCollator.GorChangeComment.ACTIONGRAM);
		if (this.considerCustomPropertyChanges) consideredChanges
		.add(SuperplanCollator.GorChangeComment.CUSTOM_PROPERTY);
		if (this.considerPriorityChanges) consideredChanges
		.add(SuperplanCollator.GorChangeComment.PRIORITY);
		if (this.considerProductChanges) consideredChanges
		.add(SuperplanCollator.GorChangeComment.PRODUCT);

		// Only the GOR comparison contributes problems at this point. MR problems come from the
		// matprod checks in the MR add and change methods.
		this.problems.addAll(
				SuperplanCollator.compareGors(
						this.currentGors, this.loadedGors,
						this.deletedGors, this.addedGors,
						this.changedGors1, this.changedGors2,
						this.changedGorsNotes, consideredChanges
						)
				);

		final Iterator<GeneralizedOrderRequest> gorIt1 = this.changedGors1.iterator();
		final Iterator<GeneralizedOrderRequest> gorIt2 = this.changedGors2.iterator();
		final Iterator<List<SuperplanCollator.GorChangeComment>> gorNoteIt = this.changedGorsNotes
				.iterator();
		// changedGors1, changedGors2 and changedGorsNotes are matched by index. The loop stops at
		// the shortest of the three.
		while (gorIt1.hasNext() && gorIt2.hasNext() && gorNoteIt.hasNext()) {
			final GeneralizedOrderRequest gor1 = gorIt1.next();
			final GeneralizedOrderRequest gor2 = gorIt2.next();
			final List<SuperplanCollator.GorChangeComment> note = gorNoteIt.next();
			// Keyed by the current GOR. If the same current GOR comes twice, the later loaded
			// partner and notes replace the earlier ones.
			this.changedGorsMap.put(gor1, gor2);
			// One gor may have only one list of changes in the map
			this.changedGorsNotesMap.put(gor1, note);
		}

		SuperplanCollator.compareMrs(
				this.currentMrs, this.loadedMrs, this.deletedMrs,
				this.addedMrs, this.changedMrs1, this.changedMrs2,
				this.changedMrsNotes
				);

		final Iterator<MaterialRequest> mrIt1 = this.changedMrs1.iterator();
		final Iterator<MaterialRequest> mrIt2 = this.changedMrs2.iterator();
		final Iterator<List<SuperplanCollator.MrChangeComment>> mrNoteIt = this.changedMrsNotes
				.iterator();
		while (mrIt1.hasNext() && mrIt2.hasNext() && mrNoteIt.hasNext()) {
			final MaterialRequest mr1 = mrIt1.next();
			final MaterialRequest mr2 = mrIt2.next();
			final List<SuperplanCollator.MrChangeComment> note = mrNoteIt.next();
			// Keyed by the current MR. A repeated current MR keeps only its last loaded partner
			// and notes.
			this.changedMrsMap.put(mr1, mr2);
			// One mr may have only one list of changes in the map
			this.changedMrsNotesMap.put(mr1, note);
		}
	}


	public List<GeneralizedOrderRequest> getCurrentGors() {
		return this.currentGors;
	}


	public List<GeneralizedOrderRequest> getLoadedGors() {
		return this.loadedGors;
	}


	public List<GeneralizedOrderRequest> getAddedGors() {
		return this.addedGors;
	}


	public List<GeneralizedOrderRequest> getDeletedGors() {
		return this.deletedGors;
	}


	public Map<GeneralizedOrderRequest, GeneralizedOrderRequest> getChangedGors() {
		return this.changedGorsMap;
	}


	public List<GeneralizedOrderRequest> getChangedGorsCurrent() {
		return this.changedGors1;
	}


	public List<GeneralizedOrderRequest> getChangedGorsLoaded() {
		return this.changedGors2;
	}


	/**
	 * Returns List of lists of changes for every GOR in {@code changedGors}.<br />
	 * <i>Implementation note</i>: this method returns changes as it is in {@code changedGorsNotes}
	 *
	 * @return the gorChangeComments
	 *
	 * @see #getGorChangeCommentsMap()
	 */
	public List<List<SuperplanCollator.GorChangeComment>> getGorChangeComments() {
		return this.changedGorsNotes;
	}


	/**
	 * Returns Map of lists of changes for every GOR in {@code changedGors}.
	 * <p>
	 * This method is in some respect a duplication of a method {@link #getGorChangeComments()}. Its
	 * goal, however, is to provide an easier access to the list of changes than the former one, as
	 * one does not need to know the order of changes in list as they are uniquely mapped.
	 * </p><p>
	 * <i>Implementation note</i>: this method returns changes as it is in {@code changedGorsNotesMap},
	 * which is filled in {@link #fetchChanges()}, not by this method.
	 * </p>
	 *
	 * @return the gorChangeComments Map
	 *
	 * @see #getGorChangeComments()
	 */
	public Map<GeneralizedOrderRequest, List<GorChangeComment>> getGorChangeCommentsMap() {
		return this.changedGorsNotesMap;
	}


	/**
	 * Maps the lists of comments for each GOR involved by the ID of the GOR
	 *
	 * @return mapping Map GOR ID -> [ chm1, chm2, ..., chmN ]
	 */
	public Map<String, List<GorChangeComment>> getChangeCommentsIdMap() {
		// Built from the parallel lists rather than from changedGorsNotesMap. GORs already handled
		// by changeGors still appear, and a repeated id keeps the last notes.
		final Map<String, List<GorChangeComment>> gorCommentsMap = Maps.newHashMap();
		final Iterator<GeneralizedOrderRequest> gorIt = this.changedGors1.iterator();
		final Iterator<List<GorChangeComment>> commentIt = this.changedGorsNotes.iterator();
		while (gorIt.hasNext() && commentIt.hasNext()) {
			gorCommentsMap.put(gorIt.next().getId(), commentIt.next());
		}
		return gorCommentsMap;
	}


	/**
	 * Adds all GORs specified in {@code gorsToAdd} from {@code loadedGors} list.
	 *
	 * @param gorsToAdd
	 *
	 * @return list of added GORs
	 *
	 * @see #addAllGors()
	 * @see #addNewGors(List)
	 * @see #addAllNewGors()
	 */
	public List<GeneralizedOrderRequest> addGors(final List<String> gorsToAdd) {
		// shallow copy
		final List<String> gorsToAddCopy = Lists.newLinkedList(gorsToAdd);
		final List<GeneralizedOrderRequest> reallyAddedGors = Lists
				.newArrayListWithExpectedSize(gorsToAdd.size());

		final Iterator<GeneralizedOrderRequest> gorIt = this.loadedGors.iterator();
		while (gorIt.hasNext()) {
			final GeneralizedOrderRequest gor = gorIt.next();
			// Matching is by id only. The loaded list is scanned once in its own order, so the
			// result follows loadedGors, not gorsToAdd.
			if (!gorsToAddCopy.remove(gor.getId())) continue;

			gor.setPlan(null); // clear the plan
			// The GOR joins the superplan before its release date is truncated. The truncation
			// then works on a GOR already held by the superplan.
			this.currentSuperplan.addGor(gor);

			// it is forbidden to add GORs with release date in fixed horizon to the superplan, truncating
			if (gor.getReleaseDate() < this.currentSuperplan.getFixationDate()) {
				ReleaseDateTruncator.updateFrom(gor, this.currentSuperplan.getFixationDate());
			}
			reallyAddedGors.add(gor);
			// Taking the GOR out of loadedGors stops a second call from adding it again.
			gorIt.remove();
		}
		return reallyAddedGors;
	}


	/**
	 * Adds all GORs from {@code loadedGors} list.
	 *
	 * @return list of added GORs
	 *
	 * @see #addGors(List)
	 * @see #addNewGors(List)
	 * @see #addAllNewGors()
	 */
	public List<GeneralizedOrderRequest> addAllGors() {
		final List<GeneralizedOrderRequest> reallyAddedGors = Lists
				.newArrayListWithExpectedSize(this.loadedGors.size());
		final Iterator<GeneralizedOrderRequest> gorIt = this.loadedGors.iterator();
		// Every loaded GOR is added, including ones whose id also exists in the current superplan.
		// replaceAllGors therefore deletes first.
		while (gorIt.hasNext()) {
			final GeneralizedOrderRequest gor = gorIt.next();

			gor.setPlan(null); // clear the plan
			this.currentSuperplan.addGor(gor);

			// it is forbidden to add GORs with release date in fixed horizon to the superplan, truncating
			if (gor.getReleaseDate() < this.currentSuperplan.getFixationDate()) {
				ReleaseDateTruncator.updateFrom(gor, this.currentSuperplan.getFixationDate());
			}
			reallyAddedGors.add(gor);
			gorIt.remove();
		}
		return reallyAddedGors;
	}


	/**
	 * Adds all GORs specified in {@code gorsToAdd} from {@code addedGors} list, i.e. GORs that are
	 * new in the loaded Superplan.
	 *
	 * @param gorsToAdd
	 *
	 * @return list of added GORs
	 *
	 * @see #addAllNewGors()
	 * @see #addGors(List)
	 * @see #addAllGors()
	 */
	public List<GeneralizedOrderRequest> addNewGors(final List<String> gorsToAdd) {
		// shallow copy
		final List<String> gorsToAddCopy = Lists.newLinkedList(gorsToAdd);
		final List<GeneralizedOrderRequest> reallyAddedGors = Lists
				.newArrayListWithExpectedSize(gorsToAdd.size());

		// Only GORs found new by fetchChanges are candidates. This stays empty until fetchChanges
		// has run.
		final Iterator<GeneralizedOrderRequest> gorIt = this.addedGors.iterator();
		while (gorIt.hasNext()) {
			final GeneralizedOrderRequest gor = gorIt.next();
			if (!gorsToAddCopy.remove(gor.getId())) continue;

			gor.setPlan(null); // clear the plan
			this.currentSuperplan.addGor(gor);

			// it is forbidden to add GORs with release date in fixed horizon to the superplan, truncating
			if (gor.getReleaseDate() < this.currentSuperplan.getFixationDate()) {
				ReleaseDateTruncator.updateFrom(gor, this.currentSuperplan.getFixationDate());
			}
			reallyAddedGors.add(gor);
			gorIt.remove();
		}
		return reallyAddedGors;
	}


	/**
	 * Adds all new GORs, i.e. GORs from {@code addedGors} list that are new in the loaded
	 * Superplan.
	 *
	 * @return list of added GORs
	 *
	 * @see #addNewGors(List)
	 * @see #addGors(List)
	 * @see #addAllGors()
	 */
	public List<GeneralizedOrderRequest> addAllNewGors() {
		final List<GeneralizedOrderRequest> reallyAddedGors = Lists
				.newArrayListWithExpectedSize(this.addedGors.size());
		final Iterator<GeneralizedOrderRequest> gorIt = this.addedGors.iterator();
		while (gorIt.hasNext()) {
			final GeneralizedOrderRequest gor = gorIt.next();

			gor.setPlan(null); // clear the plan
			this.currentSuperplan.addGor(gor);

			// it is forbidden to add GORs with release date in fixed horizon to the superplan, truncating
			if (gor.getReleaseDate() < this.currentSuperplan.getFixationDate()) {
				ReleaseDateTruncator.updateFrom(gor, this.currentSuperplan.getFixationDate());
			}
			reallyAddedGors.add(gor);
			gorIt.remove();
		}
		return reallyAddedGors;
	}


	/**
	 * Deletes all GORs specified in {@code gorsToDelete} from {@code currentGors} list.
	 *
	 * @param gorsToDelete
	 *
	 * @return list of deleted GORs
	 *
	 * @see #deleteAllGors()
	 */
	public List<GeneralizedOrderRequest> deleteGors(final List<String> gorsToDelete) {
		// shallow copy
		final List<String> gorsToDeleteCopy = Lists.newLinkedList(gorsToDelete);
		final List<GeneralizedOrderRequest> reallyDeletedGors = Lists
				.newArrayListWithExpectedSize(gorsToDelete.size());
		// Candidates are all current GORs, not only those fetchChanges found missing in the loaded
		// superplan.
		final Iterator<GeneralizedOrderRequest> gorIt = this.currentGors.iterator();
		while (gorIt.hasNext()) {
			final GeneralizedOrderRequest gor = gorIt.next();
			if (!gorsToDeleteCopy.remove(gor.getId())) continue;

			this.currentSuperplan.removeGor(gor);
			reallyDeletedGors.add(gor);
			gorIt.remove();
		}
		return reallyDeletedGors;
	}


	/**
	 * Deletes all GORs from {@code currentGors} list.
	 *
	 * @return list of deleted GORs
	 *
	 * @see #deleteGors(List)
	 */
	public List<GeneralizedOrderRequest> deleteAllGors() {
		final List<GeneralizedOrderRequest> reallyDeletedGors = Lists
				.newArrayListWithExpectedSize(this.currentGors.size());
		final Iterator<GeneralizedOrderRequest> gorIt = this.currentGors.iterator();
		while (gorIt.hasNext()) {
			final GeneralizedOrderRequest gor = gorIt.next();
			this.currentSuperplan.removeGor(gor);
			reallyDeletedGors.add(gor);
			gorIt.remove();
		}
		return reallyDeletedGors;
	}


	/**
	 * Deletes old GORs specified in {@code gorsToDelete} from {@code deletedGors} list, i.e. old
	 * GORs to be removed from current Superplan.
	 *
	 * @param gorsToDelete
	 *
	 * @return list of deleted GORs
	 *
	 * @see #deleteAllOldGors()
	 */
	public List<GeneralizedOrderRequest> deleteOldGors(final List<String> gorsToDelete) {
		// shallow copy
		final List<String> gorsToDeleteCopy = Lists.newLinkedList(gorsToDelete);
		final List<GeneralizedOrderRequest> reallyDeletedGors = Lists
				.newArrayListWithExpectedSize(gorsToDelete.size());
		// Candidates are the GORs fetchChanges found only in the current superplan.
		final Iterator<GeneralizedOrderRequest> gorIt = this.deletedGors.iterator();
		while (gorIt.hasNext()) {
			final GeneralizedOrderRequest gor = gorIt.next();
			if (!gorsToDeleteCopy.remove(gor.getId())) continue;

			this.currentSuperplan.removeGor(gor);
			reallyDeletedGors.add(gor);
			gorIt.remove();
		}
		return reallyDeletedGors;
	}


	/**
	 * Deletes all old GORs, i.e. GORs from {@code deletedGors} list, i.e. old GORs to be removed
	 * from current Superplan.
	 *
	 * @return list of deleted GORs
	 *
	 * @see #deleteOldGors(List)
	 */
	public List<GeneralizedOrderRequest> deleteAllOldGors() {
		final List<GeneralizedOrderRequest> reallyDeletedGors = Lists
				.newArrayListWithExpectedSize(this.deletedGors.size());
		final Iterator<GeneralizedOrderRequest> gorIt = this.deletedGors.iterator();
		while (gorIt.hasNext()) {
			final GeneralizedOrderRequest gor = gorIt.next();
			this.currentSuperplan.removeGor(gor);
			reallyDeletedGors.add(gor);
			gorIt.remove();
		}
		return reallyDeletedGors;
	}


	/**
	 * Changes all GORs specified in {@code gorsToChange} from {@code changedGorsMap} map.
	 * <p>
	 * A changed product replaces the current GOR by a new one; a changed selected actiongram or
	 * requested quantity is re-applied to the current GOR; the other changed attributes are copied
	 * from the loaded GOR.
	 * </p>
	 *
	 * @param gorsToChange
	 *
	 * @return list of changed GORs
	 *
	 * @see #changeAllGors()
	 */
	public List<GeneralizedOrderRequest> changeGors(final List<String> gorsToChange) {
		// shallow copy
		final List<String> gorsToChangeCopy = Lists.newLinkedList(gorsToChange);
		final List<GeneralizedOrderRequest> reallyChangedGors = Lists
				.newArrayListWithExpectedSize(gorsToChange.size());
		final Iterator<Entry<GeneralizedOrderRequest, GeneralizedOrderRequest>> changedGorsIt = this.changedGorsMap
				.entrySet().iterator();
		while (changedGorsIt.hasNext()) {
			final Entry<GeneralizedOrderRequest, GeneralizedOrderRequest> gors = changedGorsIt.next();

			GeneralizedOrderRequest currentGor = gors.getKey();
			final GeneralizedOrderRequest loadedGor = gors.getValue();
			// Requested ids are matched against the current GOR of each pair.
			if (!gorsToChangeCopy.remove(currentGor.getId())) continue;

			// Every key of changedGorsMap got its notes entry in the same loop of fetchChanges, so
			// this lookup finds a list for each entry still in the map.
			final List<GorChangeComment> conflicts = this.changedGorsNotesMap.get(currentGor);

			// 0) PRODUCT CHANGE – first of all, just remove the GOR immediately and replace it by the new one
			if (conflicts.contains(GorChangeComment.PRODUCT)) {
				currentGor.setPlan(null); // clear the plan
				this.currentSuperplan.removeGor(currentGor);
				currentGor = new GeneralizedOrderRequest(currentGor.getId(), loadedGor.getProduct(),
						currentGor.getRequestedQty(), currentGor.getReleaseDate(), currentGor.getDueDate());
				this.currentSuperplan.addGor(currentGor);
			}

			// 1) ACTIONGRAM CHANGE
			// change selected actiongram
			if (conflicts.contains(GorChangeComment.ACTIONGRAM)) {
				// A null loaded actiongram skips the whole actiongram step: old activities are
				// kept and the current selection is untouched.
				final Actiongram loadedActiongram = loadedGor.getSelectedActiongram(); // may be null = invalid
				if (loadedActiongram != null) {
					// – remove old activities;
					if (currentGor != null) ProductionTreeAlgorithms.removeRelatedActivities(currentGor);
					// – fix the plan;
					RebuildPlannerUtils.fixAndRegister(this.currentSuperplan.getPlan());
					// – no locks;
					currentGor.setActiongramLocked(false);
					// The GOR is unlocked before cancelActiongram and setActiongram run. The lock
					// is then taken from the loaded GOR, so a locked current GOR ends up unlocked
					// when the loaded one is not.
					currentGor.cancelActiongram();
					// – set the new actiongram;
					currentGor.setActiongram(loadedActiongram);
					// – lock it if the loaded GOR is locked to its actiongram
					if (loadedGor.isActiongramLocked()) {
						currentGor.setActiongramLocked(true);
					}
				}
			}

			// 2) QTY CHANGE
			// change requested quantity
			if (conflicts.contains(GorChangeComment.QTY)) {
				// The order matters here. The requested quantity is pushed down the GOR first,
				// start and end quantities are then derived from it, and only then are GARs above
				// the new quantity cut.
				final RequestedUpdater reqQtyUpdater = new RequestedUpdater(loadedGor.getRequestedQty());
				currentGor.accept(reqQtyUpdater, true);
				StartEndQtyUpdater.updateFrom(currentGor);

				// cut GARs planned over the new quantity
				ProductionTreeAlgorithms.cutOverplannedGars(currentGor);
			}

			// other attributes are copied from the loaded GOR
			if (conflicts.contains(GorChangeComment.DUE_DATE)) {
				currentGor.setDueDate(loadedGor.getDueDate());
			}
			if (conflicts.contains(GorChangeComment.RELEASE_DATE)) {
				// The release date never goes below the fixation date. For example, loaded 120
				// with fixation 150 gives 150, while loaded 200 stays 200.
				currentGor.setReleaseDate(Math.max(loadedGor.getReleaseDate(), this.currentSuperplan.getFixationDate()));
			}
			if (conflicts.contains(GorChangeComment.STATE)) {
				currentGor.setState(loadedGor.getState());
			}
			if (conflicts.contains(GorChangeComment.DESCRIPTION)) {
				currentGor.setDescription(loadedGor.getDescription());
			}

			if (conflicts.contains(GorChangeComment.PRIORITY)) {
				currentGor.setPriority(loadedGor.getPriority());
			}
			if (conflicts.contains(GorChangeComment.CUSTOM_PROPERTY)) {
				currentGor.resetProperties(loadedGor.getProperties());
			}

			reallyChangedGors.add(currentGor);
			// directly remove stuff from conflictual GORs map as not to repeat self
			changedGorsIt.remove();
		}

		return reallyChangedGors;
	}


	/**
	 * Changes all GORs from {@code changedGorsMap} map.
	 * <p>
	 * A changed product replaces the current GOR by a new one; a changed selected actiongram or
	 * requested quantity is re-applied to the current GOR; the other changed attributes are copied
	 * from the loaded GOR.
	 * </p>
	 *
	 * @return list of changed GORs
	 *
	 * @see #changeGors(List)
	 */
	public List<GeneralizedOrderRequest> changeAllGors() {
		final List<GeneralizedOrderRequest> reallyChangedGors = Lists
				.newArrayListWithExpectedSize(this.changedGorsMap.size());
		final Iterator<Entry<GeneralizedOrderRequest, GeneralizedOrderRequest>> changedGorsIt = this.changedGorsMap
				.entrySet().iterator();
		while (changedGorsIt.hasNext()) {
			final Entry<GeneralizedOrderRequest, GeneralizedOrderRequest> gors = changedGorsIt.next();

			GeneralizedOrderRequest currentGor = gors.getKey();
			final GeneralizedOrderRequest loadedGor = gors.getValue();

			final List<GorChangeComment> conflicts = this.changedGorsNotesMap.get(currentGor);

			// 0) PRODUCT CHANGE – first of all, just remove the GOR immediately and replace it by the new one
			if (conflicts.contains(GorChangeComment.PRODUCT)) {
				currentGor.setPlan(null); // clear the plan
				this.currentSuperplan.removeGor(currentGor);
				currentGor = new GeneralizedOrderRequest(currentGor.getId(), loadedGor.getProduct(),
						currentGor.getRequestedQty(), currentGor.getReleaseDate(), currentGor.getDueDate());
				this.currentSuperplan.addGor(currentGor);
			}

			// 1) ACTIONGRAM CHANGE
			// change selected actiongram
			if (conflicts.contains(GorChangeComment.ACTIONGRAM)) {
				final Actiongram loadedActiongram = loadedGor.getSelectedActiongram(); // may be null = invalid
				if (loadedActiongram != null) {
					// – remove old activities;
					ProductionTreeAlgorithms.removeRelatedActivities(currentGor);
					// – fix the plan;
					RebuildPlannerUtils.fixAndRegister(this.currentSuperplan.getPlan());
					// – no locks;
					currentGor.setActiongramLocked(false);
					currentGor.cancelActiongram();
					// – set the new actiongram;
					currentGor.setActiongram(loadedActiongram);
					// – lock it if the loaded GOR is locked to its actiongram
					if (loadedGor.isActiongramLocked()) {
						currentGor.setActiongramLocked(true);
					}
				}
			}

			// 2) QTY CHANGE
			// change requested quantity
			if (conflicts.contains(GorChangeComment.QTY)) {
				final RequestedUpdater reqQtyUpdater = new RequestedUpdater(loadedGor.getRequestedQty());
				currentGor.accept(reqQtyUpdater, true);
				StartEndQtyUpdater.updateFrom(currentGor);

				// cut GARs planned over the new quantity
				ProductionTreeAlgorithms.cutOverplannedGars(currentGor);
			}

			// other attributes are copied from the loaded GOR
			if (conflicts.contains(GorChangeComment.DUE_DATE)) {
				currentGor.setDueDate(loadedGor.getDueDate());
			}
			if (conflicts.contains(GorChangeComment.RELEASE_DATE)) {
				currentGor.setReleaseDate(Math.max(loadedGor.getReleaseDate(), this.currentSuperplan.getFixationDate()));
			}
			if (conflicts.contains(GorChangeComment.STATE)) {
				currentGor.setState(loadedGor.getState());
			}
			if (conflicts.contains(GorChangeComment.DESCRIPTION)) {
				currentGor.setDescription(loadedGor.getDescription());
			}

			if (conflicts.contains(GorChangeComment.PRIORITY)) {
				currentGor.setPriority(loadedGor.getPriority());
			}
			if (conflicts.contains(GorChangeComment.CUSTOM_PROPERTY)) {
				currentGor.resetProperties(loadedGor.getProperties());
			}

			reallyChangedGors.add(currentGor);
			// directly remove stuff from conflictual GORs map as not to repeat self
			changedGorsIt.remove();
		}

		return reallyChangedGors;
	}


	/**
	 * Adds all new GORs, deletes all old GORs and changes all changed GORs.
	 *
	 * @return list of affected GORs
	 *
	 * @see #addAllNewGors()
	 * @see #deleteAllOldGors()
	 * @see #changeAllGors()
	 */
	public List<GeneralizedOrderRequest> processAllGors() {
		// New GORs are added first, old ones deleted next, changed ones applied last. The result
		// holds all of them in that order, with replacement GORs for product changes.
		final List<GeneralizedOrderRequest> affectedGors = Lists.newLinkedList(this.addAllNewGors());
		affectedGors.addAll(this.deleteAllOldGors());
		affectedGors.addAll(this.changeAllGors());
		return affectedGors;
	}


	/**
	 * Deletes all current GORs and then adds all loaded GORs.
	 *
	 * @see #deleteAllGors()
	 * @see #addAllGors()
	 */
	public List<GeneralizedOrderRequest> replaceAllGors() {
		// Deleting comes first so that loaded GORs sharing an id with current ones are not added
		// next to them.
		final List<GeneralizedOrderRequest> affectedGors = Lists.newLinkedList(this.deleteAllGors());
		affectedGors.addAll(this.addAllGors());
		return affectedGors;
	}


	public List<MaterialRequest> getCurrentMrs() {
		return this.currentMrs;
	}


	public List<MaterialRequest> getLoadedMrs() {
		return this.loadedMrs;
	}


	public List<MaterialRequest> getAddedMrs() {
		return this.addedMrs;
	}


	public List<MaterialRequest> getDeletedMrs() {
		return this.deletedMrs;
	}


	public Map<MaterialRequest, MaterialRequest> getChangedMrs() {
		return this.changedMrsMap;
	}


	public List<MaterialRequest> getChangedMrsCurrent() {
		return this.changedMrs1;
	}


	public List<MaterialRequest> getChangedMrsLoaded() {
		return this.changedMrs2;
	}


	/**
	 * Returns List of lists of changes for every MR in {@code changedMrs}.<br />
	 * <i>Implementation note</i>: this method returns changes as it is in {@code changedMrsNotes}
	 *
	 * @return the mrChangeComments
	 *
	 * @see #getMrChangeCommentsMap()
	 */
	public List<List<SuperplanCollator.MrChangeComment>> getMrChangeComments() {
		return this.changedMrsNotes;
	}


	/**
	 * Returns Map of lists of changes for every MR in {@code changedMrs}.
	 * <p>
	 * This method is in some respect a duplication of a method {@link #getMrChangeComments()}. Its
	 * goal, however, is to provide an easier access to the list of changes than the former one, as
	 * one does not need to know the order of changes in list as they are uniquely mapped.
	 * </p><p>
	 * <i>Implementation note</i>: this method returns changes as it is in {@code changedMrsNotesMap},
	 * which is filled in {@link #fetchChanges()}, not by this method.
	 * </p>
	 *
	 * @return the mrChangeComments Map
	 *
	 * @see #getMrChangeComments()
	 */
	public Map<MaterialRequest, List<MrChangeComment>> getMrChangeCommentsMap() {
		return this.changedMrsNotesMap;
	}


	/**
	 * Maps the lists of comments for each MR involved by the ID of the MR
	 *
	 * @return mapping Map MR ID -> [ chm1, chm2, ..., chmN ]
	 */
	public Map<String, List<MrChangeComment>> getMrChangeCommentsIdMap() {
		// Built from changedMrs1 and changedMrsNotes by index, so MRs already handled by changeMrs
		// still appear and a repeated id keeps the last notes.
		final Map<String, List<MrChangeComment>> mrCommentsMap = Maps.newHashMap();
		final Iterator<MaterialRequest> mrIt = this.changedMrs1.iterator();
		final Iterator<List<MrChangeComment>> commentIt = this.changedMrsNotes.iterator();
		while (mrIt.hasNext() && commentIt.hasNext()) {
			mrCommentsMap.put(mrIt.next().getId(), commentIt.next());
		}
		return mrCommentsMap;
	}


	/**
	 * Same id matching as addGors, but each MR must also pass the matprod check before it is
	 * added.
	 */
	public List<MaterialRequest> addMrs(final List<String> mrsToAdd) {
		// shallow copy
		final List<String> mrsToAddCopy = Lists.newLinkedList(mrsToAdd);
		final List<MaterialRequest> reallyAddedMrs = Lists.newArrayListWithExpectedSize(mrsToAdd
				.size());

		final Iterator<MaterialRequest> mrIt = this.loadedMrs.iterator();
		while (mrIt.hasNext()) {
			final MaterialRequest mr = mrIt.next();
			if (!mrsToAddCopy.remove(mr.getId())) continue;

			// An MR whose material name is unknown to the shop configuration is skipped before its
			// iterator removal. It stays in loadedMrs, and every later call adds the same problem
			// again.
			if (this.checkMatprods) {
				if (this.shopConf.getMatprod(mr.getMaterial().getName()) == null) {
					log.debug("Material request " + mr.getId() + " has an unknown matprod "
							+ mr.getMaterial().getName());
					this.problems.add(Problem.createProblem2("02100", mr, mr.getMaterial()));
					continue;
				}
			}

			mr.setPlan(null); // clear the plan
			// An MR that is neither a SupplyRequest nor a CustomerRequest is not put into the
			// superplan. It is still returned and removed from loadedMrs.
			if (mr instanceof SupplyRequest) {
				this.currentSuperplan.addSupplyRequest((SupplyRequest) mr);
			} else if (mr instanceof CustomerRequest) {
				this.currentSuperplan.addCustomerRequest((CustomerRequest) mr);
			}
			reallyAddedMrs.add(mr);
			mrIt.remove();
		}
		return reallyAddedMrs;
	}


	public List<MaterialRequest> addAllMrs() {
		final List<MaterialRequest> reallyAddedMrs = Lists.newArrayListWithCapacity(this.loadedMrs
				.size());
		final Iterator<MaterialRequest> mrIt = this.loadedMrs.iterator();
		while (mrIt.hasNext()) {
			final MaterialRequest mr = mrIt.next();
			if (this.checkMatprods) {
				if (this.shopConf.getMatprod(mr.getMaterial().getName()) == null) {
					log.debug("Material request " + mr.getId() + " has an unknown matprod "
							+ mr.getMaterial().getName());
					this.problems.add(Problem.createProblem2("02100", mr, mr.getMaterial()));
					continue;
				}
			}

			mr.setPlan(null); // clear the plan
			if (mr instanceof SupplyRequest) {
				this.currentSuperplan.addSupplyRequest((SupplyRequest) mr);
			} else if (mr instanceof CustomerRequest) {
				this.currentSuperplan.addCustomerRequest((CustomerRequest) mr);
			}
			reallyAddedMrs.add(mr);
			mrIt.remove();
		}
		return reallyAddedMrs;
	}


	public List<MaterialRequest> addNewMrs(final List<String> mrsToAdd) {
		// shallow copy
		final List<String> mrsToAddCopy = Lists.newLinkedList(mrsToAdd);
		final List<MaterialRequest> reallyAddedMrs = Lists.newArrayListWithExpectedSize(mrsToAdd
				.size());

		// Only MRs found new by fetchChanges are candidates.
		final Iterator<MaterialRequest> mrIt = this.addedMrs.iterator();
		while (mrIt.hasNext()) {
			final MaterialRequest mr = mrIt.next();
			if (!mrsToAddCopy.remove(mr.getId())) continue;

			if (this.checkMatprods) {
				if (this.shopConf.getMatprod(mr.getMaterial().getName()) == null) {
					log.debug("Material request " + mr.getId() + " has an unknown matprod "
							+ mr.getMaterial());
					this.problems.add(Problem.createProblem2("02100", mr, mr.getMaterial()));
					continue;
				}
			}

			mr.setPlan(null); // clear the plan
			if (mr instanceof SupplyRequest) {
				this.currentSuperplan.addSupplyRequest((SupplyRequest) mr);
			} else if (mr instanceof CustomerRequest) {
				this.currentSuperplan.addCustomerRequest((CustomerRequest) mr);
			}
			reallyAddedMrs.add(mr);
			mrIt.remove();
		}
		return reallyAddedMrs;
	}


	public List<MaterialRequest> addAllNewMrs() {
		final List<MaterialRequest> reallyAddedMrs = Lists.newArrayListWithCapacity(this.addedMrs
				.size());
		final Iterator<MaterialRequest> mrIt = this.addedMrs.iterator();
		while (mrIt.hasNext()) {
			final MaterialRequest mr = mrIt.next();
			if (this.checkMatprods) {
				if (this.shopConf.getMatprod(mr.getMaterial().getName()) == null) {
					log.debug("Material request " + mr.getId() + " has an unknown matprod "
							+ mr.getMaterial());
					this.problems.add(Problem.createProblem2("02100", mr, mr.getMaterial()));
					continue;
				}
			}

			mr.setPlan(null); // clear the plan
			if (mr instanceof SupplyRequest) {
				this.currentSuperplan.addSupplyRequest((SupplyRequest) mr);
			} else if (mr instanceof CustomerRequest) {
				this.currentSuperplan.addCustomerRequest((CustomerRequest) mr);
			}
			reallyAddedMrs.add(mr);
			mrIt.remove();
		}
		return reallyAddedMrs;
	}


	public List<MaterialRequest> deleteMrs(final List<String> mrsToDelete) {
		// shallow copy
		final List<String> mrsToDeleteCopy = Lists.newLinkedList(mrsToDelete);
		final List<MaterialRequest> reallyDeletedMrs = Lists
				.newArrayListWithExpectedSize(mrsToDelete.size());
		// Candidates are all current MRs, matched by id.
		final Iterator<MaterialRequest> mrIt = this.currentMrs.iterator();
		while (mrIt.hasNext()) {
			final MaterialRequest mr = mrIt.next();
			if (!mrsToDeleteCopy.remove(mr.getId())) continue;

			if (mr instanceof SupplyRequest) {
				this.currentSuperplan.removeSupplyRequest((SupplyRequest) mr);
			} else if (mr instanceof CustomerRequest) {
				this.currentSuperplan.removeCustomerRequest((CustomerRequest) mr);
			}
			reallyDeletedMrs.add(mr);
			mrIt.remove();
		}
		return reallyDeletedMrs;
	}


	public List<MaterialRequest> deleteAllMrs() {
		final List<MaterialRequest> reallyDeletedMrs = Lists
				.newArrayListWithCapacity(this.currentMrs.size());
		final Iterator<MaterialRequest> mrIt = this.currentMrs.iterator();
		while (mrIt.hasNext()) {
			final MaterialRequest mr = mrIt.next();
			if (mr instanceof SupplyRequest) {
				this.currentSuperplan.removeSupplyRequest((SupplyRequest) mr);
			} else if (mr instanceof CustomerRequest) {
				this.currentSuperplan.removeCustomerRequest((CustomerRequest) mr);
			}
			reallyDeletedMrs.add(mr);
			mrIt.remove();
		}
		return reallyDeletedMrs;
	}


	public List<MaterialRequest> deleteOldMrs(final List<String> mrsToDelete) {
		// shallow copy
		final List<String> mrsToDeleteCopy = Lists.newLinkedList(mrsToDelete);
		final List<MaterialRequest> reallyDeletedMrs = Lists
				.newArrayListWithExpectedSize(mrsToDelete.size());
		// Candidates are the MRs fetchChanges found only in the current superplan.
		final Iterator<MaterialRequest> mrIt = this.deletedMrs.iterator();
		while (mrIt.hasNext()) {
			final MaterialRequest mr = mrIt.next();
			if (!mrsToDeleteCopy.remove(mr.getId())) continue;

			if (mr instanceof SupplyRequest) {
				this.currentSuperplan.removeSupplyRequest((SupplyRequest) mr);
			} else if (mr instanceof CustomerRequest) {
				this.currentSuperplan.removeCustomerRequest((CustomerRequest) mr);
			}
			reallyDeletedMrs.add(mr);
			mrIt.remove();
		}
		return reallyDeletedMrs;
	}


	public List<MaterialRequest> deleteAllOldMrs() {
		final List<MaterialRequest> reallyDeletedMrs = Lists
				.newArrayListWithCapacity(this.deletedMrs.size());
		final Iterator<MaterialRequest> mrIt = this.deletedMrs.iterator();
		while (mrIt.hasNext()) {
			final MaterialRequest mr = mrIt.next();
			if (mr instanceof SupplyRequest) {
				this.currentSuperplan.removeSupplyRequest((SupplyRequest) mr);
			} else if (mr instanceof CustomerRequest) {
				this.currentSuperplan.removeCustomerRequest((CustomerRequest) mr);
			}
			reallyDeletedMrs.add(mr);
			mrIt.remove();
		}
		return reallyDeletedMrs;
	}


	/**
	 * A matched MR is only taken out of the superplan, never updated in place.
	 */
	public List<MaterialRequest> changeMrs(final List<String> mrsToChange) {
		// shallow copy
		final List<String> mrsToChangeCopy = Lists.newLinkedList(mrsToChange);
		final List<MaterialRequest> reallyChangedMrs = Lists
				.newArrayListWithCapacity(mrsToChange.size());
		final Iterator<Entry<MaterialRequest, MaterialRequest>> changedMrsIt = this.changedMrsMap
				.entrySet().iterator();
		while (changedMrsIt.hasNext()) {
			final Entry<MaterialRequest, MaterialRequest> mrs = changedMrsIt.next();

			final MaterialRequest currentMr = mrs.getKey();
			final MaterialRequest loadedMr = mrs.getValue();
			// Requested ids are matched against the current MR of each pair.
			if (!mrsToChangeCopy.remove(currentMr.getId())) continue;

			// The check uses the loaded MR's material. On failure the current MR stays in the
			// superplan and the entry stays in changedMrsMap for a later call.
			if (this.checkMatprods) {
				if (this.shopConf.getMatprod(loadedMr.getMaterial().getName()) == null) {
					this.problems.add(Problem.createProblem2("02100", loadedMr, loadedMr.getMaterial()));
					continue;
				}
			}

			// MR changes are removal only: remove both the current and the loaded MR from current Superplan
			if (currentMr instanceof SupplyRequest) {
				this.currentSuperplan.removeSupplyRequest((SupplyRequest) currentMr);
			} else if (currentMr instanceof CustomerRequest) {
				this.currentSuperplan.removeCustomerRequest((CustomerRequest) currentMr);
			}
			if (loadedMr instanceof SupplyRequest) {
				this.currentSuperplan.removeSupplyRequest((SupplyRequest) loadedMr);
			} else if (loadedMr instanceof CustomerRequest) {
				this.currentSuperplan.removeCustomerRequest((CustomerRequest) loadedMr);
			}

			reallyChangedMrs.add(currentMr);
			// directly remove stuff from conflictual MRs map as not to repeat self
			changedMrsIt.remove();
		}
		return reallyChangedMrs;
	}


	public List<MaterialRequest> changeAllMrs() {
		final List<MaterialRequest> reallyChangedMrs = Lists
				.newArrayListWithCapacity(this.changedMrsMap.size());
		final Iterator<Entry<MaterialRequest, MaterialRequest>> changedMrsIt = this.changedMrsMap
				.entrySet().iterator();
		while (changedMrsIt.hasNext()) {
			final Entry<MaterialRequest, MaterialRequest> mrs = changedMrsIt.next();

			final MaterialRequest currentMr = mrs.getKey();
			final MaterialRequest loadedMr = mrs.getValue();

			// Same matprod check as changeMrs. A failing entry stays in changedMrsMap.
			if (this.checkMatprods) {
				if (this.shopConf.getMatprod(loadedMr.getMaterial().getName()) == null) {
					this.problems.add(Problem.createProblem2("02100", loadedMr, loadedMr.getMaterial()));
					continue;
				}
			}

			// MR changes are removal only: remove both the current and the loaded MR from current Superplan
			if (currentMr instanceof SupplyRequest) {
				this.currentSuperplan.removeSupplyRequest((SupplyRequest) currentMr);
			} else if (currentMr instanceof CustomerRequest) {
				this.currentSuperplan.removeCustomerRequest((CustomerRequest) currentMr);
			}
			if (loadedMr instanceof SupplyRequest) {
				this.currentSuperplan.removeSupplyRequest((SupplyRequest) loadedMr);
			} else if (loadedMr instanceof CustomerRequest) {
				this.currentSuperplan.removeCustomerRequest((CustomerRequest) loadedMr);
			}

			reallyChangedMrs.add(currentMr);
			// directly remove stuff from conflictual MRs map as not to repeat self
			changedMrsIt.remove();
		}
		return reallyChangedMrs;
	}


	/**
	 * Adds all new MRs, deletes all old MRs and changes all changed MRs.
	 *
	 * @return list of affected MRs
	 *
	 * @see #addAllNewMrs()
	 * @see #deleteAllOldMrs()
	 * @see #changeAllMrs()
	 */
	public List<MaterialRequest> processAllMrs() {
		// Same order as for GORs: add new, delete old, then change. MRs held back by the matprod
		// check are not in the result.
		final List<MaterialRequest> affectedMrs = Lists.newLinkedList(this.addAllNewMrs());
		affectedMrs.addAll(this.deleteAllOldMrs());
		affectedMrs.addAll(this.changeAllMrs());
		return affectedMrs;
	}


	/**
	 * Deletes all current MRs and then adds all loaded MRs.
	 *
	 * @see #deleteAllMrs()
	 * @see #addAllMrs()
	 */
	public List<MaterialRequest> replaceAllMrs() {
		// Deleting comes first, so MRs with an unknown matprod leave no MR of their own in the
		// superplan after this.
		final List<MaterialRequest> affectedMrs = Lists.newLinkedList(this.deleteAllMrs());
		affectedMrs.addAll(this.addAllMrs());
		return affectedMrs;
	}


	/**
	 * fetchChanges has to come first, because processAllGors and processAllMrs only work on the
	 * lists it fills. GORs are processed before MRs.
	 */
	public void synchronizeAll() {
		this.fetchChanges();
		this.processAllGors();
		this.processAllMrs();
	}


	/**
	 * Replaces current Superplan GORs and MRs with them from {@code loadedSuperplan}.
	 *
	 * @see #replaceAllGors()
	 * @see #replaceAllMrs()
	 */
	public void replaceAll() {
		// This needs no fetchChanges, as it works on the current and loaded lists directly.
		this.replaceAllGors();
		this.replaceAllMrs();
	}


	/**
	 * @return problems from the GOR comparison and for MRs filtered out because of unknown matprods.
	 */
	public List<Problem> getProblems() {
		// The caller gets a read-only view, so problems added later by the MR methods show up in
		// it.
		return Collections.unmodifiableList(this.problems);
	}

}
