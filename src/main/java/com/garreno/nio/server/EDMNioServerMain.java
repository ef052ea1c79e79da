package com.garreno.nio.server;

import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Starts every server of the config's serverfactory. The config is the file given as the first
 * argument, else the shipped nio-server.xml. JVM exit stops the servers.
 */
public class EDMNioServerMain {

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? new FileSystemResource(args[0]) : new ClassPathResource("nio-server.xml"));
	}

	public static EDMNioServerFactory start(Resource config) throws Exception {
		GenericXmlApplicationContext context = new GenericXmlApplicationContext(config);
		EDMNioServerFactory factory = context.getBean("nioServerFactory", EDMNioServerFactory.class);
		// The server parser sets no JdbcTemplate, and Upload reads it from its server.
		JdbcTemplate jdbcTemplate = context.getBean(JdbcTemplate.class);
		for (NioServer server : factory.getNioServers().values()) {
			server.setJdbcTemplate(jdbcTemplate);
			server.start();
		}
		return factory;
	}
}
