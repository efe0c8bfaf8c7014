/*
 * Answers /analytics/healthcheck with status 200 and the plain body OK. Because no method is
 * restricted, any HTTP method matches, and nothing else is checked.
 */
package com.atlassian.analytics.resource;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class HealthCheckController
{
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping("/analytics/healthcheck")
    public @ResponseBody String healthcheck()
    {
        return "OK";
    }
}
