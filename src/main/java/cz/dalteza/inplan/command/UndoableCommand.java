/*
 * Extends Command with unexecute, which reverts execute's effect on a Superplan and reports
 * problems.
 */
package cz.dalteza.inplan.command;

import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.problems.Problem;

import java.util.List;

public interface UndoableCommand extends Command {
    List<Problem> unexecute(Superplan superplan);
}
