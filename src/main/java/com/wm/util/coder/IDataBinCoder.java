/*
 * Stores an IData as one Java-serialized object. encode writes what Values.use returns for it, and
 * decode reads one object back and requires it to be an IData.
 */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * The binary form of an IData: Java serialization.
 */
public class IDataBinCoder extends Coder {

    public void encode(OutputStream out, IData data) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(Values.use(data));
        // Flushing pushes the buffered bytes into out, which stays open for the caller.
        oos.flush();
    }

    public IData decode(InputStream in) throws IOException {
        try {
            return (IData) new ObjectInputStream(in).readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            // A missing class or a non-IData object becomes an IOException.
            throw new IOException(e);
        }
    }
}
