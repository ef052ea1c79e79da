/*
 * Turns the serverfactory XML element into an EDMNioServerFactory definition, registered under a
 * generated name. The element's own bean is produced by calling createServerFactory on that
 * registered bean. Each server child of a servers child is parsed through the namespace delegate,
 * and the results are collected into the nioServers map keyed by name. Any other element inside
 * servers aborts parsing with NioServerConfigurationException.
 */
package com.garreno.nio.spring.config;

import com.garreno.nio.server.EDMNioServerFactory;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedMap;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class EDMServerFactoryBeanDefinitionParser extends	AbstractSingleBeanDefinitionParser {
	@Override
	protected void doParse(Element element, ParserContext parserContext,BeanDefinitionBuilder builder) {
		
		BeanDefinitionBuilder factoryBuilder = BeanDefinitionBuilder
				.genericBeanDefinition(EDMNioServerFactory.class);		
		
		List<Element> childs = SpringUtil.getChildElements(element);
		for (Element childElm : childs) {
			String childName = childElm.getLocalName();
			// Only servers children are read; other children are ignored.
			if ("servers".equals(childName)) {				
				Map<?, ?> servers = parseServers(childElm,parserContext, builder);
				// When no server entries were parsed, nioServers stays unset.
				if (servers.size() > 0) {
					factoryBuilder.addPropertyValue("nioServers", servers);
				}
			} 

		}

		BeanDefinition factoryDefinition = factoryBuilder.getBeanDefinition();

		String factoryName = parserContext.getReaderContext()
				.generateBeanName(factoryDefinition);
		BeanDefinitionHolder factoryHolder = new BeanDefinitionHolder(
				factoryDefinition, factoryName);
		registerBeanDefinition(factoryHolder, parserContext.getRegistry());

		builder.getRawBeanDefinition().setFactoryBeanName(factoryName);
		builder.getRawBeanDefinition().setFactoryMethodName(
				"createServerFactory");
		
	}
	/**
	 * Fails fast on the first child that is not a server element, so no partial map is returned.
	 */
	private Map<?, ?> parseServers(Element serversElm,	ParserContext parserContext, BeanDefinitionBuilder builder) {
		ManagedMap servers = new ManagedMap();
		List<Element> childs = SpringUtil.getChildElements(serversElm);
		for (Element element : childs) {
			Object server = null;
			String ln = element.getLocalName();
			if (!"server".equals(ln)) {
				throw new NioServerConfigurationException("Unknown server element "+ln);
			} 
			// parseCustomElement picks the handler by the element's namespace, so a server element
			// in this namespace goes through EDMServerBeanDefinitionParser. The current builder's
			// definition is passed as the containing bean.
			server = parserContext.getDelegate().parseCustomElement(element,builder.getBeanDefinition());
			// Entries are keyed by the name attribute; a duplicate name replaces the earlier
			// server definition.
			servers.put(element.getAttribute("name"), server);
		}
		return servers;
	}

}
