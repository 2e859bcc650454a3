/*
 * Converts a list of P2PDeviceInfo to and from an XML document with a P2PDevices root and one
 * P2PDevice element per device. Each device element holds nine text child elements. Saving writes
 * the devices in list order. Loading uses a pull parser that creates a device at each P2PDevice
 * start tag, fills it from the child tags, and adds it at the matching end tag. The two methods
 * must use the same tag names for a saved file to load back. Neither method keeps state between
 * calls.
 */
package com.nordeto.dvrclient;

import android.util.Xml;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class P2PDeviceXML {

	/**
	 * Closes outStream when done, also when writing fails. Index, isP2P and dnsport are written
	 * with toString, so they must be set.
	 */
	public static void saveP2PDevices(List<P2PDeviceInfo> listP2PDevice,
			OutputStream outStream) throws Exception {
		try {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(outStream, "UTF-8");
			// The document is written with UTF-8 encoding and declared standalone.
			serializer.startDocument("UTF-8", true);

			serializer.startTag(null, "P2PDevices");
			for (P2PDeviceInfo p2pdeviceinfo : listP2PDevice)
			{
				serializer.startTag(null, "P2PDevice");

				serializer.startTag(null, "index");
				serializer.text(p2pdeviceinfo.getIndex().toString());
				serializer.endTag(null, "index");

				serializer.startTag(null, "name");
				serializer.text(p2pdeviceinfo.getName());
				serializer.endTag(null, "name");

				serializer.startTag(null, "isP2P");
				serializer.text(p2pdeviceinfo.getIsP2P().toString());
				serializer.endTag(null, "isP2P");

				serializer.startTag(null, "p2pname");
				// String fields are written as they are, so an empty key, user name or user key
				// becomes an empty element.
				serializer.text(p2pdeviceinfo.getP2pname());
				serializer.endTag(null, "p2pname");

				serializer.startTag(null, "p2pkey");
				serializer.text(p2pdeviceinfo.getP2pkey());
				serializer.endTag(null, "p2pkey");

				serializer.startTag(null, "dnsname");
				serializer.text(p2pdeviceinfo.getDnsname());
				serializer.endTag(null, "dnsname");

				serializer.startTag(null, "dnsport");
				serializer.text(p2pdeviceinfo.getDnsport().toString());
				serializer.endTag(null, "dnsport");

				serializer.startTag(null, "username");
				serializer.text(p2pdeviceinfo.getUsername());
				serializer.endTag(null, "username");

				serializer.startTag(null, "userkey");
				serializer.text(p2pdeviceinfo.getUserkey());
				serializer.endTag(null, "userkey");

				serializer.endTag(null, "P2PDevice");
			}
			serializer.endTag(null, "P2PDevices");

			serializer.endDocument();
			// The stream is flushed before the finally block closes it, so buffered output reaches
			// the file on success.
			outStream.flush();
		} finally {
			outStream.close();
		}
	}

	/**
	 * Field tags are applied to the current P2PDevice, so they must appear inside one. Unknown
	 * tags are skipped, and a non-numeric index, isP2P or dnsport throws. A file with no devices
	 * gives an empty list. inStream is closed once parsing ends or fails.
	 */
	public static ArrayList<P2PDeviceInfo> getP2PDevices(InputStream inStream)
			throws Exception {
		ArrayList<P2PDeviceInfo> listP2PDevice = null;
		P2PDeviceInfo p2pdeviceinfo = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			// The input is read as UTF-8, matching the encoding saveP2PDevices writes.
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// START_DOCUMENT is the parser's first event, so the list is created before
					// any device can be added.
					listP2PDevice = new ArrayList<P2PDeviceInfo>();
					break;
				case XmlPullParser.START_TAG:
					if ("P2PDevice".equals(parser.getName())) {
						p2pdeviceinfo = new P2PDeviceInfo();
					} else if ("index".equals(parser.getName())) {
						// nextText reads the element's text and leaves the parser on that
						// element's end tag. The next() at the loop bottom then moves past it.
						p2pdeviceinfo.setIndex(Integer.valueOf(parser.nextText()));
					} else if ("name".equals(parser.getName())) {
						p2pdeviceinfo.setName(parser.nextText());
					} else if ("isP2P".equals(parser.getName())) {
						p2pdeviceinfo.setIsP2P(Integer.valueOf(parser.nextText()));
					} else if ("p2pname".equals(parser.getName())) {
						p2pdeviceinfo.setP2pname(parser.nextText());
					} else if ("p2pkey".equals(parser.getName())) {
						p2pdeviceinfo.setP2pkey(parser.nextText());
					} else if ("dnsname".equals(parser.getName())) {
						p2pdeviceinfo.setDnsname(parser.nextText());
					} else if ("dnsport".equals(parser.getName())) {
						p2pdeviceinfo.setDnsport(Integer.valueOf(parser.nextText()));
					} else if ("username".equals(parser.getName())) {
						p2pdeviceinfo.setUsername(parser.nextText());
					} else if ("userkey".equals(parser.getName())) {
						p2pdeviceinfo.setUserkey(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					if ("P2PDevice".equals(parser.getName())) {
						listP2PDevice.add(p2pdeviceinfo);
						// Clearing the current device means a field tag after this end tag has no
						// device to fill.
						p2pdeviceinfo = null;
					}
					break;
				}
				eventType = parser.next();
			}
		} finally {
			inStream.close();
		}
		return listP2PDevice;
	}
}
