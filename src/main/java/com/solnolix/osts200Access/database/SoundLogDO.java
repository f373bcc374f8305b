/*
 * Adds nothing to LogDO; it gives sound log entries their own type.
 */
package com.solnolix.osts200Access.database;

public class SoundLogDO extends LogDO {
}
