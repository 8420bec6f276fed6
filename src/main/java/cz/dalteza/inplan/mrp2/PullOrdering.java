/*
 * Gives every GOR in a superplan a pullOrdering property numbered from 1. Each GOR is scored once
 * by the chosen Method. The GORs are then sorted by priority, then score, then id, and numbered in
 * that order. Construction fails without the pullOrdering property definition, and calculate fails
 * without a valid fixation date. A missing rcttm definition only logs a warning.
 */
package cz.dalteza.inplan.mrp2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.Comparators;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates the pull ordering of GORs, scored by the stress factor or LPS method.
 */
public class PullOrdering {

    private static final Logger log = LoggerFactory.getLogger(PullOrdering.class);
    protected final PropertyDefinition rcttmProperty;
    protected final PropertyDefinition pullOrdering;
    protected final Superplan superplan;

    /**
     * Defines the method used to calculate the priority score of a GOR
     * for PullOrdering computation.
     */
    public static enum Method {

        /**
         * Slack ratio: the time left until the due date divided by rcttm, so a smaller value means
         * the GOR is more pressed.
         */
        STRESS_FACTOR {
            @Override
            double calculateScore(final PullOrdering p, final GeneralizedOrderRequest gor, final long now) {
                return p.calculateStressFactor(gor, now);
            }
        },

        /**
         * Latest possible start, which does not use now.
         */
        LPS {
            @Override
            double calculateScore(final PullOrdering p, final GeneralizedOrderRequest gor, final long now) {
                return p.calculateLps(gor);
            }
        };

        /**
         * Each constant supplies its own scoring and receives the PullOrdering instance so it can
         * reach the rcttm definition.
         */
        abstract double calculateScore(final PullOrdering p, final GeneralizedOrderRequest gor, final long now);

    }

    protected final Method method;

    protected PullOrdering(@Nonnull final Superplan superplan, @Nonnull final Method method) {
        this.superplan = Preconditions.checkNotNull(superplan, "superplan");
        this.method = Preconditions.checkNotNull(method, "method");
        this.rcttmProperty = superplan.getShopConf()
                .getPropertyDefinition(GeneralizedOrderRequest.class, "rcttm");

        pullOrdering = superplan.getShopConf()
                .getPropertyDefinition(GeneralizedOrderRequest.class, "pullOrdering");
        // Throws NullPointerException with this message, so calculate never runs without a target
        // property.
        Preconditions.checkNotNull(pullOrdering, "Superplan must have the pullOrdering property for GORs.");

        if(rcttmProperty == null) {
            log.warn("Calculating pull ordering without having rcttm property defined on GORs.");
        }
    }

    /**
     * Calculates PullOrdering on all GORs in a given Superplan using a given method.
     */
    public static void calculate(@Nonnull final Superplan superplan, @Nonnull final Method method) {
        new PullOrdering(superplan, method).calculate();
    }

    /**
     * Calculates PullOrdering on all GORs in a given Superplan
     * using the {@link Method#STRESS_FACTOR Stress Factor} method.
     */
    public static void calculate(@Nonnull final Superplan superplan) {
        calculate(superplan, Method.STRESS_FACTOR);
    }

    protected void calculate() {
        // Checked for both methods, although only STRESS_FACTOR uses now; an invalid date throws
        // IllegalStateException.
        Preconditions.checkState(
                GeneralizedRequest.isDateValid(superplan.getFixationDate()),
                "Superplan must have its fixation date set.");
        final long now = superplan.getFixationDate();
        final List<GorWithScore> gors = Lists.newArrayListWithCapacity(superplan.getGors().size());
        for (final GeneralizedOrderRequest gor : superplan.getGors()) {
            // The score is computed once per GOR and stored, so the sort does not recompute it for
            // each comparison.
            gors.add(new GorWithScore(gor, method.calculateScore(this, gor, now)));
        }
        // Ascending order throughout. At equal priority, a stress factor of 2.0 (due 100 ahead,
        // rcttm 50) sorts before 3.0 (due 300 ahead, rcttm 100), so the GOR with less slack gets
        // the lower pull order.
        Collections.sort(gors, new Comparator<GorWithScore>() {
            @Override
            public int compare(final GorWithScore o1, final GorWithScore o2) {
                int res = Comparators.compare(o1.gor.getPriority(), o2.gor.getPriority());
                if (res == 0) {
                    res = Comparators.compare(o1.score, o2.score);
                    if (res == 0) {
                        res = o1.gor.getId().compareTo(o2.gor.getId());
                    }
                }
                return res;
            }
        });
        // Numbering starts at 1 and is stored as a long in the order of the sorted list.
        long pullOrder = 1;
        for (final GorWithScore gorWithSf : gors) {
            gorWithSf.gor.setProperty(pullOrdering, pullOrder);
            ++pullOrder;
        }
    }

    protected double calculateStressFactor(final GeneralizedOrderRequest gor, final long now) {
        final Long rcttm  = (Long)(gor.getProperty(rcttmProperty));
        final double res;
        // A missing or zero rcttm gives the neutral score 1.0 and avoids dividing by zero.
        if(rcttm == null || rcttm == 0) {
            res = 1.0;
        } else {
            // The cast to double keeps the fraction: due 1000, now 400 and rcttm 200 give 3.0. A
            // GOR past its due date gets a negative score and sorts first within its priority.
            res = ((double)(gor.getDueDate() - now)) / rcttm;
        }
        return res;
    }

    protected double calculateLps(final GeneralizedOrderRequest gor) {
        final Long rcttm  = (Long)(gor.getProperty(rcttmProperty));
        final long res;
        // Without rcttm, the due date itself serves as the latest start; the long result is
        // widened to double on return.
        if(rcttm == null) {
            res = gor.getDueDate();
        } else {
            res = gor.getDueDate() - rcttm;
        }
        return res;
    }

    /**
     * GOR wrapper class to be sorted for PullOrdering purposes.
     */
    protected static class GorWithScore {

        public final GeneralizedOrderRequest gor;
        public final double score;

        private GorWithScore(final GeneralizedOrderRequest gor, final double score) {
            this.gor = gor;
            this.score = score;
        }
    }

}
