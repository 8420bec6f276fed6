package cz.dalteza.inplan.report.urgentpath;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.store.MaterialQuotas;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;
import cz.dalteza.inplan.util.TimeSpan;
import cz.dalteza.inplan.util.Tuple;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementace InitialWaitingAnalyzer
 */
public enum InitialWaitingAnalyzers implements InitialWaitingAnalyzer {

	/**
	 * Vypocte vsechno cekani pred GARy na zaklade originalnich nabidek z planu.
	 */
	ORIGINAL {
		// Walks the plan's store activities for the material after authDate and records the
		// stretches where the needed quantity is missing.
		@Override
		public void initialWaiting(@Nonnull PathNode firstNode, @Nullable GarPathNode firstGar, @Nonnull CustomerRequest cr, UrgentPathInfoBuilder builder) {
			/* Pokud je prvni node totozny s GAR, znamena to, ze v danem okne na datech neni
			 * zadne mezicekani navic. Pouzijeme proto datum fixace. */
			if (firstNode == firstGar) {
				// Reference identity. firstNode is non-null, so firstGar is non-null on this
				// branch.
				final GeneralizedActionRequest gar = Preconditions.checkNotNull(firstGar).getGar();
				builder.analyzeGarWaiting(gar, builder.getSuperplan().getFixationDate(), gar.getStartDate(), false);
				return;
			}

			// jinak si data priradime a pojedeme do toho
			final GeneralizedActionRequest gar = (firstGar == null) ? null : firstGar.getGar();
			if (gar != null) {
				// Waiting from the fixation date until the nearest GOR is authorized is recorded
				// before the material analysis.
				long authRdTime = builder.getAuthRdTime(ProductionTreeAlgorithms.getNearestGor(gar));
				builder.analyzeGarWaiting(gar, builder.getSuperplan().getFixationDate(), authRdTime, false);
			}

			// pripravime si prvni SA a prvni SR jako mezni body
			final SaPathNode[] firstSaW = new SaPathNode[1];
			// Single-element arrays let the anonymous visitor hand its result back out.
			final SrPathNode[] firstSrW = new SrPathNode[1];
			firstNode.accept(new UrgentPathVisitor() {
				@Override
				public void visit(SrPathNode pathNode) {
					firstSrW[0] = pathNode;
				}

				@Override
				public void visit(SaPathNode pathNode) {
					firstSaW[0] = pathNode;
				}

				@Override
				public void visit(GarPathNode pathNode) {
				}
			});
			SupplyRequest firstSr = null;
			if (firstSrW[0] != null) firstSr = firstSrW[0].getSr();
			StoreActivity firstSa = null;
			if (firstSaW[0] != null) firstSa = firstSaW[0].getSa();

			// pokud ani jedno neni dostupne, pak by to stalo za to uz to zkusit nekde opravit...
			final Material mat;
			long matTime;
			// A store activity takes precedence over a supply request. With neither, nothing past
			// the authorization waiting is recorded.
			if (firstSa != null) {
				mat = firstSa.getMaterial();
				matTime = firstSa.getStart();

				// zastropujeme podle materialoveho horizontu
				if (GeneralizedRequest.isDateValid(mat.getMaterialHorizon())) {
					// Example: fixation 1000, horizon 500, start 2000 gives matTime 1500.
					matTime = Math.min(matTime, builder.getSuperplan().getFixationDate() + mat.getMaterialHorizon());
				}

			} else if (firstSr != null) {
				mat = firstSr.getMaterial();
				matTime = firstSr.getTime();

				// zastropujeme podle materialoveho horizontu
				if (GeneralizedRequest.isDateValid(mat.getMaterialHorizon())) {
					matTime = Math.min(matTime, builder.getSuperplan().getFixationDate() + mat.getMaterialHorizon());
				}
			} else {
				return;
			}

			final Long authDate;
			if (gar == null) {
				authDate = builder.getSuperplan().getFixationDate();
			} else {
				authDate = builder.getAuthRdTime(ProductionTreeAlgorithms.getNearestGor(gar));
			}

			// kdyz je material potreba pred tim, nez si ho preplanovanim vypozicime ve vlastnim planu,
			// pak by to melo byt brzy
			if (matTime <= authDate && gar != null) {
				final long logTime = gar.getAction().getMinTimeToPrepare();
				// Example: authDate 100, matTime 80, logTime 50. Waiting starts at 130, and
				// logistic time 30 is stored.
				builder.analyzeGarWaiting(gar, Math.max(authDate, matTime + logTime), gar.getStartDate(), false);

				// vlozime vice logistickeho casu, kdyz je k dispozici drive, nez zacneme tento GAR pripravovat
				if (authDate < matTime + logTime) {
					builder.getLogisticTimes().put(gar, (matTime + logTime) - authDate);
				}

				return;
			}

			Preconditions.checkNotNull(authDate, "First GAR in urgent path must be authorized.");

			// z aktualniho planu
			StoreSchedule storeSchedule = builder.getSuperplan().getPlan().getStoreSchedule(StoreType.ACTUAL_ESTIMATE_VIEW);
			long lastTime = authDate;
			final double neededQty;

			// podivame se, kdy je k tomu v planu material
			if (gar == null) {
				neededQty = cr.getQty();
			} else {
				neededQty = gar.getAction().getBom().getQty(mat) * gar.getInPlanQty();
			}
			// The 1e-07 tolerance absorbs floating error. A stock below the need by less than that
			// counts as enough.
			boolean isMissing = storeSchedule.getQ(mat, authDate, true) + 1e-07 <= neededQty;
			// Each later activity closes the span [lastTime, cappedTime]. If none lies after
			// authDate, lastTime stays authDate.
			for (StoreActivity sa : storeSchedule.getActivities(mat)) {
				// jeste nezajima
				if (sa.getTime() <= authDate) continue;

				// cas teto aktivity
				long time = sa.getTime();

				// cap to material horizon
				final long cappedTime = Math.min(time, matTime);

				// podivame, jestli ho mame
				final double q = storeSchedule.getQ(mat, cappedTime, true);

				// Missing spans are appended to the builder's list for mat, which can already hold
				// spans from earlier calls. Only the first span stores neededQty.
				if (isMissing) {

					// vyzvedneme jestli jsme neco merili drive
					Tuple<Double, List<TimeSpan>> waitingTuple = builder.getMaterialWaitings().get(mat);
					List<TimeSpan> lts = (waitingTuple == null) ? null : waitingTuple.getSecond();

					// natahneme si listu s cekanimi, pokud nejakou mame
					if (waitingTuple == null || lts == null || lts.isEmpty()) {

						// vyzvedneme si model cekani na material
						builder.getMaterialWaitings().put(mat, Tuple.<Double, List<TimeSpan>>create(neededQty,
								Lists.newArrayList(TimeSpan.fromStartEnd(lastTime, cappedTime))));
					} else {

						// takhle jsme merili aby se neco sekalo...
						lts.add(TimeSpan.fromStartEnd(lastTime, cappedTime));
					}
				} else {

					// toho bohuzel nikdy nedosahneme, je dobre vedet proc...
					if (gar != null) {
						// Material is available here, so the span is charged to the GAR instead.
						builder.analyzeGarWaiting(gar, lastTime, cappedTime, false);
					}
				}
				lastTime = cappedTime;

				// This is computed after the span, so it decides how the next span is classified.
				// Once time reaches matTime, nothing counts as missing.
				isMissing = neededQty > q + 1e-07 && matTime > time;

				// jestli jsme to uz vymerili dokonce, pak konec
				if (matTime <= time) break;
			}

			if (gar != null) {
				// jako posledni vzdy nenajdeme logistiku
				final long logTime = gar.getAction().getMinTimeToPrepare();
				// If the gap up to the GAR start is no longer than logTime, the whole gap is
				// logistic time. Example: start 500, lastTime 400, logTime 150 gives 100. With
				// logTime 50, it stores 50 and records waiting from 450 to 500.
				if (logTime >= gar.getStartDate() - lastTime) {
					builder.getLogisticTimes().put(gar, gar.getStartDate() - lastTime);
				} else {
					builder.getLogisticTimes().put(gar, logTime);

					// uvedeme to, co je potreba jako cekani mezi
					builder.analyzeGarWaiting(gar, lastTime + logTime, gar.getStartDate(), false);
				}
			}
		}
	},

	/**
	 * Vypocte cekani na material pomoci doprednych kvot skladu.
	 */
	QUOTA {
		// Same setup as ORIGINAL, but availability comes from forward quotas, and a single span
		// replaces any earlier material waiting for mat.
		@Override
		public void initialWaiting(@Nonnull PathNode firstNode, @Nullable GarPathNode firstGar, @Nonnull CustomerRequest cr, UrgentPathInfoBuilder builder) {
			/* Pokud je prvni node totozny s GAR, znamena to, ze v danem okne na datech neni
			 * zadne mezicekani navic. Pouzijeme proto datum fixace. */
			if (firstNode == firstGar) {
				final GeneralizedActionRequest gar = Preconditions.checkNotNull(firstGar).getGar();
				builder.analyzeGarWaiting(gar, builder.getSuperplan().getFixationDate(), gar.getStartDate(), false);
				return;
			}

			// jinak si data priradime a pojedeme do toho
			final GeneralizedActionRequest gar = (firstGar == null) ? null : firstGar.getGar();
			if (gar != null) {
				long authRdTime = builder.getAuthRdTime(ProductionTreeAlgorithms.getNearestGor(gar));
				builder.analyzeGarWaiting(gar, builder.getSuperplan().getFixationDate(), authRdTime, false);
			}

			// pripravime si prvni SA a prvni SR jako mezni body
			final SaPathNode[] firstSaW = new SaPathNode[1];
			final SrPathNode[] firstSrW = new SrPathNode[1];
			firstNode.accept(new UrgentPathVisitor() {
				@Override
				public void visit(SrPathNode pathNode) {
					firstSrW[0] = pathNode;
				}

				@Override
				public void visit(SaPathNode pathNode) {
					firstSaW[0] = pathNode;
				}

				@Override
				public void visit(GarPathNode pathNode) {
				}
			});
			SupplyRequest firstSr = null;
			if (firstSrW[0] != null) firstSr = firstSrW[0].getSr();
			StoreActivity firstSa = null;
			if (firstSaW[0] != null) firstSa = firstSaW[0].getSa();

			// pokud ani jedno neni dostupne, pak by to stalo za to uz to zkusit nekde opravit...
			final Material mat;
			long matTime;
			if (firstSa != null) {
				mat = firstSa.getMaterial();
				matTime = firstSa.getStart();

				// zastropujeme podle materialoveho horizontu
				if (GeneralizedRequest.isDateValid(mat.getMaterialHorizon())) {
					matTime = Math.min(matTime, builder.getSuperplan().getFixationDate() + mat.getMaterialHorizon());
				}

			} else if (firstSr != null) {
				mat = firstSr.getMaterial();
				matTime = firstSr.getTime();

				// zastropujeme podle materialoveho horizontu
				if (GeneralizedRequest.isDateValid(mat.getMaterialHorizon())) {
					matTime = Math.min(matTime, builder.getSuperplan().getFixationDate() + mat.getMaterialHorizon());
				}
			} else {
				return;
			}

			final Long authDate;
			if (gar == null) {
				authDate = builder.getSuperplan().getFixationDate();
			} else {
				authDate = builder.getAuthRdTime(ProductionTreeAlgorithms.getNearestGor(gar));
			}

			// kdyz je material potreba pred tim, nez si ho preplanovanim vypozicime ve vlastnim planu,
			// pak by to melo byt brzy
			if (matTime <= authDate) {
				// TODO: OK, co kdyz mame GAR null?
				if (gar != null) {
					final long logTime = gar.getAction().getMinTimeToPrepare();
					builder.analyzeGarWaiting(gar, Math.max(authDate, matTime + logTime), gar.getStartDate(), false);

					// vlozime vice logistickeho casu, kdyz je k dispozici drive, nez zacneme tento GAR pripravovat
					if (authDate < matTime + logTime) {
						builder.getLogisticTimes().put(gar, (matTime + logTime) - authDate);
					}
				}

				return;
			}

			Preconditions.checkNotNull(authDate, "First GAR in urgent path must be authorized.");

			// z aktualniho planu
			StoreSchedule storeSchedule = builder.getSuperplan().getPlan().getStoreSchedule(StoreType.ACTUAL_ESTIMATE_VIEW);
			final double neededQty;

			// podivame se, kdy je k tomu v planu material
			if (gar == null) {
				neededQty = cr.getQty();
			} else {
				neededQty = gar.getAction().getBom().getQty(mat) * gar.getInPlanQty();
			}

			final long finalMatTime = matTime;
			// Only activities strictly before matTime feed the quotas. finalMatTime gives the
			// anonymous class an effectively final copy.
			MaterialQuotas forwardQuotas = storeSchedule.getInitialForwardQuotas(Collections.singleton(mat), authDate, new Predicate<StoreActivity>() {
				@Override
				public boolean apply(@Nullable StoreActivity input) {
					return input.getTime() < finalMatTime;
				}
			});

			Long materialAvailableTime = forwardQuotas.getMaterialAvailableTime(mat, neededQty);
			// If the quotas never cover neededQty, the material counts as available at matTime.
			if (materialAvailableTime == null) {
				materialAvailableTime = matTime;
			}

			builder.getMaterialWaitings().put(mat, Tuple.<Double, List<TimeSpan>>create(neededQty,
					Lists.newArrayList(TimeSpan.fromStartEnd(authDate, materialAvailableTime))));

			if (gar != null) {
				// jako posledni vzdy nenajdeme logistiku
				final long logTime = gar.getAction().getMinTimeToPrepare();
				// Same logistic split as ORIGINAL, measured from materialAvailableTime.
				if (logTime >= gar.getStartDate() - materialAvailableTime) {
					builder.getLogisticTimes().put(gar, gar.getStartDate() - materialAvailableTime);
				} else {
					builder.getLogisticTimes().put(gar, logTime);

					// uvedeme to, co je potreba jako cekani mezi
					builder.analyzeGarWaiting(gar, materialAvailableTime + logTime, gar.getStartDate(), false);
				}
			}
		}
	}

}
