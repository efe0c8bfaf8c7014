/*
 * Servlet holding an AnalyticsServer reference, a Jackson ObjectMapper and a list of
 * SimpleEventHandler. Its doGet override has an empty body, so a GET gets the container's default
 * status and no content.
 */
package com.atlassian.analytics.server;

import com.atlassian.analytics.server.handler.SimpleEventHandler;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.map.ObjectMapper;

public class MonitoringServlet extends HttpServlet
{
  private final AnalyticsServer analyticsServer;
  private final ObjectMapper mapper = new ObjectMapper();
  private List<SimpleEventHandler> eventHandlers;

  public MonitoringServlet(AnalyticsServer analyticsServer)
  {
    this.analyticsServer = analyticsServer;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {

  }
}
