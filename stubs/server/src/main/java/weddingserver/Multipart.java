// Stand-in for the wedding's server (stubs/server): reads a multipart/form-data body into its
// fields and its file parts.
package weddingserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {

    static final class FilePart {
        final String fileName;
        final byte[] data;

        FilePart(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"([^\"]*)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILE_NAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    final Map<String, String> fields = new HashMap<>();
    final Map<String, FilePart> files = new HashMap<>();

    /** Null when the content type is not multipart/form-data with a boundary or the body is cut short. */
    static Multipart parse(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            return null;
        }
        Matcher boundaryMatcher = BOUNDARY.matcher(contentType);
        if (!boundaryMatcher.find()) {
            return null;
        }
        String boundary = boundaryMatcher.group(2) != null ? boundaryMatcher.group(2) : boundaryMatcher.group(1);
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        Multipart result = new Multipart();
        int position = indexOf(body, delimiter, 0);
        if (position < 0) {
            return null;
        }
        position += delimiter.length;
        while (true) {
            // "--" after a delimiter closes the body.
            if (position + 1 < body.length && body[position] == '-' && body[position + 1] == '-') {
                return result;
            }
            int headersStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), position);
            int headersEnd = indexOf(body, headerEnd, position);
            if (headersStart < 0 || headersEnd < 0) {
                return null;
            }
            int headersFrom = headersStart + 2;
            String headers = headersEnd > headersFrom
                    ? new String(body, headersFrom, headersEnd - headersFrom, StandardCharsets.UTF_8) : "";
            int contentStart = headersEnd + headerEnd.length;
            int contentEnd = indexOf(body, nextDelimiter, contentStart);
            if (contentEnd < 0) {
                return null;
            }
            byte[] content = Arrays.copyOfRange(body, contentStart, contentEnd);
            String disposition = null;
            for (String header : headers.split("\r\n")) {
                if (header.toLowerCase().startsWith("content-disposition:")) {
                    disposition = header.substring("content-disposition:".length());
                }
            }
            if (disposition != null) {
                Matcher name = NAME.matcher(disposition);
                Matcher fileName = FILE_NAME.matcher(disposition);
                if (name.find()) {
                    if (fileName.find()) {
                        result.files.put(name.group(1), new FilePart(fileName.group(1), content));
                    } else {
                        result.fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            position = contentEnd + nextDelimiter.length;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
