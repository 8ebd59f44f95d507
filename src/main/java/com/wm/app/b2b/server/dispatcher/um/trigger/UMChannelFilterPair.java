/*
 * Holds a channel name, a filter string and a document type name together as one mutable value.
 * The constructor sets all three fields, and each field has a plain getter and setter. None of
 * them check for null or empty values.
 */
package com.wm.app.b2b.server.dispatcher.um.trigger;

/**
 * A container of the channelName and EventFilter for 1 event type conjugation. 
 * 
 */
public class UMChannelFilterPair {
	
	private String _channelName;
	private String _umFilter;
	private String _pdtName;

	public UMChannelFilterPair(String channelName, String umFilter, String pdtName) {
		_channelName = channelName;
		_umFilter = umFilter;
		_pdtName = pdtName;
	}

	public String getChannelName() {
		return _channelName;
	}

	public void setChannelName(String channelName) {
		this._channelName = channelName;
	}

	public String getUMFilter() {
		return _umFilter;
	}

	public void setUMFilter(String umFilter) {
		this._umFilter = umFilter;
	}
	
	public String getPdtName() {
		return _pdtName;
	}

	public void setPdtName(String pdtName) {
		this._pdtName = pdtName;
	}
}
