/*
 * Builds a multipart/form-data upload over one HttpURLConnection. The constructor sets headers and
 * opens the request body, addFilePart writes one file part per call, and readResponse writes the
 * closing boundary, closes the body and reads the reply. The calls must come in that order, with
 * readResponse called only once, because it closes the writer that addFilePart uses.
 */
package abbi.io.abbisdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class MultipartUploader {
    /**
     * Built from the current clock reading between === markers, so a reading of 12345 gives
     * ===12345===. Each part starts with -- and this value, and the body ends with -- on both
     * sides of it.
     */
    public final String boundary;
    public HttpURLConnection connection;
    public OutputStream outputStream;
    public PrintWriter writer;

    public MultipartUploader(String url, String charset, String devKey, String auth) throws IOException {
        this.boundary = "===" + System.currentTimeMillis() + "===";
        URL url2 = new URL(url);
        this.connection = (HttpURLConnection) url2.openConnection();
        this.connection.setUseCaches(false);
        this.connection.setDoOutput(true);
        this.connection.setDoInput(true);
        this.connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary);
        this.connection.setRequestProperty("User-Agent", "ABBI SDK Agent");
        if (auth != null) {
            this.connection.setRequestProperty("auth", auth);
        }
        if (devKey != null) {
            this.connection.setRequestProperty("X-ABBI-KEY", devKey);
        }
        this.connection.setRequestProperty("OS", "Android");
        // Obtaining the output stream starts the request, so every header must be set above this
        // line.
        this.outputStream = this.connection.getOutputStream();
        // Autoflush on a PrintWriter fires only on println, printf and format, not on append, so
        // the explicit flush calls elsewhere are what push the text out.
        this.writer = new PrintWriter(new OutputStreamWriter(this.outputStream, charset), true);
    }

    public void addFilePart(String fieldName, File uploadFile, String displayName) throws IOException {
        FileInputStream inputStream = null;
        try {
            this.writer.append("--").append(this.boundary).append("\r\n");
            this.writer.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(displayName).append("\"").append("\r\n");
            this.writer.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(displayName)).append("\r\n");
            this.writer.append("Content-Transfer-Encoding: binary").append("\r\n");
            this.writer.append("\r\n");
            // Flushes the header text before file bytes go straight to outputStream, keeping the
            // header ahead of the file data on the wire.
            this.writer.flush();
            byte[] buffer = new byte[4096];
            inputStream = new FileInputStream(uploadFile);
            int cnt;
            // Copies the file in chunks of up to 4096 bytes, writing only the count read each
            // time.
            while ((cnt = inputStream.read(buffer)) != -1) {
                this.outputStream.write(buffer, 0, cnt);
            }
            this.outputStream.flush();
            inputStream.close();
            this.writer.append("\r\n");
            this.writer.flush();
        } catch (Exception e) {
            // A file that cannot be read fails the upload, so no half-written part is sent.
            throw e;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public List<String> readResponse() {
        List<String> response = new ArrayList<>();
        BufferedReader reader = null;
        try {
            this.writer.append("\r\n").flush();
            this.writer.append("--").append(this.boundary).append("--").append("\r\n");
            this.writer.close();
            // Only a 200 reply is read and disconnected; any other status returns an empty list.
            // Each line comes without its terminator, decoded in the platform default charset.
            if (this.connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(this.connection.getInputStream(), Charset.defaultCharset()));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.add(line);
                }
                reader.close();
                this.connection.disconnect();
            }
        } catch (Exception e) {
            // the lines read so far are returned
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return response;
    }
}
