package com.zallador.is.util;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

/**
 * A package configuration file where data is held internally as an IData
 * structure, for ease of extension.
 * 
 * 
 */
public abstract class IDataConfiguration {

	/**
	 * Handles are prefix + suffix + "." + field with no separator after the prefix. Suffix "X" and
	 * field "pw" give "wm.is.adminX.pw".
	 */
	public static final String PASS_HANDLE_PREFIX = "wm.is.admin";
	
	/** Full path to config file. */
	private File               _file;
	/** Internal IData structure. */
	private IData              _idata;

	/**
	 * Configuration file is package_name/config/config.xml.
	 */
	public IDataConfiguration(String pkgName) {
		this(pkgName, "config.xml");
	}

	/**
	 * Configuration file is pkgName/config/fileName.
	 */
	public IDataConfiguration(String pkgName, String fileName) {
		this(new File(ServerAPI.getPackageConfigDir(pkgName), fileName));
	}

	/**
	 * Reads at once, so a subclass's initData runs inside this constructor, before the subclass's
	 * own fields are initialized.
	 */
	public IDataConfiguration(File configFile) {
		_file = configFile;
		read();
	}

	public abstract String getPasswordSuffix();
	
	public String getPasswordHandle(String fieldName) {
		return PASS_HANDLE_PREFIX + getPasswordSuffix()
				+ "." + fieldName;
	}
	
	public boolean setField(String fieldName, Object val) {
		IDataCursor dc = _idata.getCursor();
		Object prev = IDataUtil.get(dc, fieldName);
		IDataUtil.put(dc, fieldName, val);
		dc.destroy();
		// Uses equals to report a change; null replaced by null counts as unchanged.
		return (val == null) ? (prev != null) : !val.equals(prev);
	}
	
	/**
	 * The field holds a handle, not the password. A password-manager failure returns null, the
	 * same as no stored password.
	 */
	public String getPasswordField(String fieldName) {
		String handle = getStringField(fieldName);
		try {
			WmSecureString ss = OutboundPasswordManager.retrievePassword(handle);
			
			return (ss == null) ? null : ss.toString();
		} catch (PasswordManagerException pme) {
			return null;
		}
	}
	
	/**
	 * The old password is read first so the change can be reported. A null password stores nothing
	 * in the manager, and a storage failure is printed and ignored.
	 */
	public boolean setPasswordField(String fieldName, String password) {
		WmSecureString ss = null;
		String handle = getPasswordHandle(fieldName);
		String origPassword = getPasswordField(fieldName);
		
		if (password != null) {
			ss = new WmSecureString(password);
	
			try {
				OutboundPasswordManager.storePassword(handle, ss);
			} catch (PasswordManagerException pme) {
				pme.printStackTrace(System.out);
			}
		}
		// The handle is set in every case, and the config keeps only the handle, never the clear
		// text.
		setField(fieldName, handle);
		
		return password == null ? (origPassword != null) : !password.equals(origPassword);
	}
	
	/**
	 * Get a field value.
	 */
	public Object getField(String fieldName) {
		IDataCursor dc = _idata.getCursor();
		Object val = IDataUtil.get(dc, fieldName);
		dc.destroy();
		return val;
	}

	public String getStringField(String fieldName) {
		return (String) getField(fieldName);
	}

	public boolean setBooleanField(String fieldName, boolean val) {
		return setField(fieldName, Boolean.toString(val));
	}

	public boolean getBooleanField(String fieldName, boolean defVal) {
		String val = getStringField(fieldName);
		return (val == null) ? defVal : Boolean.parseBoolean(val);
	}

	/**
	 * Stored as a Vector so getArrayField can return it as a Collection. A null array throws
	 * NullPointerException in Arrays.asList.
	 */
	public boolean setArrayField(String fieldName, String[] ary) {
		return setField(fieldName, new Vector<String>(Arrays.asList(ary)));
	}

	/**
	 * Return an array field as a collection.
	 * 
	 * @param fieldName
	 *            name of array field.
	 * @param create
	 *            create array if null?
	 */
	public Collection getArrayField(String fieldName, boolean create) {
		// Throws ClassCastException if the field holds anything other than a Collection.
		Collection c = (Collection) getField(fieldName);
		if (create && c == null) {
			c = new Vector();
			// The new empty collection is stored before returning, so caller additions land in the
			// config. write() is still needed to persist them.
			setField(fieldName, c);
		}

		return c;
	}

	/**
	 * Marshall data to XML file.
	 */
	public void write() throws IOException {
		IDataXMLCoder xc = new IDataXMLCoder();
        xc.writeToFile(_file, _idata);
	}

	protected IData getIData() {
		return _idata;
	}
	
	/**
	 * Replaces the structure in memory only.
	 */
	protected void setIData(IData data) {
		_idata = data;
	}
	
    /**
	 * Initialize data structure when config file does not exist.
	 */
	public abstract void initData();

	/**
	 * Read data structure from XML file, using IDataXMLCoder.
	 */
	public void readFile() {
		IDataXMLCoder xc = new IDataXMLCoder();
		try {
			// Read errors are ignored, leaving _idata unchanged, or the defaults of initData if
			// nothing was read yet.
			_idata = xc.readFromFile(_file);
		} catch (IOException ioe) {
			if (_idata == null)
				initData();
		}
	}

	/**
	 * Read data structure from config file if it exists, otherwise create new
	 * one.
	 */
	public final void read() {
		if (_file.exists()) {
			readFile();
		} else {
			// Defaults are written at once so the file exists next time; write failures are
			// ignored.
			initData();
			try {
				write();
			} catch (IOException ioe) {}
		}
	}
}
