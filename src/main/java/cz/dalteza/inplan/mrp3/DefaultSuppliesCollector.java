/*
 * Merges the supplies passed in with supplies built from the store schedule of the superplan's
 * plan for one material, giving one list in time order. Store activities are filtered, sorted by
 * time and then by absolute quantity, and merged with the incoming supplies the way merge sort
 * joins two runs. Each activity taken becomes a supply object chosen by its kind. The merged list
 * is ordered only if the incoming supplies are already in the same order.
 */
package cz.dalteza.inplan.mrp3;

import com.google.common.collect.Lists;

import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.store.ExternalStoreActivity;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Default supplies collector
 */
public class DefaultSuppliesCollector implements SuppliesCollector {

  /**
   * Reads the POSSIBLE_ESTIMATE_VIEW schedule and drops activities whose quantity is at or below
   * -1e-07, so outflows are removed but tiny negative rounding noise is kept.
   */
  @Override
  @Nonnull
  public Collection<Supply> collectSupplies(Superplan superplan, Material m, Collection<Supply> supplies) {
    List<Supply> res = Lists.newArrayList();

    // get the store schedule
    List<StoreActivity> sas = Lists.newArrayList(superplan.getPlan().getStoreSchedule(StoreType.POSSIBLE_ESTIMATE_VIEW).getActivities(m)).stream()
        .filter(sa -> sa.getQty() > -1e-07)
        .sorted(Comparator.comparingLong(StoreActivity::getTime).thenComparingDouble(StoreActivity::getAbsQty))
        .collect(Collectors.toList());

    // merge the supplies
    Iterator<StoreActivity> saIterator = sas.iterator();
    Iterator<Supply> supplyIterator = supplies.iterator();
    StoreActivity sa = saIterator.hasNext() ? saIterator.next() : null;
    Supply s = supplyIterator.hasNext() ? supplyIterator.next() : null;
    // Each pass moves exactly one element to the result, so the output size is the sum of both
    // inputs, and an empty input just copies the other.
    while (sa != null || s != null) {
      if (sa != null && s != null) {
        // A tie on time goes to the store activity only when its absolute quantity is strictly
        // smaller; at time 10, an activity of 5 and a supply of 5 put the supply first.
        if (sa.getTime() < s.getTime() || (sa.getTime() == s.getTime() && sa.getAbsQty() < s.getQty())) {
          res.add(createSupply(sa));
          sa = saIterator.hasNext() ? saIterator.next() : null;
        } else {
          res.add(s);
          s = supplyIterator.hasNext() ? supplyIterator.next() : null;
        }
      } else if (s == null) {
        res.add(createSupply(sa));
        sa = saIterator.hasNext() ? saIterator.next() : null;
      } else {
        res.add(s);
        s = supplyIterator.hasNext() ? supplyIterator.next() : null;
      }
    }

    return res;
  }

  /**
   * Creates supply from store schedule activity
   */
  private Supply createSupply(@Nonnull StoreActivity sa) {
    // The order of checks matters: any ExternalStoreActivity becomes an EsaSupply whatever its
    // originator, then the originator's type decides, and any other originator aborts the whole
    // collection with an exception.
    Object originator = sa.getOriginator();
    if (sa instanceof ExternalStoreActivity) {
      return new EsaSupply((ExternalStoreActivity) sa);
    } else if (originator instanceof SupplyRequest) {
      return new SrSupply((SupplyRequest) originator, sa.getTime(), sa.getAbsQty(), sa.getMaterial());
    } else if (originator instanceof GeneralizedOrderRequest) {
      return new GorSupply(sa.getTime(), sa.getQty(), sa.getMaterial());
    } else {
      throw new IllegalStateException("Invalid kind of supply.");
    }
  }

}
