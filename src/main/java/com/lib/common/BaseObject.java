package com.lib.common;

/**
 * Base of every entry that Utils.ObjectList holds.
 */
public class BaseObject {
}
