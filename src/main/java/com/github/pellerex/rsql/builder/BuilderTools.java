/*
 * Holds the PropertiesMapper that builders use to turn aliases into entity property names.
 */
package com.github.pellerex.rsql.builder;

public class BuilderTools {

	private final PropertiesMapper propertiesMapper;

	public BuilderTools(PropertiesMapper propertiesMapper) {
		this.propertiesMapper = propertiesMapper;
	}

	public PropertiesMapper getPropertiesMapper() {
		return propertiesMapper;
	}

}
