package cz.dalteza.inplan.planning.mokos;

/**
 *  This class is a stub for the scheduler with a single pipeline.
 */
public class SinglePipelineStub extends ProcessingPipelineStub {
}
