package com.ixririx.ipjh.helper;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A multipart/form-data body of file parts for an Apache HttpPost (photo uploads to
 * upload_file.php).
 */
public class MultipartEntity extends AbstractHttpEntity {
    private final String boundary = "----ipjh" + System.currentTimeMillis();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private boolean finished;

    public MultipartEntity() {
        setContentType("multipart/form-data; boundary=" + boundary);
    }

    /** Adds the stream's bytes as a file part with the field name and file name. */
    public void addPart(String name, String fileName, InputStream in) {
        try {
            write("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) body.write(buffer, 0, n);
            write("\r\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // already read
            }
        }
    }

    private void write(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        body.write(bytes, 0, bytes.length);
    }

    private byte[] bytes() {
        if (!finished) {
            write("--" + boundary + "--\r\n");
            finished = true;
        }
        return body.toByteArray();
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        return bytes().length;
    }

    @Override
    public InputStream getContent() {
        return new java.io.ByteArrayInputStream(bytes());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(bytes());
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
