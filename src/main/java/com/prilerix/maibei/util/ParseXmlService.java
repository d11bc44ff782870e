/*
 * Parses a flat XML document with DOM into a map from the name of each direct child element of the
 * root to that element's trimmed text.
 */
package com.prilerix.maibei.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 解析版本信息 XML：根元素下每个子元素的名称对应其文字（versionCode、isForcedUpdate、updateInfo、loadUrl）
 */
public class ParseXmlService {

	/**
	 * Parser and I/O exceptions are not caught here but propagate to the caller.
	 */
	public HashMap<String, String> parseXml(InputStream inStream) throws Exception {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inStream).getDocumentElement();
		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Only element children count, so whitespace text between them is skipped; a repeated
			// name keeps its last value, and nested elements contribute their concatenated text.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				hashMap.put(node.getNodeName(), node.getTextContent().trim());
			}
		}
		return hashMap;
	}
}
