package cz.dalteza.inplan.planning.mokos;

/**
 * Tagging class for group processing pipeline stubs.
 */
public class GroupPipelineStub extends ProcessingPipelineStub {

}
