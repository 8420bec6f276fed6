/*
 * Carries the bytes of a superplan XML document together with the problems reported for it,
 * returning the bytes through getSuperplanXml.
 */
package cz.dalteza.inplan.remote;

import cz.dalteza.inplan.util.ResultWithProblems;
import cz.dalteza.inplan.util.problems.Problem;

import java.util.List;

public class SuperplanImportingWrapper extends ResultWithProblems<byte[]>
{
	private static final long serialVersionUID = 1L;
	public SuperplanImportingWrapper (byte[] superplanXml, List<Problem> problems)
	{
		super(superplanXml, problems);
	}
	public byte[] getSuperplanXml ()
	{
		return getResult();
	}
}
