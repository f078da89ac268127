package com.pridelix.schoolbus.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP request: a GET, or a POST of a JSON body. postHandler sends it and returns the answer.
 */
public class HttpClient {
    private static final int TIMEOUT = 10000;

    public enum HTTP_TYPE {
        GET, POST
    }

    private String url;
    private String body;
    private HTTP_TYPE type;

    public HttpClient(String url, String body, HTTP_TYPE type) {
        this.url = url;
        this.body = body;
        this.type = type;
    }

    /**
     * Returns the answer body (UTF-8), also of an error status when it has one. Returns null when
     * the request fails or the answer has no body; a time-out throws.
     */
    public String postHandler() throws SocketTimeoutException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (type == HTTP_TYPE.POST) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return null;
            }
            try (InputStream input = in) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString(StandardCharsets.UTF_8.name());
            }
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
