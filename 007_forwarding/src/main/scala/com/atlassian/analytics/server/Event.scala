package com.atlassian.analytics.server

/**
 * An event that the server hands to its plug-in handlers.
 */
trait Event
