package com.atlassian.analytics.server.upload;

import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.atlassian.analytics.server.AwsClientConfig;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads files to S3, each under its path below the local log directory.
 */
public class AnalyticsServerS3Client
{
    private static final Logger log = LoggerFactory.getLogger(AnalyticsServerS3Client.class);
    /**
     * Read once when the class loads, so the property must be set before this class is first used.
     */
    private static final String AWS_REGION = System.getProperty("aws.region", "us-east-1");
    // If it's specified, e.g. tcp://localhost:4568, point us at a fake S3 endpoint over plain HTTP
    private static final String FAKE_S3_TCP_URL = StringUtils.stripToNull(System.getenv("FAKE_S3_PORT"));
    /**
     * The named groups feed both the log line and the endpoint URL; any other form, or an unset
     * variable, falls through to the regional endpoint.
     */
    private static final Pattern TCP_URL_PATTERN = Pattern.compile("tcp://(?<hostname>[^:]+):(?<port>[\\d]+)");

    private final AmazonS3 s3;

    public AnalyticsServerS3Client(AwsClientConfig awsClientConfig)
    {
        final AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(awsClientConfig.getAwsCredentials()))
                .withClientConfiguration(awsClientConfig.getAwsClientConfiguration());
        // defaultString keeps the matcher from being handed null when the variable is unset.
        final Matcher fake = TCP_URL_PATTERN.matcher(StringUtils.defaultString(FAKE_S3_TCP_URL));
        if (fake.matches())
        {
            log.info("Using custom S3 test endpoint: " + fake.group("hostname") + ":" + fake.group("port"));
            // Path-style access puts the bucket name in the URL path, so no per-bucket host name
            // has to resolve on the custom host.
            builder.withEndpointConfiguration(new EndpointConfiguration(
                    "http://" + fake.group("hostname") + ":" + fake.group("port"), AWS_REGION))
                    .withPathStyleAccessEnabled(true)
                    .withChunkedEncodingDisabled(true);
        }
        else
        {
            builder.withRegion(AWS_REGION);
        }
        this.s3 = builder.build();
    }

    /**
     * The key is the file's path under logDir, which already begins with the prefix. A failed upload
     * is logged and keeps the file.
     */
    public boolean uploadFile(String bucket, String prefix, File logDir, File file, boolean deleteAfter)
    {
        // For example, logDir /data/logs and file /data/logs/valid/x/a.avro give the key
        // valid/x/a.avro; a file outside logDir is not relativized, so its key becomes its
        // absolute path.
        final String key = logDir.toURI().relativize(file.toURI()).getPath();
        try
        {
            s3.putObject(bucket, key, file);
        }
        catch (SdkClientException e)
        {
            log.error("Failed to upload " + file + " to s3://" + bucket + "/" + key, e);
            return false;
        }
        log.info("Uploaded {} to s3://{}/{}", file, bucket, key);
        // A failed delete still counts as uploaded; the file simply stays on disk.
        if (deleteAfter && !file.delete())
        {
            log.warn("Failed to delete uploaded file {}", file);
        }
        return true;
    }

    /**
     * Returns how many of the files were uploaded.
     */
    public int uploadFiles(List<File> files, String bucket, File logDir, String prefix, boolean deleteAfter)
    {
        int uploaded = 0;
        for (File file : files)
        {
            if (uploadFile(bucket, prefix, logDir, file, deleteAfter))
            {
                uploaded++;
            }
        }
        return uploaded;
    }
}
