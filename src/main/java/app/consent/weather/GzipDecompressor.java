/*
 * Inflates a gzip byte array and decodes the result as UTF-8 text, copying it through a 1024-char
 * buffer into a string. Input that is not gzip, or is cut short, surfaces as an IOException.
 */
package app.consent.weather;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class GzipDecompressor {

    public static String decompress(byte[] data) throws IOException {
        try (Reader reader = new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(data)), StandardCharsets.UTF_8)) {
            StringWriter writer = new StringWriter();
            char[] buffer = new char[1024];
            int length;
            while ((length = reader.read(buffer)) > 0) {
                writer.write(buffer, 0, length);
            }
            return writer.toString();
        }
    }
}
