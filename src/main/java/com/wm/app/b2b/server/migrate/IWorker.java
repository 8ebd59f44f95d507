package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;

import java.io.File;

/**
 * Migrates one config file in place of a plain copy: it reads the source file and the answers,
 * then merges them into the destination file.
 */
public interface IWorker {

    void preProcess(File src, IData inputs) throws MigrationException;

    void postProcess(File dest) throws MigrationException;
}
