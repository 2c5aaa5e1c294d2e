// Replacement for xUtils 2's RequestParams, written for this app from its calls (not the original library).
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Query-string parameters (appended to the URL) and body parameters: sent as
 * application/x-www-form-urlencoded, or as multipart/form-data once a File is among them.
 * Body parameters are sent only with POST and PUT. A null value is sent as "".
 */
public class RequestParams {
    private final List<String[]> queryParams = new ArrayList<String[]>();
    /** name and value pairs in the order added; a value is a String or a File. */
    private final List<Object[]> bodyParams = new ArrayList<Object[]>();

    public RequestParams() {
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new Object[]{name, value});
    }

    public void addBodyParameter(String name, File file) {
        bodyParams.add(new Object[]{name, file});
    }

    String appendQuery(String url) {
        if (queryParams.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        sb.append(url.indexOf('?') < 0 ? "?" : (url.endsWith("?") || url.endsWith("&") ? "" : "&"));
        for (int i = 0; i < queryParams.size(); i++) {
            if (i > 0) {
                sb.append('&');
            }
            sb.append(encode(queryParams.get(i)[0])).append('=').append(encode(queryParams.get(i)[1]));
        }
        return sb.toString();
    }

    /** Writes the body parameters, if any, as the request body. */
    void writeBody(HttpURLConnection conn) throws IOException {
        if (bodyParams.isEmpty()) {
            return;
        }
        boolean multipart = false;
        for (Object[] p : bodyParams) {
            multipart |= p[1] instanceof File;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (!multipart) {
            StringBuilder sb = new StringBuilder();
            for (Object[] p : bodyParams) {
                sb.append(sb.length() > 0 ? "&" : "").append(encode((String) p[0])).append('=').append(encode((String) p[1]));
            }
            body.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        } else {
            String boundary = "----xUtilsBoundary" + Long.toHexString(System.nanoTime());
            for (Object[] p : bodyParams) {
                StringBuilder head = new StringBuilder("--").append(boundary)
                        .append("\r\nContent-Disposition: form-data; name=\"").append(p[0]).append('"');
                if (p[1] instanceof File) {
                    head.append("; filename=\"").append(((File) p[1]).getName())
                            .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    body.write(head.toString().getBytes(StandardCharsets.UTF_8));
                    InputStream in = new FileInputStream((File) p[1]);
                    try {
                        copy(in, body);
                    } finally {
                        in.close();
                    }
                } else {
                    head.append("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").append(p[1] == null ? "" : p[1]);
                    body.write(head.toString().getBytes(StandardCharsets.UTF_8));
                }
                body.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        }
        byte[] bytes = body.toByteArray();
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(bytes.length);
        OutputStream out = conn.getOutputStream();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
