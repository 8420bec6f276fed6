/*
 * Adds nothing to ProcessingPipelineStub and inherits its behavior unchanged.
 */
package cz.dalteza.inplan.planning.mokos;

public class CumulativePipelineStub extends ProcessingPipelineStub {

}
