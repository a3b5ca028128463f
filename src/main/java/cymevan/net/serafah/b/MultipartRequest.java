package cymevan.net.serafah.b;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * One multipart/form-data POST over HttpURLConnection: add fields and files, then finish() sends
 * it and returns the reply's lines.
 */
public class MultipartRequest {
    private static final String CRLF = "\r\n";
    /**
     * The boundary must not occur inside any part. It comes from the clock, so two requests made
     * in the same millisecond share one.
     */
    private final String boundary = "----form" + System.currentTimeMillis();
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream out;
    private final PrintWriter writer;

    public MultipartRequest(String url, String charset) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Opening the output stream commits the request, so every request property has to be set
        // above this line.
        out = connection.getOutputStream();
        // Auto-flush acts only on println, printf and format, not on append, so each part flushes
        // by hand.
        writer = new PrintWriter(new OutputStreamWriter(out, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(CRLF)
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(CRLF)
                .append("Content-Type: text/plain; charset=").append(charset).append(CRLF)
                .append(CRLF).append(value == null ? "" : value).append(CRLF);
        writer.flush();
    }

    public void addFilePart(String fieldName, File file) throws IOException {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        writer.append("--").append(boundary).append(CRLF)
                .append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(file.getName()).append("\"").append(CRLF)
                .append("Content-Type: ").append(type == null ? "application/octet-stream" : type).append(CRLF)
                .append(CRLF);
        // The part headers must leave the writer before the file bytes go straight to out, or they
        // would land after the content.
        writer.flush();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            // read gives -1 at the end of the file.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        out.flush();
        // This CRLF ends the file's bytes before the next boundary line.
        writer.append(CRLF).flush();
    }

    /** Sends the request; a status other than 200 throws IOException. */
    public List<String> finish() throws IOException {
        // The closing delimiter is "--boundary--". close() also closes out, so no part can be
        // added after this.
        writer.append("--").append(boundary).append("--").append(CRLF).close();
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned status " + status);
            }
            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.add(line);
                }
            }
            return lines;
        } finally {
            // Runs also when a status other than 200 throws.
            connection.disconnect();
        }
    }
}
