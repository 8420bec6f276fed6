/**
 * Lists twenty-two concrete model classes in KnownClasses; the abstract timetable base is left
 * out, its fields inherited by Timetable and WorkplaceTimetable, and simple names resolve to this
 * package's classes.
 */
@KnownClasses({Bom.class, CooperationReturn.class, CustomerRequest.class, FictionProducts.class, ManufOrder.class,
        MatprodCat.class, MatprodStock.class, MultilevelStock.class, OperationCompleted.class, Parameter.class,
        PropertyDefinition.class, PropertyValues.class, Routing.class, RoutingSameWorkplace.class,
        SecondaryResourcesTimetable.class, SupplyRequest.class, Timetable.class, WeakFixation.class, Workcenter.class,
        Workplace.class, WorkplaceRouting.class, WorkplaceTimetable.class})
package ptqi.model;

import cz.dalteza.inplan.tab.ann.KnownClasses;
