/*
 * Request body for the batch endpoint. @NotEmpty rejects a missing or empty list, and @Valid makes
 * each contained event go through its own validation.
 */
package com.atlassian.analytics.resource;

import java.util.ArrayList;

import javax.validation.Valid;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Container for processing multiple analytics events within a single request.
 */
public class BulkAnalyticsEvents
{
  @Valid
  @NotEmpty (message = "At least one analytics event must be provided")
  private AnalyticsEventList events;

  public BulkAnalyticsEvents()
  {
  }

  public AnalyticsEventList getEvents()
  {
    return events;
  }

  public void setEvents(final AnalyticsEventList events)
  {
    this.events = events;
  }

  public static class AnalyticsEventList extends ArrayList<RestAnalyticsEvent>
  {
  }
}
