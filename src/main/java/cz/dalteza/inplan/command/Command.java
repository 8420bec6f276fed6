/*
 * Defines a serializable unit of work applied to a Superplan, which reports the problems it met as
 * a returned list.
 */
package cz.dalteza.inplan.command;

import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.problems.Problem;

import java.io.Serializable;
import java.util.List;

public interface Command extends Serializable {
    /**
     * @return Localized description of the command
     */
    String getDescription();
    
    List<Problem> execute(Superplan superplan);
}
