package com.zallatia.device.audiojack.config;

import android.util.Xml;

import com.zallatia.device.ReaderInfo;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.UMLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser of the reader configuration XML: a ReaderConfig root (attribute version) holding Phone
 * entries (attributes manufacturer and model, "*" matches any) and Template entries (attribute
 * name). Each entry has one child element per StructConfigParameters value and Support elements
 * (attribute reader = a DEVICE_TYPE name, text SUPPORTED or UNSUPPORTED).
 */
public class UmXmlParser {

	private static final String TAG = "SDK::UmXmlParser";

	public static class UMXmlParseResult {
		public boolean fileExists;
		/** The Templates, or every entry when there are none; empty unless asked for; null when parsing failed */
		public List<StructConfigParameters> templates;
		/** The Phone entry that best matches the given phone, or null */
		public StructConfigParameters config;
		/** The version attribute of the root, or null */
		public String version;
	}

	/**
	 * Parse a file. manufacturer and model (matched without case) pick the config; null picks none.
	 */
	public static UMXmlParseResult parseFile(String file, String manufacturer, String model, boolean loadTemplates) {
		UMXmlParseResult r = new UMXmlParseResult();
		File f = new File(file);
		r.fileExists = f.isFile();
		if (r.fileExists) {
			try (InputStream in = new FileInputStream(f)) {
				parse(in, manufacturer, model, loadTemplates, r);
			} catch (IOException e) {
				UMLog.w(TAG, "cannot read " + file + ": " + e);
			}
		}
		return r;
	}

	/** Parse a stream into r; r.templates stays null when it fails */
	static void parse(InputStream in, String manufacturer, String model, boolean loadTemplates, UMXmlParseResult r) {
		List<StructConfigParameters> phones = new ArrayList<StructConfigParameters>();
		List<StructConfigParameters> templates = new ArrayList<StructConfigParameters>();
		StructConfigParameters best = null;
		int bestScore = -1;
		try {
			XmlPullParser x = Xml.newPullParser();
			x.setInput(in, null);
			StructConfigParameters cur = null;
			int score = -1;
			for (int ev = x.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = x.next()) {
				String tag = x.getName();
				if (ev == XmlPullParser.START_TAG) {
					if ("ReaderConfig".equals(tag)) {
						r.version = x.getAttributeValue(null, "version");
					} else if ("Phone".equals(tag)) {
						cur = new StructConfigParameters();
						String mod = x.getAttributeValue(null, "model");
						cur.setModelNumber(mod);
						int m = match(x.getAttributeValue(null, "manufacturer"), manufacturer, 1);
						int d = match(mod, model, 2);
						score = (manufacturer == null && model == null) || m < 0 || d < 0 ? -1 : m + d;
						phones.add(cur);
					} else if ("Template".equals(tag)) {
						cur = new StructConfigParameters();
						cur.setModelNumber(x.getAttributeValue(null, "name"));
						score = -1;
						templates.add(cur);
					} else if ("Support".equals(tag) && cur != null) {
						String reader = x.getAttributeValue(null, "reader");
						cur.setSupportStatus(ReaderInfo.DEVICE_TYPE.valueOf(reader),
								ReaderInfo.SupportStatus.valueOf(x.nextText().trim()));
					} else if (cur != null) {
						setValue(cur, tag, x.nextText().trim());
					}
				} else if (ev == XmlPullParser.END_TAG && ("Phone".equals(tag) || "Template".equals(tag))) {
					if (score > bestScore) {
						best = cur;
						bestScore = score;
					}
					cur = null;
				}
			}
		} catch (XmlPullParserException | IOException | IllegalArgumentException | NullPointerException e) {
			UMLog.w(TAG, "parsing failed: " + e);
			return;
		}
		r.config = best;
		if (!loadTemplates) {
			r.templates = new ArrayList<StructConfigParameters>();
		} else if (templates.isEmpty()) {
			r.templates = phones;
		} else {
			r.templates = templates;
		}
	}

	/** @return -1 no match, 0 a "*" match, weight an exact match */
	private static int match(String pattern, String value, int weight) {
		if (pattern == null) {
			return -1;
		}
		if (pattern.equals("*")) {
			return 0;
		}
		return pattern.equalsIgnoreCase(value) ? weight : -1;
	}

	private static void setValue(StructConfigParameters c, String tag, String v) {
		switch (tag) {
			case "FrequenceInput": c.setFrequenceInput(Integer.parseInt(v)); break;
			case "FrequenceOutput": c.setFrequenceOutput(Integer.parseInt(v)); break;
			case "BaudRate": c.setBaudRate(Integer.parseInt(v)); break;
			case "VolumeLevelAdjust": c.setVolumeLevelAdjust(Short.parseShort(v)); break;
			case "ShuttleChannel": c.setShuttleChannel(Byte.parseByte(v)); break;
			case "UseVoiceRecognition": c.setUseVoiceRecognition(Short.parseShort(v)); break;
			case "ReverseAudioEvents": c.setReverseAudioEvents(Short.parseShort(v)); break;
			case "PowerupLastBeforeCMD": c.setPowerupLastBeforeCMD(Integer.parseInt(v)); break;
			default: UMLog.w(TAG, "unknown element " + tag);
		}
	}
}
