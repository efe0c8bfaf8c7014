/*
 * Builds AWS SDK client settings and credentials. The client uses HTTPS and goes through a proxy
 * only when the JVM's https.proxyHost and https.proxyPort system properties are set. Credentials
 * are taken from environment variables.
 */
package com.atlassian.analytics.server;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.EnvironmentVariableCredentialsProvider;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableAutoConfiguration
public class AwsClientConfig
{
    public ClientConfiguration getAwsClientConfiguration()
    {
        ClientConfiguration config = new ClientConfiguration();
        config.setProtocol(Protocol.HTTPS);

        String proxyHost = System.getProperty("https.proxyHost");
        if (proxyHost != null)
        {
            config.setProxyHost(proxyHost);
        }
        String proxyPort = System.getProperty("https.proxyPort");
        if (proxyPort != null)
        {
            // A non-numeric port makes parseInt throw NumberFormatException, so the whole call
            // fails instead of skipping the proxy port.
            config.setProxyPort(Integer.parseInt(proxyPort));
        }
        return config;
    }

    public AWSCredentials getAwsCredentials()
    {
        // If the expected environment variables are absent, the provider throws instead of
        // returning null.
        return new EnvironmentVariableCredentialsProvider().getCredentials();
    }
}
