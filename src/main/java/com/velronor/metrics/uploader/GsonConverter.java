/*
 * Stores tape queue entries as JSON through the given Gson, and reads each one back as the single
 * class given at construction.
 */
package com.velronor.metrics.uploader;

import com.google.gson.Gson;
import com.squareup.tape.FileObjectQueue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/** Stores each queue entry in the tape file as its Gson JSON, in UTF-8. */
class GsonConverter<T> implements FileObjectQueue.Converter<T> {

    private final Gson gson;
    private final Class<T> type;

    GsonConverter(Gson gson, Class<T> type) {
        this.gson = gson;
        this.type = type;
    }

    @Override
    public T from(byte[] bytes) throws IOException {
        return gson.fromJson(new InputStreamReader(new ByteArrayInputStream(bytes), "UTF-8"), type);
    }

    @Override
    public void toStream(T object, OutputStream bytes) throws IOException {
        Writer writer = new OutputStreamWriter(bytes, "UTF-8");
        gson.toJson(object, writer);
        // Closing flushes the writer's buffer into bytes; if it were skipped, the stored entry
        // could be cut short or empty.
        writer.close();
    }
}
