/*
 * Records a waiting span blamed on a constraint, where the constraint and its description may both
 * be null. It hands itself to a WaitingVisitor so that the visitor's overload for this type runs.
 */
package cz.dalteza.inplan.report.urgentpath;

import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

import java.io.Serializable;
import java.util.Date;

import javax.annotation.Nullable;

public class AuthorizationWaiting extends AbstractWaiting implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String constraint;
    private final String constraintDesc;

    public AuthorizationWaiting(GeneralizedOrderRequest gor, GeneralizedActionRequest gar, @Nullable String constraint, @Nullable String constraintDesc, long from, long length) {
        super(gor, gar, from, length);
        this.constraint = constraint;
        this.constraintDesc = constraintDesc;
    }

    @Nullable
    public String getConstraint() {
        return constraint;
    }

    @Nullable
    public String getConstraintDesc() {
        return constraintDesc;
    }

    /** {@inheritDoc} */
    @Override
    public void accept(WaitingVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Shows from as a Date and length in hours, so a length of 5400000 ms prints as 1.5 h; the
     * description is left out.
     */
    @Override
    public String toString() {
        return "AuthorizationWaiting{" +
                "gor=" + gor.getId() +
                ", gar=" + gar.getAction() +
                ", constraint='" + constraint + '\'' +
                ", from=" + new Date(from) +
                ", length=" + ((double) length)/1000/3600 + " h" +
                '}';
    }

}
