package com.wm.app.b2b.server.deployer.repository;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A deployment archive folder and the server home its assets come from: each asset is an IData
 * file in the XML form, named by its component, in the sub-folder of its asset type.
 */
public class FileHandler {

    private final File dir;
    private final Resources resources;

    public FileHandler(File dir, Resources resources) {
        this.dir = dir;
        this.resources = resources;
    }

    public Resources getResources() {
        return resources;
    }

    public Values getFileAsValues(File file) throws DeployerException {
        try {
            return new XMLCoder().readFromFile(file);
        } catch (IOException e) {
            throw new DeployerException(new IOException("cannot read " + file + ": " + e.getMessage(), e));
        }
    }

    public void writeData(String folder, String name, IData data) throws DeployerException {
        try {
            new XMLCoder().writeToFile(fileOf(folder, name), data);
        } catch (IOException e) {
            throw new DeployerException(e);
        }
    }

    /** The asset's data; a DeployerException when the archive does not hold it. */
    public Values readData(String folder, String name) throws DeployerException {
        File file = fileOf(folder, name);
        if (!file.isFile()) {
            throw new DeployerException("the archive holds no data for " + name);
        }
        return getFileAsValues(file);
    }

    private File fileOf(String folder, String name) {
        return new File(new File(dir, folder), URLEncoder.encode(name, StandardCharsets.UTF_8) + ".xml");
    }
}
