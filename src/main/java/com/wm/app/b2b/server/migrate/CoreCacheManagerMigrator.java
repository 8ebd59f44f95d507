/*
 * Adds the OAuth cache definitions shipped with the new installation to an existing cache
 * configuration file that lacks them. migrate reads the target instance's config/Caching copy and
 * the copy under the migrate directory, passes both strings to migrateConfiguration, and writes
 * back only a non-null result. migrateConfiguration parses both with a DOM builder that ignores
 * external entities and DTDs. It copies the target root into a fresh document and appends every
 * cache element from the install file whose name starts with "OAuth". The write methods then
 * serialize the result into an indented XML string.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.util.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CoreCacheManagerMigrator extends MigrationBase {
	private static final String FILE_NAME = "ZallaDor-IS-Core.xml";

	public CoreCacheManagerMigrator() {
	}

	/**
	 * A null result means the target already has OAuth caches, so the file is left as it is, but
	 * the success message is still recorded. Any parse or I/O failure is reported through addError
	 * instead of being thrown.
	 */
	public void migrate(IData input) {
		UserFeedbackProvider ufp = MigrationApp.getUserFeedbackProvider();
		InstallationData data = ufp.getInstallationData();
		File destDir = new File(data.getDestDir());
		File destFile = getConfigFile(destDir);
		try {
			String destStr = readFile(destFile);
			File installFile = new File(DirectoryProvider.getMigrateDir(destDir), FILE_NAME);
			String installStr = readFile(installFile);
			String newDest = migrateConfiguration(installStr, destStr);
			if (newDest != null) {
				Files.write(destFile, newDest.getBytes());
			}
			addMessage("coreEhcacheMigratorSuccess", destFile.getAbsolutePath());
		} catch (Exception e) {
			addError("coreEhcacheMigratorError", destFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Must receive at least one argument, because args[0] becomes the subject of the event.
	 */
	public void addMessage(String messageKey, Object... args) {
		MigrationUtil.recordMessage(messageKey, args);
		String formattedMessage = MigrationUtil.formatMessage(messageKey, args);
		MigrationEvent event = new MigrationEvent(migratorBean.getName(), args[0].toString(), formattedMessage);
		MigrationApp.addMigrationEvent(event);
	}

	/**
	 * The exception's localized message is the second format argument, after the subject.
	 */
	public void addError(String messageKey, Object subject, Exception e) {
		Object[] args = new Object[] { subject, e.getLocalizedMessage() };
		MigrationUtil.recordError(messageKey, args, e);
		String formattedMessage = MigrationUtil.formatMessage(messageKey, args);
		MigrationEvent event = new MigrationEvent(migratorBean.getName(), subject.toString(), formattedMessage, false, e.getLocalizedMessage(), e);
		MigrationApp.addMigrationEvent(event);
	}

	/**
	 * Decodes with the platform default charset, the same charset the getBytes calls use when
	 * parsing and writing back.
	 */
	public String readFile(File file) throws IOException {
		byte[] content = Files.readFully(file);
		return new String(content);
	}

	public File getConfigFile(File isDir) {
		return new File(isDir, "config" + File.separator + "Caching" + File.separator + FILE_NAME);
	}

	private Document getDocument(DocumentBuilder db, InputStream xmlInput) throws Exception {
		return db.parse(xmlInput);
	}

	private Document getDocument(DocumentBuilder db, String xmlStr) throws Exception {
		return getDocument(db, new ByteArrayInputStream(xmlStr.getBytes()));
	}

	/**
	 * getElementsByTagName searches all descendants, so it also finds cache elements nested below
	 * the root's direct children.
	 */
	private NodeList getCacheElements(Document doc) {
		Element root = doc.getDocumentElement();
		return root.getElementsByTagName("cache");
	}

	/**
	 * For a missing name attribute, getAttribute returns an empty string, which fails the prefix
	 * test instead of throwing.
	 */
	private boolean hasOAuthElements(Document doc) {
		NodeList caches = getCacheElements(doc);
		boolean result = false;
		for (int i = 0; i < caches.getLength(); ++i) {
			Node node = caches.item(i);
			if (node instanceof Element) {
				Element cacheElmt = (Element) node;
				String cacheName = cacheElmt.getAttribute("name");
				if ((cacheName != null) && cacheName.startsWith("OAuth")) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Each matching cache is deep-imported with its attributes and children, then appended as the
	 * last child of the target root, after the existing caches.
	 */
	private void copyOAuthElements(Document fromDoc, Document toDoc) {
		Element toRoot = toDoc.getDocumentElement();

		NodeList caches = getCacheElements(fromDoc);

		for (int i = 0; i < caches.getLength(); ++i) {
			Node node = caches.item(i);
			if (node instanceof Element) {
				Element cacheElmt = (Element) node;
				String cacheName = cacheElmt.getAttribute("name");
				if ((cacheName != null) && cacheName.startsWith("OAuth")) {
					boolean deep = true;
					Element newElmt = (Element) toDoc.importNode(cacheElmt, deep);
					toRoot.appendChild(newElmt);
				}
			}
		}
	}

	/**
	 * updatedTargetDoc must start empty, since a document accepts only one root element. Importing
	 * into a new document leaves targetDoc unchanged.
	 */
	private void migrateData(Document installDoc, Document targetDoc, Document updatedTargetDoc) {

		// get a copy of the target doc
		boolean deep = true;
		Element targetRoot = (Element) updatedTargetDoc.importNode(targetDoc.getDocumentElement(), deep);
		updatedTargetDoc.appendChild(targetRoot);

		copyOAuthElements(installDoc, updatedTargetDoc);
	}

	public String migrateConfiguration(String installConfigXml, String tgtConfigXml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();

		Document tgtDoc = getDocument(db, tgtConfigXml);
		// Because the target is checked first, rerunning on an already migrated file never appends
		// the OAuth caches a second time.
		if (hasOAuthElements(tgtDoc)) {
			return null; // nothing to do
		}

		Document installDoc = getDocument(db, installConfigXml);

		Document newTgtDoc = db.newDocument();
		migrateData(installDoc, tgtDoc, newTgtDoc);
		return getString(newTgtDoc.getDocumentElement());
	}

	/**
	 * Each indent level is four spaces, so spaces(2) yields eight.
	 */
	private static String spaces(int count) {
		StringBuilder sb = new StringBuilder();
		int spaceCount = count * 4;
		for (int i = 0; i < spaceCount; ++i) {
			sb.append(' ');
		}
		return sb.toString();
	}

	public static void println(PrintWriter writer, int indentCount, String str) {
		String spaces = spaces(indentCount);
		writer.println(spaces + str);
	}

	/**
	 * The output uses the platform line separator from println and puts one tag or attribute on
	 * each line.
	 */
	public static String getString(Element elmt) throws Exception {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		write(pw, elmt, 0);
		sw.flush();
		sw.close();
		return sw.toString();
	}

	/**
	 * For <cache name="OAuthX"/> at level 1, this writes "    <cache", then "
	 * name="OAuthX">", where the last attribute carries the closing bracket, then "    </cache>".
	 * An empty element is still written as an open and close pair.
	 */
	private static void write(PrintWriter writer, Element elmt, int indentCount) {
		NamedNodeMap attrs = elmt.getAttributes();
		NodeList children = elmt.getChildNodes();
		String elmtName = elmt.getNodeName();

		if ((attrs == null) || (attrs.getLength() == 0)) {
			String str = '<' + elmtName + '>';
			println(writer, indentCount, str);
		} else {
			String str = '<' + elmtName;
			println(writer, indentCount, str);
			for (int i = 0; i < attrs.getLength(); ++i) {
				Node attr = attrs.item(i);
				str = attr.getNodeName();
				str += "=\"";
				// "&" first, so that the entities added after it are not escaped again
				str += attr.getNodeValue().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
				str += '"';
				if (i == (attrs.getLength() - 1)) {
					str += '>';
				}
				println(writer, indentCount + 1, str);
			}
		}
		// Text, comment and other non-element children go to write(Node), which outputs nothing
		// for them, so only nested elements are written.
		for (int i = 0; i < children.getLength(); ++i) {
			Node child = children.item(i);
			write(writer, child, indentCount + 1);
		}
		String str = "</" + elmtName + '>';
		println(writer, indentCount, str);
	}

	/**
	 * Child nodes are dispatched here, and only Element instances are written.
	 */
	private static void write(PrintWriter writer, Node node, int indentCount) {
		if (node instanceof Element) {
			Element elmt = (Element) node;
			write(writer, elmt, indentCount);
		}
	}

}
