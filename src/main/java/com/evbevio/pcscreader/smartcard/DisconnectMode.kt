/*
 * Disconnect options, each paired with a fixed integer code held in value.
 */
package com.evbevio.pcscreader.smartcard

enum class DisconnectMode(val value: Int) {

    DEFAULT(0),
    RESET(1),
    UNPOWER(2)
}
