package com.lanmeno.log.model.api;

import java.nio.file.Path;
import java.util.List;

/**
 * The files an opened log was read from, in order.
 */
public interface LogFilesModel {

    List<Path> getLogFiles();
}
