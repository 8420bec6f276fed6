/**
 * Registers the seven output row classes through KnownClasses, resolving names within this
 * package.
 */
@KnownClasses({CustomerRequest.class, ManufOrder.class, ProblemCat.class, Problems.class, ProductionTree.class,
        SupplyRequest.class, WorkplaceActivities.class})
package ptqi.out_model;

import cz.dalteza.inplan.tab.ann.KnownClasses;
