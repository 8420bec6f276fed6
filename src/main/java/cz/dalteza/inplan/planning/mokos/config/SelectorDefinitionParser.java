/*
 * Builds a LexicographicSelector bean definition from a lexicographic-selector element. Each score
 * child becomes a MokosScoreDefinition of a property name and an ordering, kept in document order
 * and passed as an array in the scoreDefs property. The name is taken from the property attribute
 * or read from a public static String field named by property-const.
 */
package cz.dalteza.inplan.planning.mokos.config;

import com.google.common.collect.Lists;

import cz.dalteza.inplan.planning.mokos.LexicographicSelector;
import cz.dalteza.inplan.planning.mokos.MokosScoreDefinition;

import java.lang.reflect.Field;
import java.util.List;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SelectorDefinitionParser extends AbstractSingleBeanDefinitionParser 
{
	@Override
	protected boolean shouldGenerateId() 
	{
		return true;
	}

	@Override
	protected Class<?> getBeanClass(Element element) 
	{
		return LexicographicSelector.class;
	}

	@Override
	protected void doParse(@Nonnull Element element, ParserContext parserContext, @Nonnull BeanDefinitionBuilder selectorBean) 
	{
		if (!"lexicographic-selector".equals(element.getLocalName())) {
			parserContext.getReaderContext().error("Expected lexicographic-selector definition.", element);
		}
		
		List<MokosScoreDefinition> scoreDefs = Lists.newArrayList();
			
		NodeList childNodes = element.getChildNodes();
		for (int i=0; i < childNodes.getLength(); i++) {
			Node n = childNodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element el = (Element) n;
				if (! "score".equals(el.getLocalName())) {
					parserContext.getReaderContext().error(
							"Only score elements are expected in lexicographic-selector.", el);
				}
				
				String prop = el.getAttribute("property");
				String propConst = el.getAttribute("property-const");
				String order = el.getAttribute("order");
				// A missing attribute reads as an empty string, so this reports an error when both
				// or neither are given.
				if (prop.isEmpty() == propConst.isEmpty()) {
					parserContext.getReaderContext().error("Exactly one of property and property-const must be present.", el);
				}
				if (!propConst.isEmpty()) {
					try {
						// Overrides the property attribute when present.
						prop = getConstValue(propConst);
					} catch (Exception e) {
						throw new RuntimeException("Cannot get value for " + propConst, e);
					}
				}
				
				MokosScoreDefinition.Ordering ord;
				// Any value other than exactly small-first, including a missing attribute, gives
				// LARGE_FIRST.
				ord = order.equals("small-first") ? MokosScoreDefinition.Ordering.SMALL_FIRST
						: MokosScoreDefinition.Ordering.LARGE_FIRST;
				scoreDefs.add(new MokosScoreDefinition(prop, ord));
			}
		}
		
		selectorBean.addPropertyValue("scoreDefs", (Object)scoreDefs.toArray());	
	}

	private String getConstValue(String staticField) throws ReflectiveOperationException 
	{
		// For a.b.C.NAME this splits into class a.b.C and field NAME; a value without a dot makes
		// substring throw, and the caller wraps that in a RuntimeException.
		int i = staticField.lastIndexOf('.');
		String className = staticField.substring(0, i);
		String fieldName = staticField.substring(i+1);
		Class<?> cls = ClassUtils.forName(className, null);
		// getField finds only public fields, and field.get(null) needs the field to be static.
		Field field = cls.getField(fieldName);
		ReflectionUtils.makeAccessible(field);
		return (String) field.get(null);
	}
}
