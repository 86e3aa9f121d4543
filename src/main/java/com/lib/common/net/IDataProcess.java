package com.lib.common.net;

/**
 * Reads a response body off the UI thread; false marks the request as failed.
 */
public interface IDataProcess {
	boolean Process(String Data);
}
