/*
 * Plain holder pairing an error's title with its message text.
 */
package com.solnolix.osts200Access;

class ErrorMessage {
    String title;
    String message;
}
