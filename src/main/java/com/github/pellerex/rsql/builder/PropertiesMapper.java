package com.github.pellerex.rsql.builder;

import java.util.Map;

public class PropertiesMapper {

	// Entity class, then alias to property name.
	private final Map<Class<?>, Map<String, String>> mapping;

	public PropertiesMapper(Map<Class<?>, Map<String, String>> mapping) {
		this.mapping = mapping;
	}

	public String translate(String property, Class<?> entityClass) {
		Map<String, String> aliases = mapping.get(entityClass);
		// A name that is no alias on that entity is the property itself.
		return aliases == null ? property : aliases.getOrDefault(property, property);
	}

}
