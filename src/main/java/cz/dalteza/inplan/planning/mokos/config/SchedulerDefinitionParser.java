/*
 * Turns a scheduler element into a Scheduler bean definition wired to the superplan bean, with
 * nested property elements applied to it. Each pipeline element is walked in document order: every
 * processor bean is registered and appended to the successors list of the processor before it. A
 * nested pipeline branches off its preceding processor, so one processor can have several
 * successors. Every processor, at any nesting depth, is also collected into one list that becomes
 * the scheduler's processors property.
 */
package cz.dalteza.inplan.planning.mokos.config;

import cz.dalteza.inplan.planning.mokos.Scheduler;

import javax.annotation.Nonnull;

import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.BeanReference;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Spring XML namespace element parser for
 * <pre>{@code
    <scheduler:scheduler>
    	<property name="some-property" value="some-value" />
		<scheduler:pipeline>
		    <bean name="id-of-wplBounds" class="WorkplaceBoundUpdater" />
		    <bean name="id-of-scorer" class="WorkplaceBasedScorer" />
		    <scheduler:lexicographic-selector>
		        <scheduler:score property="workplace_based_score" order="small-first" />
		    </scheduler:lexicographic-selector>
		</scheduler:pipeline>
    </scheduler:scheduler>
 }</pre>
 * Each processor of a pipeline becomes the successor of the preceding one.
 */
public class SchedulerDefinitionParser extends AbstractSingleBeanDefinitionParser 
{
	/**
	 * Each processor definition carries its successors under this property name, which Spring
	 * passes to the processor's setSuccessors.
	 */
	private static final String SUCCESSORS_PROPERTY = "successors";
	/**
	 * Recreated for each top-level pipeline element and shared by the recursive parsePipeline
	 * calls, so processors of nested pipelines land in the same list.
	 */
	private ManagedList<BeanReference> allProcessors;

	@Override
	protected boolean shouldGenerateId() 
	{
		return true;
	}

	@Override
	protected String getBeanClassName(Element element) 
	{
		return Scheduler.class.getName();
	}
	
	@Override
	protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder schedulerBean) 
	{
		if (!"scheduler".equals(element.getLocalName())) {
			parserContext.getReaderContext().error("Expected scheduler definition.", element);
			return;
		}
		
		// Refers to a bean that must be named superplan in the same context.
		schedulerBean.addPropertyReference("superplan", "superplan");
		
		NodeList childNodes = element.getChildNodes();
		for (int i=0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i); 
			// Text, whitespace and comment nodes are skipped; only elements are interpreted.
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element childEl = (Element) child;
				if ("pipeline".equals(childEl.getLocalName())) {
					allProcessors = new ManagedList<>();
					parsePipeline(childEl, parserContext);
					schedulerBean.addPropertyValue("processors", allProcessors);
				} else if ("property".equals(childEl.getLocalName())) {
					// Parsed like a standard property element of a bean, directly into the
					// scheduler definition.
					parserContext.getDelegate().parsePropertyElement(childEl, schedulerBean.getBeanDefinition());
				} else {
					parserContext.getReaderContext().error("Unknown element " + childEl.getLocalName() + 
							" found under in scheduler definition.", childEl);
				}
			}
		}
	}

	private ManagedList<BeanReference> parsePipeline(Element element, ParserContext parserContext) 
	{
		ManagedList<BeanReference> pipeline = new ManagedList<>();
		// Stays null until the first processor is hooked; a nested pipeline seen while it is null
		// is reported as an error.
		BeanDefinition prevProcessor = null;
		
		NodeList childNodes = element.getChildNodes();
		for (int i=0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i); 
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element childEl = (Element) child;
				switch (childEl.getLocalName()) {
				case "lexicographic-selector":
					// Parsed through the namespace handler, so it goes to the selector parser; the
					// inline selector gets a generated bean name.
					BeanDefinition selector = parserContext.getDelegate().parseCustomElement(childEl);
					BeanDefinitionHolder selHolder = new BeanDefinitionHolder(selector,
							parserContext.getReaderContext().generateBeanName(selector));
					prevProcessor = hookProcessor(parserContext, pipeline, prevProcessor, selHolder);
					break;
				case "bean":
					BeanDefinitionHolder bean = parserContext.getDelegate().parseBeanDefinitionElement(childEl);
					prevProcessor = hookProcessor(parserContext, pipeline, prevProcessor, bean);
					break;
				case "pipeline":
					// Only the first processor of the nested pipeline is linked here, and an empty
					// nested pipeline makes get(0) throw IndexOutOfBoundsException.
					BeanReference pipelineStart = parsePipeline(childEl, parserContext).get(0);
					// prevProcessor is not advanced, so for beans A, pipeline(B, C), D the
					// successors of A become B and D, and C follows B.
					if (prevProcessor != null) {
						successorsOf(prevProcessor).add(pipelineStart);
					} else {
						parserContext.getReaderContext().error("Pipeline definition must be preceded by at least 1 "
								+ "processor (bean element).", childEl);
					}
					break;
					
				default:
					parserContext.getReaderContext().error("Unknown element found in pipeline definition.", childEl);
					break;
				}
			}
		}
		
		// Holds only the processors of this level; a caller of a nested pipeline uses its first
		// entry.
		return pipeline;
	}

	@Nonnull
	private BeanDefinition hookProcessor(ParserContext parserContext, ManagedList<BeanReference> pipeline,
			BeanDefinition prevProcessor, BeanDefinitionHolder processor) 
	{
		// Registered under the holder's name so the runtime reference below resolves to it.
		BeanDefinitionReaderUtils.registerBeanDefinition(processor, parserContext.getRegistry());
		
		RuntimeBeanReference procRef = new RuntimeBeanReference(processor.getBeanName());
		pipeline.add(procRef);
		
		if (prevProcessor != null) {
			successorsOf(prevProcessor).add(procRef);
		}
		allProcessors.add(procRef);
		// Returned so the next processor in this pipeline is appended as its successor.
		prevProcessor = processor.getBeanDefinition();
		return prevProcessor;
	}

	/**
	 * Returns the successors list of the processor, adding an empty one when it has none yet.
	 */
	@SuppressWarnings("unchecked")
	private static ManagedList<BeanReference> successorsOf(BeanDefinition processor) {
		PropertyValue succProperty = processor.getPropertyValues().getPropertyValue(SUCCESSORS_PROPERTY);
		// Created empty the first time; later calls get the same list back, so successors
		// accumulate in call order.
		if (succProperty == null) {
			succProperty = new PropertyValue(SUCCESSORS_PROPERTY, new ManagedList<>());
			processor.getPropertyValues().addPropertyValue(succProperty);
		}
		return (ManagedList<BeanReference>) succProperty.getValue();
	}
}
