/*
 * Result codes for the user, grouped as errors, then warnings, then status and event values, with
 * NONE first. CabControlEvents.onSystemEventRaised delivers these values to a listener.
 */
package com.zaltavan.wifi;

/**
 * Possible result codes for the user
 */
public enum Messages {
    NONE,

    ERROR_INVALID_SSID,
    ERROR_INVALID_PASSWORD,
    ERROR_INVALID_SSID_PASSWORD,
    ERROR_INVALID_POWER,
    ERROR_INVALID_CHANNEL,
    ERROR_INVALID_COUNTRY,
    ERROR_EXCEPTION_ON_SOCKET_CLOSE,
    ERROR_EXCEPTION_ON_SOCKET_READ,
    ERROR_EXCEPTION_ON_SOCKET_WRITE,
    ERROR_EXCEPTION_ON_COMM_INIT,

    WARNING_SOCKET_DISCONNECTED,
    WARNING_SOCKET_CONNECTED,
    WARNING_UNABLE_TO_AUTHENTICATE,

    ACK,
    NACK,
    EmptyErrorQueue,
    ConnectionStateChanged,
    StartUp,
    ShutDown,
    NYI,
    RECONNECT,
    MobileNotInstalled,
    ScaleComTimedOut,
    ERMTimedOut

}
