package com.github.pellerex.rsql.jpa;

import com.github.pellerex.rsql.builder.BuilderTools;

import javax.persistence.EntityManager;
import javax.persistence.criteria.From;

public final class PredicateBuilder {

	private PredicateBuilder() {
	}

	// One cache for one query, so its paths share their joins.
	public static JpaPathCache createPathCache(From root, EntityManager manager, BuilderTools misc) {
		return new JpaPathCache(root, manager.getMetamodel(), misc);
	}

}
