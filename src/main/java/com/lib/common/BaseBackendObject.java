package com.lib.common;

/**
 * Entry of Utils.BackendObjectList.
 */
public class BaseBackendObject {
}
