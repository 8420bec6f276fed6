/*
 * Registers parsers for the scheduler and lexicographic-selector elements, so Spring builds both
 * bean definitions from this XML namespace.
 */
package cz.dalteza.inplan.planning.mokos.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class NamespaceHandler extends NamespaceHandlerSupport 
{
	public NamespaceHandler() 
	{
		
	}

	@Override
	public void init() 
	{
		registerBeanDefinitionParser("scheduler", new SchedulerDefinitionParser());
		registerBeanDefinitionParser("lexicographic-selector", new SelectorDefinitionParser());
	}
}
