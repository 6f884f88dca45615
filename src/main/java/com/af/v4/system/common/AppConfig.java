/*
 * Builds the Spring context that the rest of the code runs in. It scans the package for components
 * such as EntityService and makes a DataSource from the jdbc.* properties. It wraps that
 * DataSource in a shared JdbcTemplate and runs schema.sql against the same DataSource when the
 * context starts. Spring creates the DataSource first because both other beans take it as a
 * parameter.
 */
package com.af.v4.system.common;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Spring 配置：扫描组件，读取 application.properties 连接数据库，启动时执行 schema.sql
 */
@Configuration
@ComponentScan("com.af.v4.system.common")
@PropertySource("classpath:application.properties")
public class AppConfig {

	@Bean
	public DataSource dataSource(@Value("${jdbc.url}") String url, @Value("${jdbc.username}") String username,
			@Value("${jdbc.password}") String password) {
		// DriverManagerDataSource opens a new connection for each request and keeps no pool.
		return new DriverManagerDataSource(url, username, password);
	}

	@Bean
	public JdbcTemplate jdbcTemplate(DataSource dataSource) {
		return new JdbcTemplate(dataSource);
	}

	@Bean
	public DataSourceInitializer dataSourceInitializer(DataSource dataSource) {
		DataSourceInitializer initializer = new DataSourceInitializer();
		initializer.setDataSource(dataSource);
		// schema.sql is read from the classpath and run as the context starts; by default a
		// failing statement aborts startup.
		initializer.setDatabasePopulator(new ResourceDatabasePopulator(new ClassPathResource("schema.sql")));
		return initializer;
	}
}
