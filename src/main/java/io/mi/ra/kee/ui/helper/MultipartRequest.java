/*
 * Builds one multipart/form-data body for a Volley request. getBody writes a part for each text
 * field from getParams, then a part for each file from getFileParams. Every part starts with a
 * boundary line, and the body ends with the closing boundary. A subclass supplies the fields by
 * overriding those two methods. The response is not parsed: parseNetworkResponse passes the
 * NetworkResponse on unchanged to deliverResponse, which hands it to the listener.
 */
package io.mi.ra.kee.ui.helper;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Sends getParams() as text fields and getFileParams() as file fields in one multipart/form-data
 * body, and hands the raw NetworkResponse to the listener.
 */
public class MultipartRequest extends Request<NetworkResponse> {
    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";

    /**
     * The boundary is set once, from the construction time in milliseconds. getBodyContentType and
     * every part in getBody must use the same value, or the server cannot split the parts.
     */
    private final String boundary = "volley-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    public MultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * The file fields, keyed by field name. None unless overridden.
     */
    protected Map<String, FilePart> getFileParams() throws AuthFailureError {
        // Returning null adds no file parts, because getBody skips the file loop.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // When neither getParams nor getFileParams supplies anything, the body holds only the
            // closing boundary.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    write(out, TWO_HYPHENS + boundary + LINE_END);
                    write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                    // The blank line (two CRLFs) ends the part headers, and the value follows it.
                    write(out, "Content-Type: text/plain; charset=" + getParamsEncoding() + LINE_END + LINE_END);
                    // Values are encoded in getParamsEncoding, while header lines are always
                    // UTF-8. A null value is sent as the text "null".
                    out.write(String.valueOf(entry.getValue()).getBytes(getParamsEncoding()));
                    write(out, LINE_END);
                }
            }
            Map<String, FilePart> files = getFileParams();
            if (files != null) {
                for (Map.Entry<String, FilePart> entry : files.entrySet()) {
                    FilePart part = entry.getValue();
                    write(out, TWO_HYPHENS + boundary + LINE_END);
                    write(out, "Content-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + part.getFileName() + "\"" + LINE_END);
                    write(out, "Content-Type: " + part.getType() + LINE_END + LINE_END);
                    // File bytes are written unchanged, with no encoding.
                    out.write(part.getContent());
                    write(out, LINE_END);
                }
            }
            // The closing delimiter is the boundary with "--" added after it.
            write(out, TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
        } catch (IOException e) {
            // An unknown encoding name can throw here. Whatever was written before that point is
            // still returned as the body.
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    private void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The cache entry comes from the response headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // Volley calls this on its delivery thread once the request succeeds.
        listener.onResponse(response);
    }

    /**
     * One file field: its file name, bytes and MIME type.
     */
    public static class FilePart {
        private final String fileName;
        private final byte[] content;
        private final String type;

        public FilePart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            // The array is stored as given, so changing it before the body is built changes what
            // gets sent.
            this.content = content;
            this.type = type;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
