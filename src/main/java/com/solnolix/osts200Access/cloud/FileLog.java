package com.solnolix.osts200Access.cloud;

/**
 * Holds no fields or methods.
 */
public class FileLog {
}
