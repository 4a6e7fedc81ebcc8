package com.velralor.android.responses;

/**
 * The reply to a password reset request; nothing in it is read.
 */
public class PasswordResetResponse {
}
