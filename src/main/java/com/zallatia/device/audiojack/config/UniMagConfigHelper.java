package com.zallatia.device.audiojack.config;

import android.content.Context;
import android.os.Build;

import com.zallatia.device.Common;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.UMLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the reader configuration entry for this phone from the configuration XML (see UmXmlParser).
 */
public class UniMagConfigHelper {

	private static final String TAG = "SDK::ConfigHelper";
	/** The configuration shipped with the SDK, a resource beside this class */
	private static final String DEFAULT_XML = "reader_config.xml";

	private final Context _context;
	private String _path;
	private StructConfigParameters _config;
	private String _version;

	/** The listener and SDK version are not needed by the loader. */
	public UniMagConfigHelper(OnReceiverListener l, Context ctx, int sdkMajor, int sdkMinor) {
		_context = ctx;
	}

	public String getManufacture() {
		return Build.MANUFACTURER;
	}

	public String getModel() {
		return Build.MODEL;
	}

	/** Set the path of the configuration file */
	public void setPathFileName(String path) {
		_path = path;
	}

	/**
	 * Load the entry for this phone from the set file. With searchOtherPlaces a file of the same
	 * name (else reader_config.xml) in the app's files directory and the storage root, then the
	 * shipped configuration, are tried in turn when no file is set or it yields no entry.
	 * @return true when an entry was loaded
	 */
	public boolean loadingXMLFile(boolean searchOtherPlaces) {
		List<String> files = new ArrayList<String>();
		if (_path != null) {
			files.add(_path);
		}
		if (searchOtherPlaces) {
			String name = _path != null ? new File(_path).getName() : DEFAULT_XML;
			files.add(new File(_context.getFilesDir(), name).getPath());
			files.add(new File(Common.getSDRootFilePath(), name).getPath());
		}
		for (String f : files) {
			if (use(UmXmlParser.parseFile(f, getManufacture(), getModel(), false), f)) {
				return true;
			}
		}
		if (searchOtherPlaces) {
			UmXmlParser.UMXmlParseResult r = new UmXmlParser.UMXmlParseResult();
			try (InputStream in = UniMagConfigHelper.class.getResourceAsStream(DEFAULT_XML)) {
				if (in != null) {
					r.fileExists = true;
					UmXmlParser.parse(in, getManufacture(), getModel(), false, r);
				}
			} catch (IOException e) {
				UMLog.w(TAG, "cannot read the shipped configuration: " + e);
			}
			if (use(r, "the shipped configuration")) {
				return true;
			}
		}
		UMLog.w(TAG, "no configuration found for " + getManufacture() + " " + getModel());
		return false;
	}

	private boolean use(UmXmlParser.UMXmlParseResult r, String source) {
		if (r.config == null) {
			return false;
		}
		_config = r.config;
		_version = r.version;
		UMLog.i(TAG, "configuration loaded from " + source);
		return true;
	}

	/** @return the loaded entry, or null */
	public StructConfigParameters getConfigParams() {
		return _config;
	}

	/** @return the version of the loaded file, or null */
	public String getLoadedXmlVersion() {
		return _version;
	}
}
