/*
 * Resolves dotted property names into JPA criteria paths and memoizes each result under its full
 * name. getPath splits off the last segment and resolves the parent prefix recursively, down to
 * the root held under the empty key. It then asks the properties mapper for an alias, and
 * getPropertyPath builds the path for a segment that maps to itself. Because results are cached,
 * asking for the same name again reuses the same join instead of adding a new one.
 */
package com.github.pellerex.rsql.jpa;

import com.github.pellerex.rsql.builder.BuilderTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.criteria.From;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Path;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.metamodel.PluralAttribute;

public class JpaPathCache {

	private static final Logger LOG = Logger.getLogger(PredicateBuilder.class.getName());

	/**
	 * Keyed by full dotted name; the empty key holds the root and ends getPath's recursion.
	 */
	private final Map<String, Path> cache = new HashMap<String, Path>();
	private final Metamodel metaModel;
	private final BuilderTools misc;

	JpaPathCache(From root, Metamodel metaModel, BuilderTools misc) {
		this.cache.put("", root);
		this.metaModel = metaModel;
		this.misc = misc;
	}

	/**
	 * Linear scan, so an unknown name is reported with the property and entity named rather than
	 * by the metamodel's own lookup failure.
	 */
	private static <T> boolean hasPropertyName(String property, ManagedType<T> classMetadata) {
		Set<Attribute<? super T, ?>> attributes = classMetadata.getAttributes();

		for (Attribute<? super T, ?> attribute : attributes) {
			if (attribute.getName().equals(property)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * For collections this is the element type, not the collection class, so the log names the
	 * joined type.
	 */
	private static Class<?> findPropertyType(Attribute attribMeta) {
		if (attribMeta.isCollection()) {
			return ((PluralAttribute)attribMeta).getBindableJavaType();
		} else {
			return attribMeta.getJavaType();
		}
	}

	private Path getPropertyPath(From entityPath, ManagedType entityManaged, String propertyName) {
		// Let's try to find the propertyName in the entity.
		if (!hasPropertyName(propertyName, entityManaged)) {
			throw new IllegalArgumentException("Unknown property: " + propertyName + " from entity " + entityManaged.getJavaType().getName());
		}

		// Property found, get type
		Attribute<?, ?> attribMeta = entityManaged.getAttribute(propertyName);
		String entityTypeName = entityManaged.getJavaType().getName();

		// Property is an entity (attribute or association), create a join for it
		if (attribMeta.isAssociation()) {
			LOG.log(Level.INFO, "Create a join between {0} and {1}.", new Object[]{entityTypeName, findPropertyType(attribMeta).getName()});
			return entityPath.join(propertyName, JoinType.LEFT);
		}

		// Property is a collection (special case of attribute, association or element collection), create the correct collection join
		if (attribMeta.isCollection()) {
			final Class<?> collectionType = attribMeta.getJavaType();
			LOG.log(Level.INFO, "Create a collection join between {0} and {1}.", new Object[]{entityTypeName, collectionType.getName()});
			// List, Map and Set are checked before the generic joinCollection fallback so the join
			// matches the declared collection kind.
			if (List.class.isAssignableFrom(collectionType)) {
				return entityPath.joinList(propertyName);
			}
			if (Map.class.isAssignableFrom(collectionType)) {
				return entityPath.joinMap(propertyName);
			}
			if (Set.class.isAssignableFrom(collectionType)) {
				return entityPath.joinSet(propertyName);
			}
			return entityPath.joinCollection(propertyName);
		}

		// Property is simple (attribute)
		LOG.log(Level.INFO, "Create property path for type {0} property {1}.", new Object[]{entityTypeName, propertyName});
		return entityPath.get(propertyName);
	}

	public Path getPath(String fullName) {
		Path found = cache.get(fullName);
		if (found != null) {
			return found;
		}

		// Example: "a.b.c" splits into parent "a.b" and property "c"; "c" alone gives parent ""
		// (the root).
		int splitIdx = fullName.lastIndexOf('.');
		final String entityName;
		final String propertyName;
		if (splitIdx == -1) {
			entityName = "";
			propertyName = fullName;
		} else {
			entityName = fullName.substring(0, splitIdx);
			propertyName = fullName.substring(splitIdx + 1);
		}

		// Get the parent entity path
		From entityPath = (From) getPath(entityName);
		// Get the parent entity type
		Class entityType = entityPath.getJavaType();
		// Get the parent entity property name
		String propertyAlias = misc.getPropertiesMapper().translate(propertyName, entityType);

		final Path path;
		// A renamed segment is resolved through its alias, so the path is cached under both the
		// original and the translated name.
		if (!propertyName.equals(propertyAlias)) {
			path = getPath(entityName.isEmpty() ? propertyAlias : entityName + "." + propertyAlias);
		}
		else {
			// Get the metamodel for the parent entity
			ManagedType<?> entityManaged = metaModel.managedType(entityType);
			// Get the property path based on the entity and root
			path = getPropertyPath(entityPath, entityManaged, propertyName);
		}
		// Stored only after the parent and alias recursions succeed; a failed lookup caches
		// nothing.
		cache.put(fullName, path);
		return path;
	}

}
