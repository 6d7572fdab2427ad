package api.request;

import android.net.Uri;
import android.util.Log;

import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import app.api.AppUtils;
import tv.obdaria.android.RkApplication;

/**
 * Base class for multipart requests.
 *
 * @param <T> model result type
 */
public abstract class MultipartRequest<T> extends ApiRequest<T> {
    /**
     * Tag used when logging from this class.
     */
    private final static String LOG_TAG = AppUtils.buildLogTag(MultipartRequest.class);
    /**
     * A fresh random boundary per request, so file bytes are unlikely to contain it.
     */
    protected final String boundary = UUID.randomUUID().toString();

    public MultipartRequest(String path, int method, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(path, method, listener, errorListener);
    }

    /**
     * Writes "--<boundary>" and CRLF, which opens every part.
     */
    private void writeBoundaryStart(DataOutputStream dos) throws IOException {
        dos.writeBytes("--");
        dos.writeBytes(boundary);
        dos.writeBytes("\r\n");
    }

    /**
     * Volley sends a body as one byte array, so the parts are written into memory first.
     */
    @Override
    public final byte[] getBody() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeBodyToStream(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /**
     * Subclasses must override this; the base version always throws.
     */
    public void writeBodyToStream(DataOutputStream dos) {
        throw new IllegalStateException("Concrete classes must override writeBodyToStream()");
    }

    /**
     * Terminates a multipart request.
     */
    protected final void writeBoundaryEnd(DataOutputStream dos) throws IOException {
        // Writes "--<boundary>--" and CRLF, which closes the body. It must be written last, after
        // every part.
        dos.writeBytes("--");
        dos.writeBytes(boundary);
        dos.writeBytes("--");
        dos.writeBytes("\r\n");
        dos.flush();
    }

    /**
     * Write a file part to the outputstream
     * @param name key name field that will be interpreted by the server
     * @param filename name of the file sent in the part header
     * @param contentType content type of file
     * @param fileUri content uri the file data is read from
     */
    protected final void writeFilePart(DataOutputStream dos, String name, String filename, String contentType,
            Uri fileUri) throws IOException {
        // writeBytes keeps only the low byte of each char, so name, filename and contentType must
        // be ASCII.
        writeBoundaryStart(dos);
        dos.writeBytes("Content-Disposition: form-data; name=\"");
        dos.writeBytes(name);
        dos.writeBytes("\"; filename=\"");
        dos.writeBytes(filename);
        dos.writeBytes("\"");
        dos.writeBytes("\r\n");
        dos.writeBytes("Content-Type: ");
        dos.writeBytes(contentType);
        dos.writeBytes("\r\n");
        dos.writeBytes("\r\n");

        try (InputStream in = RkApplication.getInstance().getContentResolver().openInputStream(fileUri)) {
            // Copies 64 KiB (65536 bytes) per read until end of stream.
            byte[] buf = new byte[1024 * 64];
            for (boolean eof = false; !eof; ) {
                int read = in.read(buf);
                if (read > -1) {
                    dos.write(buf, 0, read);
                } else {
                    eof = true;
                }
            }
        } catch (IOException e) {
            // A read error is logged and passed on to the caller, so a partial part is not sent
            // as if complete.
            Log.e(LOG_TAG, "Error writing file", e);
            throw e;
        }
        // This CRLF separates the file data from the next boundary line.
        dos.writeBytes("\r\n");
    }

    @Override
    public final String getBodyContentType() {
        // Must use the same boundary string that the writer methods emit.
        return "multipart/form-data; boundary=" + boundary;
    }
}
