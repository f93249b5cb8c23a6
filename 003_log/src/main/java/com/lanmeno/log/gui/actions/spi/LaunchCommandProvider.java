/*
 * Declares one method that returns a command as a list of strings.
 */
package com.lanmeno.log.gui.actions.spi;

import java.util.List;

public interface LaunchCommandProvider {
    List<String> getCommand();

}
