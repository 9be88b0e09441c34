/*
 * Stand-in for the agent's own IniFile, which no registry serves. It hands the reading on to the
 * ini4j package.
 */
package com.eg;

import java.io.File;
import java.io.IOException;

import org.ini4j.Ini;

public class IniFile {

	private Ini ini;

	public IniFile(String path) throws IOException {
		ini = new Ini(new File(path));
	}

	/**
	 * Returns null when the section or the key is absent.
	 */
	public String getValue(String section, String key) {
		return ini.get(section, key);
	}
}
