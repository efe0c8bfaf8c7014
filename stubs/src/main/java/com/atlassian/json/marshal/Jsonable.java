/*
 * Stand-in for the host's Jsonable type, which no registry serves: a value that writes itself as
 * JSON to a writer when a log appender asks for it.
 */
package com.atlassian.json.marshal;

import java.io.IOException;
import java.io.Writer;

public interface Jsonable
{
    void write(Writer writer) throws IOException;
}
