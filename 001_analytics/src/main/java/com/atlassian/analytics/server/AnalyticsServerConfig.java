/*
 * Serves as the Spring Boot entry point and root configuration. It scans the whole analytics
 * package and imports the handler and thread configuration classes. The AnalyticsServer bean it
 * defines is assembled from the three thread objects that ThreadConfig supplies.
 */
package com.atlassian.analytics.server;

import com.atlassian.analytics.server.handler.HandlerConfig;
import com.atlassian.analytics.server.thread.ThreadConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@EnableAutoConfiguration
@ComponentScan(basePackages = { "com.atlassian.analytics" })
@Import({ HandlerConfig.class, ThreadConfig.class })
public class AnalyticsServerConfig
{
  @Autowired
  private ThreadConfig threadConfig;

  public static void main(String[] args) throws Exception
  {
    SpringApplication.run(AnalyticsServerConfig.class, args);
  }

  @Bean
  public AnalyticsServer analyticsServer() throws Exception
  {
    // Once Spring finishes initialising this bean, AnalyticsServer.afterPropertiesSet runs, so
    // defining this bean is what starts the worker threads.
    return new AnalyticsServer(threadConfig.socketListenerThread(), threadConfig.eventProcessingThread(), threadConfig.udpDropDetectThread());
  }
}
