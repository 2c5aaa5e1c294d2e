// Replacement for xUtils 2's RequestParams, written for this app from its calls (not the original library).
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Body parameters, sent with POST as multipart/form-data (the app's only use, the avatar
 * upload, holds a File). A null value is sent as "".
 */
public class RequestParams {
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

    /** Writes the body parameters, if any, as a multipart/form-data request body. */
    void writeBody(HttpURLConnection conn) throws IOException {
        // Always multipart here; xUtils 2 sends a body of Strings only as
        // application/x-www-form-urlencoded.
        if (bodyParams.isEmpty()) {
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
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
}
