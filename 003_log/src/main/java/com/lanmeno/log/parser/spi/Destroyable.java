/*
 * Declares one teardown callback, destroy(), for classes that release resources.
 */
package com.lanmeno.log.parser.spi;

/**
 * Interface responsible for destroying the class.
 */
public interface Destroyable {

    void destroy();
}
