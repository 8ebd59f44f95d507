/*
 * Gives every coding form one set of helpers. A subclass supplies only encode and decode over
 * streams, and the byte-array and file methods wrap those two around in-memory or file streams.
 */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes an IData to a stream in one form and reads it back.
 */
public abstract class Coder {

    public abstract void encode(OutputStream out, IData data) throws IOException;

    public abstract IData decode(InputStream in) throws IOException;

    public byte[] encodeToBytes(IData data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        encode(bos, data);
        // The bytes are taken only after encode has returned, so they hold everything the subclass
        // wrote.
        return bos.toByteArray();
    }

    public IData decodeFromBytes(byte[] bytes) throws IOException {
        return decode(new ByteArrayInputStream(bytes));
    }

    public Values readFromFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // The decoded IData is passed through Values.use, and the stream is closed even when
            // decode throws.
            return Values.use(decode(in));
        }
    }

    /** Writes the file whole, making its folder when missing. */
    public void writeToFile(File file, IData data) throws IOException {
        // getAbsoluteFile is needed because a bare name such as "a.xml" has no parent of its own,
        // while its absolute form's parent is the working folder.
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            // The result of mkdirs is not checked; if the folder cannot be made, the
            // FileOutputStream below throws.
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            encode(out, data);
        }
    }
}
