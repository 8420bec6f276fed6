package cz.dalteza.inplan.util;

import cz.dalteza.inplan.util.problems.Problem;

import java.io.Serializable;
import java.util.List;

/**
 * Result of an operation together with the problems the operation encountered.
 */
public class ResultWithProblems<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final T result;
    private final List<Problem> problems;

    protected ResultWithProblems(T result, List<Problem> problems) {
        this.result = result;
        this.problems = problems;
    }

    public T getResult() {
        return result;
    }
}
