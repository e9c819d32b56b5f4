/*
 * Gives pairing a clear() call for the shared driver login; it holds nothing, so clear() does
 * nothing.
 */
package com.vellebex.reader;

/**
 * The driver login shared by everyone who uses this phone. Pairing with a new desktop clears it;
 * the session itself lives in DriverActivity, so there is nothing held here yet to forget.
 */
final class SharedDriverLogin {
    void clear() { }
}
