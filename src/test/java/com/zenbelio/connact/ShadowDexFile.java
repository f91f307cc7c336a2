package com.zenbelio.connact;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import dalvik.system.DexFile;

/**
 * The host's part for Sugar, which lists the app's classes through DexFile: under Robolectric the
 * classes are those under the class path's directory roots, each named once.
 */
@Implements(DexFile.class)
public class ShadowDexFile {

	@Implementation
	protected void __constructor__(String fileName) {
	}

	@Implementation
	protected Enumeration<String> entries() {
		Set<String> names = new LinkedHashSet<String>();
		for (String root : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File directory = new File(root);
			if (directory.isDirectory()) {
				addClassNames(directory, "", names);
			}
		}
		return Collections.enumeration(names);
	}

	private static void addClassNames(File directory, String packagePrefix, Set<String> names) {
		for (File file : directory.listFiles()) {
			String name = file.getName();
			if (file.isDirectory()) {
				addClassNames(file, packagePrefix + name + ".", names);
			} else if (name.endsWith(".class")) {
				names.add(packagePrefix + name.substring(0, name.length() - ".class".length()));
			}
		}
	}
}
