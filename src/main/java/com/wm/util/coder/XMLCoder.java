package com.wm.util.coder;

/**
 * The XML form of node and configuration files; the same form as IDataXMLCoder.
 */
public class XMLCoder extends IDataXMLCoder {
}
