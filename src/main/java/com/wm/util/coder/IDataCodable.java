package com.wm.util.coder;

import com.wm.data.IData;

/**
 * An object that is written and read as an IData.
 */
public interface IDataCodable {

    IData getIData();

    void setIData(IData data);
}
