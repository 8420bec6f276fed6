package cz.dalteza.inplan.whatif;

/**
 * An entity whose parameter (such as a material horizon or a batch size) is
 * varied in a What If analysis; each {@link WhatIfResource} belongs to one.
 * Implementations should have a readable {@link Object#toString()}, it is
 * used when the resource is printed.
 */
public interface WhatIfEntity
{
}
