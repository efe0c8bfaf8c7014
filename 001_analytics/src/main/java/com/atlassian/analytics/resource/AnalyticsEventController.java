/*
 * Accepts analytics events posted as JSON, either one at a time or as a batch, and hands each one
 * to the shared BlockingEventQueue as an EventMessage. Before conversion, null property values are
 * replaced with empty strings. Each request's events are stamped with a single receive time. If
 * @Valid rejects a request body, the exception handler turns it into a 400 reply that carries the
 * validation message.
 */
package com.atlassian.analytics.resource;

import com.atlassian.analytics.EventMessage;
import com.atlassian.analytics.server.thread.BlockingEventQueue;

import java.util.Map;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/analytics")
public class AnalyticsEventController
{
  private static final Logger log = LoggerFactory.getLogger(AnalyticsEventController.class);

  @Autowired
  private BlockingEventQueue queue;

  @ResponseStatus(HttpStatus.OK)
  @RequestMapping(value = "/events", method = RequestMethod.POST, consumes = "application/json")
  @ResponseBody
  public Response sendEvents(@Valid @RequestBody BulkAnalyticsEvents events)
  {
    // The clock is read once, before the loop, so every event in a batch gets the same received
    // time. AvroEventHandler.handle uses that time to pick a day partition.
    long receivedTime = System.currentTimeMillis();

    for (RestAnalyticsEvent analyticsEvent : events.getEvents())
    {
      logAnalyticsEvent(analyticsEvent, receivedTime);
    }

    int eventCount = events.getEvents().size();
    // @NotEmpty on the batch guarantees at least one event here, so 1 gives "Processed 1 event"
    // and 3 gives "Processed 3 events".
    return new Response(String.format("Processed %d event%s", eventCount, eventCount > 1 ? "s" : ""));
  }

  @ResponseStatus(HttpStatus.OK)
  @RequestMapping(value = "/event", method = RequestMethod.POST, consumes = "application/json")
  @ResponseBody
  public Response sendEvents(@Valid @RequestBody RestAnalyticsEvent event)
  {
    long receivedTime = System.currentTimeMillis();

     logAnalyticsEvent(event, receivedTime);

    return new Response("Processed 1 event");
  }

  @ExceptionHandler
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  public @ResponseBody String handleMethodArgumentNotValidException(MethodArgumentNotValidException error)
  {
    String badRequestMsg = "Bad request: " + error.getMessage();
    log.warn(badRequestMsg);
    return badRequestMsg;
  }

  /**
   * Returns the same instance it was given, changed in place.
   */
  private RestAnalyticsEvent sanitiseEvent(RestAnalyticsEvent analyticsEvent)
  {
    /** This method consumes an analytics event and performs any sanitising logic that may be required */
    setEmptyPropertyValues(analyticsEvent);
    return analyticsEvent;
  }

  private void setEmptyPropertyValues(RestAnalyticsEvent analyticsEvent)
  {
    /** Replaces null property values with empty strings, since in avro a 'string' cannot be null, but it can be empty.
     */
    Map<String, String> properties = analyticsEvent.getProperties();
    if(properties != null)
    {
      // For example, {"a": null, "b": "x"} becomes {"a": "", "b": "x"}. A null map is left alone,
      // and no keys are added or removed.
      for (String key : properties.keySet()) {
        if (properties.get(key) == null) {
          properties.put(key, "");
        }
      }
    }
  }

    private void logAnalyticsEvent(RestAnalyticsEvent event, long receivedTime)
    {
      // Sanitising runs before toEventMessage so that the conversion sees the properties with
      // their nulls already replaced.
      EventMessage eventMessage = sanitiseEvent(event).toEventMessage();
      eventMessage.setReceivedTime(receivedTime);
      queue.offer(eventMessage);
    }

  /**
   * Wraps the text returned by both POST endpoints.
   */
  private class Response
  {
    private final String responseMessage;

    public Response(String responseMessage)
    {
      this.responseMessage = responseMessage;
    }

    public String getResponseMessage()
    {
      return responseMessage;
    }
  }
}
