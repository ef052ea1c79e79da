package com.garreno.nio.spring.config;

import java.util.List;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.springframework.util.SystemPropertyUtils;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;

/**
 * Reads the attributes and children of the nio: elements. Attribute text may hold ${name:default}
 * placeholders, resolved from system properties as the element is parsed.
 */
public class SpringUtil {

	public static String parseString(Element element, String attr) {
		return SystemPropertyUtils.resolvePlaceholders(element.getAttribute(attr));
	}

	public static int parseInt(Element element, String attr) {
		return Integer.parseInt(parseString(element, attr));
	}

	/**
	 * Gives defaultValue when the attribute is absent or blank.
	 */
	public static boolean parseBoolean(Element element, String attr, boolean defaultValue) {
		if (!StringUtils.hasText(element.getAttribute(attr))) {
			return defaultValue;
		}
		return Boolean.parseBoolean(parseString(element, attr));
	}

	public static List<Element> getChildElements(Element element) {
		return DomUtils.getChildElements(element);
	}

	/**
	 * The value of the one bean that element holds: a nested bean definition, or a reference for a
	 * ref element.
	 */
	public static Object parseSpringChildElement(Element element, ParserContext parserContext,
			BeanDefinitionBuilder builder) {
		Element child = getChildElements(element).get(0);
		return parserContext.getDelegate().parsePropertySubElement(child, builder.getRawBeanDefinition());
	}
}
