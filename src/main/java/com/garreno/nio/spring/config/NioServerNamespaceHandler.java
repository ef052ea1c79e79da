/*
 * Maps the serverfactory and server element names of this namespace to their parsers, so Spring
 * sends each such element to the matching doParse.
 */
package com.garreno.nio.spring.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class NioServerNamespaceHandler extends NamespaceHandlerSupport {

	public static final String NIOSERVER_NS = "http://www.vendor.example/tdmnioserver/spring/v1";

	/**
	 * The two parser instances are shared by every element of their name.
	 */
	public void init() {
		registerBeanDefinitionParser("serverfactory", new EDMServerFactoryBeanDefinitionParser());
		registerBeanDefinitionParser("server", new EDMServerBeanDefinitionParser());
	}

}
