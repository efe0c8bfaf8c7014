/*
 * Test client for an analytics REST resource in a running Jira instance: it publishes browser
 * events in bulk, reads the captured report, switches capturing on or off and clears the report.
 * Every request starts from createResource, so all paths sit under rest/analytics/1.0 below the
 * environment's base URL.
 */
package com.atlassian.analytics.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.util.Arrays;
import java.util.List;

import javax.ws.rs.core.MediaType;

public class AnalyticsClient extends RestApiClient<AnalyticsClient> {
    private static final String REPORT_PATH = "report";

    private final JIRAEnvironmentData environmentData;

    public AnalyticsClient(final JIRAEnvironmentData environmentData) {
        super(environmentData);
        this.environmentData = environmentData;
    }

    /**
     * The varargs array is wrapped as a list and posted as a JSON array to publish/bulk, so
     * calling it with no events posts an empty list.
     */
    public Response publishBrowserEvents(final BrowserEventBean... events) {
        final List<BrowserEventBean> request = Arrays.asList(events);
        return toResponse(() -> createResource().path("publish").path("bulk")
                .type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, request));
    }

    /**
     * The report body is read into AnalyticsReportBean through toResponse.
     */
    public Response<AnalyticsReportBean> getReport() {
        return toResponse(() -> createResource().path(REPORT_PATH).get(ClientResponse.class),
                AnalyticsReportBean.class);
    }

    /**
     * Unlike publishing and reading, this PUT hands no response back to the caller.
     */
    public void setCapturing(boolean capturing) {
        final AnalyticsReportConfigBean request = new AnalyticsReportConfigBean(capturing);
        createResource()
                .path(REPORT_PATH)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .put(request);
    }

    public void clear() {
        createResource().path(REPORT_PATH).delete();
    }

    @Override
    protected WebResource createResource() {
        return resourceRoot(environmentData.getBaseUrl().toExternalForm())
                .path("rest").path("analytics").path("1.0");
    }
}
