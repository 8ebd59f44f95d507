/*
 * Creates IData objects, all backed by Values; the size hint is ignored and gives an empty one.
 */
package com.wm.data;

import com.wm.util.Values;

public class IDataFactory {

    public static IData create() {
        return new Values();
    }

    public static IData create(int size) {
        return new Values();
    }

    public static IData create(Object[][] keyValuePairs) {
        return new Values(keyValuePairs);
    }
}
