/*
 * Something the active view can save, such as a chart written to a PNG file.
 */
package com.lanmeno.log.gui.model.spi;

import java.io.IOException;

public interface Savable {

    void save() throws IOException;
}
