package model;

/**
 * Runtime information handed to the native crash handler when a session opens.
 */
public final class SessionData {}
