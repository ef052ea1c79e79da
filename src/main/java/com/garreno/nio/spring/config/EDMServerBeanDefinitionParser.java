/*
 * Turns the server XML element into two bean definitions. A generic EDMNioServer definition is
 * filled from the element's attributes and from its iohandler and commands children. It is then
 * registered under a generated name. The element's own bean is defined as the result of calling
 * createServer on that registered bean. The numeric attributes and logDir are set only when they
 * hold non-blank text, while logStatus is always set and defaults to false.
 */
package com.garreno.nio.spring.config;

import com.garreno.nio.server.EDMNioServer;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedMap;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

public class EDMServerBeanDefinitionParser extends
		AbstractSingleBeanDefinitionParser {

	@Override
	protected void doParse(Element element, ParserContext parserContext,
			BeanDefinitionBuilder builder) {

		BeanDefinitionBuilder factoryBuilder = BeanDefinitionBuilder
				.genericBeanDefinition(EDMNioServer.class);

		// A blank or absent attribute adds no property value, so the EDMNioServer field keeps
		// whatever value the class gives it.
		if (StringUtils.hasText(element.getAttribute("max-sessions"))) {
			factoryBuilder.addPropertyValue("maxSessions",
					SpringUtil.parseInt(element, "max-sessions"));
		}
		if (StringUtils.hasText(element.getAttribute("port"))) {
			factoryBuilder.addPropertyValue("port",
					SpringUtil.parseInt(element, "port"));
		}
		if (StringUtils.hasText(element.getAttribute("soTimeout"))) {
			factoryBuilder.addPropertyValue("soTimeout",
					SpringUtil.parseInt(element, "soTimeout"));
		}
		if (StringUtils.hasText(element.getAttribute("overTimeIntervalCheckTime"))) {
			factoryBuilder.addPropertyValue("overTimeIntervalCheckTime",
					SpringUtil.parseInt(element, "overTimeIntervalCheckTime"));
		}
		if (StringUtils.hasText(element.getAttribute("logDir"))) {
			factoryBuilder.addPropertyValue("logDir",
					SpringUtil.parseString(element, "logDir"));
		}
		factoryBuilder.addPropertyValue("logStatus",
				SpringUtil.parseBoolean(element, "logStatus",false));

		// Children with local names other than iohandler and commands fall through both branches
		// and are ignored.
		List<Element> childs = SpringUtil.getChildElements(element);
		for (Element childElm : childs) {
			String childName = childElm.getLocalName();
			if ("iohandler".equals(childName)) {
				factoryBuilder.addPropertyValue("ioHandler", SpringUtil
						.parseSpringChildElement(childElm, parserContext,
								builder));
			} else if ("commands".equals(childName)) {
				Map<?, ?> commands = parseCommands(childElm, parserContext,
						builder);
				// An empty commands element leaves commandMap unset rather than setting an empty
				// map.
				if (commands.size() > 0) {
					factoryBuilder.addPropertyValue("commandMap", commands);
				}
			}

		}

		BeanDefinition factoryDefinition = factoryBuilder.getBeanDefinition();

		// The generated name is unique in the registry, so each server element registers its own
		// EDMNioServer definition.
		String serverFactoryName = parserContext.getReaderContext()
				.generateBeanName(factoryDefinition);
		BeanDefinitionHolder factoryHolder = new BeanDefinitionHolder(
				factoryDefinition, serverFactoryName);

		registerBeanDefinition(factoryHolder, parserContext.getRegistry());

		// The element's bean gets no class from this parser; the container produces it by invoking
		// createServer on the bean registered above.
		builder.getRawBeanDefinition().setFactoryBeanName(serverFactoryName);
		builder.getRawBeanDefinition().setFactoryMethodName("createServer");

	}
	/**
	 * Each child becomes a map entry keyed by its name attribute, whatever its local name.
	 * ManagedMap is a LinkedHashMap, so a repeated name replaces the earlier value but keeps its
	 * position.
	 */
	private Map<?, ?> parseCommands(Element commandsElm,
			ParserContext parserContext, BeanDefinitionBuilder builder) {
		ManagedMap commands = new ManagedMap();
		List<Element> childs = SpringUtil.getChildElements(commandsElm);
		for (Element commandElm : childs) {
			commands.put(commandElm.getAttribute("name"), SpringUtil
					.parseSpringChildElement(commandElm, parserContext, builder));
		}
		return commands;
	}	
}
