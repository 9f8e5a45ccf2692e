// Replacement for Fast-Android-Networking: a request's priority.
package com.androidnetworking.common;

/**
 * How soon a request should run. Each download here has its own thread, so it is only recorded.
 */
public enum Priority {
    LOW,
    MEDIUM,
    HIGH,
    IMMEDIATE
}
