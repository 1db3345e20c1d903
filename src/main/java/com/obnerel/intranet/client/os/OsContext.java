package com.obnerel.intranet.client.os;

import com.obnerel.intranet.device.Device;

/**
 * What the shell offers a single window: the device it runs on, closing itself and opening
 * other programs.
 */
public interface OsContext {
    /**
     * The device this window's shell runs on; the context offers no other device handle.
     */
    Device device();

    /** Close the given window. */
    void close(OsApp app);

    /** Open the program {@code id}; returns what was opened. */
    OsApp open(String id);
}
