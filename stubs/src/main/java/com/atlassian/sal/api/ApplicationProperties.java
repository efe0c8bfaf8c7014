/*
 * Stand-in for the host's application properties (not served): the base URL the product runs at.
 * The host hands its implementation to the plug-in.
 */
package com.atlassian.sal.api;

public interface ApplicationProperties
{
    String getBaseUrl();
}
