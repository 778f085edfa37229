/*
 * Application-specific checked exception that carries no extra state.
 */
package com.xd.xystudy.exception;

public class AppException extends Exception {
}
