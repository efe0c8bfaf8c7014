/*
 * Tests AnalyticsInformationBuilder by reading an input response body from a classpath resource,
 * building it with a content type and an optional property and value, and comparing the result
 * with an expected resource. Input and expected files both go through the same reader, which
 * strips every space and joins the lines, so fixture indentation and line breaks do not affect the
 * comparison. The cases cover JSON, XML, an octet-stream type, and a null property and value.
 */
package com.atlassian.analytics.client.filter;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import javax.ws.rs.core.MediaType;

import org.junit.Assert;
import org.junit.Test;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON_TYPE;
import static javax.ws.rs.core.MediaType.APPLICATION_OCTET_STREAM_TYPE;
import static javax.ws.rs.core.MediaType.APPLICATION_XML_TYPE;

public class AnalyticsInformationBuilderTest {

    /**
     * The leading slash makes getResource resolve from the classpath root rather than from this
     * class's package.
     */
    private static final String TEST_CASES_BASE_PATH = "/filters/analytics-information-builder/%s/";

    private static String readResponseBodyFromFile(final String file) throws URISyntaxException, IOException {
        final String url = String.format(TEST_CASES_BASE_PATH, file);
        final URL resourceUrl = AnalyticsInformationBuilderTest.class.getResource(url);
        // A missing resource makes getResource return null, so this line throws a
        // NullPointerException, which the catch in test() does not handle.
        final Path path = Paths.get(resourceUrl.toURI());

        // Spaces inside values are removed too, and lines are joined with no separator.
        return Files.readAllLines(path).stream()
                .map(line -> line.replaceAll(" ", ""))
                .collect(Collectors.joining());
    }

    /**
     * Property and value go straight to append, so passing null exercises the path with nothing to
     * add.
     */
    private static void test(final String inputFile, final String expectedFile, final MediaType contentType, final String property, final String value) {
        try {
            final String inputResponseBody = readResponseBodyFromFile(inputFile);

            final String actualResponseBody = new AnalyticsInformationBuilder(inputResponseBody, contentType)
                    .append(property, value)
                    .build();

            final String expectedResponseBody = readResponseBodyFromFile(expectedFile);

            Assert.assertEquals(expectedResponseBody, actualResponseBody);
        } catch (URISyntaxException | IOException exception) {
            // URI and I/O failures are reported as assertion failures carrying the exception
            // message.
            Assert.fail(exception.getMessage());
        }
    }

    private static void test(final String inputFile, final String expectedFile, final MediaType contentType) {
        test(inputFile, expectedFile, contentType, null, null);
    }

    @Test
    public void testAppend_whenContentTypeIsApplicationJson_shouldAppendProperty() {
        test("application-json-content-type/input.json", "application-json-content-type/expected.json", APPLICATION_JSON_TYPE, "sen", "100100");
    }

    @Test
    public void testAppend_whenContentTypeIsApplicationXml_shouldAppendProperty() {
        test("application-xml-content-type/input.xml", "application-xml-content-type/expected.xml", APPLICATION_XML_TYPE, "sen", "100100");
    }

    @Test
    public void testAppend_whenContentTypeIsNotSupported_shouldNotAppendProperty() {
        test("application-content-type-not-supported/input.xml", "application-content-type-not-supported/expected.xml", APPLICATION_OCTET_STREAM_TYPE, "sen", "100100");
    }

    @Test
    public void testAppend_whenContentTypeIsSupportedAndPropertyAndValueAreNull_shouldNotAppendProperty() {
        test("without-property-and-value/input.xml", "without-property-and-value/expected.xml", APPLICATION_XML_TYPE);
    }

}
