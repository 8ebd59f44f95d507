/*
 * Base class of the deployer plug-ins. Each subclass names its asset type and archive folder and
 * implements extract and deploy. The helpers here do the shared work: they write each component's
 * IData into the archive under the subclass's folder, read it back by component name, and call
 * server services through InvokeManager, turning a ServiceException into a DeployerException. They
 * also append report messages to a list the caller owns. Extract must write the data under the
 * component's name before deploy can read it from that folder.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.webmethods.deployer.common.acdl.AcdlReportMessage.MessageType;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.List;

/**
 * A deployer plug-in for one asset type: it extracts the server's assets into an archive and
 * deploys them onto a running server through the server's services, reporting each step.
 */
public abstract class AbstractDeployerImpl {

    public abstract String getAssetImplementationType();

    protected abstract String getOutputFolderName();

    public abstract boolean canExtractAssets(FileHandler fileHandler);

    public abstract List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)
            throws DeployerException;

    public abstract void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
            throws DeployerException;

    protected abstract String getServiceInterfaceName();

    protected abstract boolean assetExists(String assetName);

    protected abstract void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages)
            throws DeployerException;

    /** Writes the asset's data into the archive, under the component's name. */
    protected void addDataToZipFile(IData data, String name, FileHandler fileHandler) throws DeployerException {
        // The file name is the component name, URL-encoded, with ".xml" added, so
        // getIDataFromComponent finds it only when given the same name and folder.
        fileHandler.writeData(getOutputFolderName(), name, data);
    }

    /** The asset's data that extract wrote for the component. */
    protected IData getIDataFromComponent(ComponentConfig component, FileHandler fileHandler, String dir)
            throws DeployerException {
        // dir should be the folder extract wrote to; a DeployerException follows when the archive
        // has no file for the component.
        return fileHandler.readData(dir, component.getName());
    }

    /** Runs the service on this thread and gives its output. */
    protected IData executeService(String iface, String svc, IData in) throws DeployerException {
        try {
            // Only a ServiceException is wrapped, and its message becomes the DeployerException's
            // message.
            return InvokeManager.getDefault().invoke(NSName.create(iface, svc), in);
        } catch (ServiceException e) {
            throw new DeployerException(e);
        }
    }

    /** Runs the service for the component and reports the message it answers. */
    protected void executeService(String iface, String svc, IData in, ComponentConfig component,
            List<AcdlReportMessage> messages) throws DeployerException {
        IData out = executeService(iface, svc, in);
        // A null output or a missing "message" key gives the fallback text, so svc "deletePort"
        // reports "deletePort done".
        String text = out == null ? null : IDataUtil.getString(out.getCursor(), "message");
        messages.add(message(MessageType.INFO, text == null ? svc + " done" : text, component.getDisplayName(), null));
    }

    protected void handleErrorOnExtract(List<AcdlReportMessage> messages, Exception e, ComponentConfig component) {
        // component may be null here, for a failure before any component exists;
        // handleErrorOnDeploy needs a non-null one.
        messages.add(message(MessageType.ERROR, "Extraction failed: " + e.getMessage(),
                component == null ? null : component.getDisplayName(), e));
    }

    protected void handleErrorOnDeploy(List<AcdlReportMessage> messages, Exception e, ComponentConfig component) {
        messages.add(message(MessageType.ERROR, "Deployment failed: " + e.getMessage(), component.getDisplayName(), e));
    }

    protected void handleSummaryOnExtract(List<AcdlReportMessage> messages, int succeeded, int failed) {
        // With 3 extracted and 1 failed the text reads "Extracted 3, failed 1".
        messages.add(message(MessageType.INFO, "Extracted " + succeeded + ", failed " + failed, null, null));
    }

    protected void handleSummaryOnDeploy(List<AcdlReportMessage> messages, int succeeded, int failed) {
        messages.add(message(MessageType.INFO, "Deployed " + succeeded + ", failed " + failed, null, null));
    }

    /** Reports the value of key in a delete service's output. */
    protected void addDeleteMessageFromIData(List<AcdlReportMessage> messages, IData out, String key, String assetId) {
        // out must not be null; the asset id goes into the message's component-name slot.
        messages.add(message(MessageType.INFO, IDataUtil.getString(out.getCursor(), key), assetId, null));
    }

    private AcdlReportMessage message(MessageType type, String text, String name, Throwable cause) {
        // Every message carries the subclass's asset type, so reports from several plug-ins can be
        // told apart.
        return new AcdlReportMessage(type, text, name, getAssetImplementationType(), cause);
    }
}
