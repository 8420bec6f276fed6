/*
 * The class only adds the one-successor rule to the base Processor.
 */
package cz.dalteza.inplan.planning.mokos;

import cz.dalteza.inplan.util.Tuple;

import java.util.List;
import java.util.Set;

/**
 * Pass-through processor with exactly one successor; forwards all operations
 * unchanged.
 */
public abstract class ProcessingPipelineStub extends Processor {

    @Override
    public void setSuccessors(List<Processor> successors) {
        super.setSuccessors(successors);
        // Runs after the list is stored, so a list of size other than one throws
        // IllegalArgumentException, and the base class then refuses any second setSuccessors call.
        checkOneSuccessor();
    }

    @Override
    public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
        return Tuple.create(getDefaultSuccessor(), ops);
    }

}
