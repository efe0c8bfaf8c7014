/*
 * Jackson binds the request JSON directly to the private fields, and validation rejects an event
 * whose name is null or empty. toEventMessage copies every field into an EventMessage and leaves
 * the received time for the server to set.
 */
package com.atlassian.analytics.resource;

import com.atlassian.analytics.EventMessage;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * One analytics event as a client sends it in JSON; the server stamps the received time.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RestAnalyticsEvent
{
  @NotEmpty
  private String name;
  private String server;
  private String product;
  private String subProduct;
  private String version;
  private String user;
  private String session;
  /**
   * A primitive long, so a request without clientTime binds it as 0 rather than null.
   */
  private long clientTime;
  private String sen;
  private String sourceIP;
  private String atlPath;
  private String appAccess;
  private String requestCorrelationId;
  private Map<String, String> properties;

  public String getName()
  {
    return name;
  }

  public Map<String, String> getProperties()
  {
    return properties;
  }

  public EventMessage toEventMessage()
  {
    // properties is copied into a new map retyped to CharSequence keys and values; a null map
    // stays null and null values inside it are passed on unchanged.
    return EventMessage.newBuilder()
        .setName(name)
        .setServer(server)
        .setProduct(product)
        .setSubProduct(subProduct)
        .setVersion(version)
        .setUser(user)
        .setSession(session)
        .setClientTime(clientTime)
        .setSen(sen)
        .setSourceIP(sourceIP)
        .setAtlPath(atlPath)
        .setAppAccess(appAccess)
        .setRequestCorrelationId(requestCorrelationId)
        .setProperties(properties == null ? null : new HashMap<CharSequence, CharSequence>(properties))
        .build();
  }
}
