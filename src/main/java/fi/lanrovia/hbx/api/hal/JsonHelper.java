/*
 * Holds one ObjectMapper, created when the class loads and shared by every caller, so a
 * configuration change on it affects them all.
 */
package fi.lanrovia.hbx.api.hal;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The one Jackson mapper that writes the JSON bodies sent to the server.
 */
public class JsonHelper {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    public static ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
