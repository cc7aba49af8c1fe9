/*
 * Checks, against an in-memory H2 database built once for the class, how a JpaPathCache made
 * through PredicateBuilder resolves property paths on Person and Department. Each test opens a
 * fresh EntityManager and CriteriaBuilder, builds paths through the cache, then asserts the query
 * result, the joins on the root, the join type returned or the error for an unknown name.
 */
package com.github.pellerex.rsql.jpa;

import static org.junit.Assert.*;

import com.github.pellerex.rsql.builder.BuilderTools;
import com.github.pellerex.rsql.builder.PropertiesMapper;

import java.util.*;

import javax.persistence.*;
import javax.persistence.criteria.*;

import org.hibernate.cfg.Configuration;
import org.junit.*;

public class JpaPathCacheTest {

	@Entity
	public static class Department {
		@Id Long id;
		String name;
		@OneToMany(mappedBy = "department") List<Person> people;
	}

	@Entity
	public static class Person {
		@Id Long id;
		String name;
		@ManyToOne Department department;
		@ElementCollection List<String> nicknames;
		@ElementCollection Set<String> tags;
		@ElementCollection Map<String, String> props;
		@ElementCollection Collection<String> notes;
	}

	private static EntityManagerFactory factory;
	private EntityManager manager;
	private CriteriaBuilder builder;

	@BeforeClass
	public static void start() {
		// The schema is created from the two annotated entities; the rows persisted here are Ann
		// in Sales and Bob with no department.
		factory = new Configuration().addAnnotatedClass(Department.class).addAnnotatedClass(Person.class)
				.setProperty("hibernate.connection.url", "jdbc:h2:mem:test")
				.setProperty("hibernate.hbm2ddl.auto", "create").buildSessionFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		Department sales = new Department();
		sales.id = 1L;
		sales.name = "Sales";
		em.persist(sales);
		em.persist(person(1L, "Ann", sales));
		em.persist(person(2L, "Bob", null));
		em.getTransaction().commit();
		em.close();
	}

	private static Person person(Long id, String name, Department department) {
		Person person = new Person();
		person.id = id;
		person.name = name;
		person.department = department;
		return person;
	}

	@Before
	public void open() {
		manager = factory.createEntityManager();
		builder = manager.getCriteriaBuilder();
	}

	@After
	public void close() {
		manager.close();
	}

	/**
	 * Wraps the alias map, keyed by entity class, in a PropertiesMapper; an empty map leaves every
	 * name unchanged.
	 */
	private JpaPathCache cache(From root, Map<Class<?>, Map<String, String>> aliases) {
		return PredicateBuilder.createPathCache(root, manager, new BuilderTools(new PropertiesMapper(aliases)));
	}

	@Test
	public void dottedNamesFilterThroughOneLeftJoin() {
		CriteriaQuery<String> query = builder.createQuery(String.class);
		Root<Person> root = query.from(Person.class);
		JpaPathCache cache = cache(root, Collections.emptyMap());
		// Bob passes only through isNull on department.id, so the expected Ann and Bob hold only
		// when department is joined with a left join; ordering by name fixes the list order.
		query.select(cache.getPath("name")).orderBy(builder.asc(cache.getPath("name")))
				.where(builder.or(builder.isNull(cache.getPath("department.id")), builder.equal(cache.getPath("department.name"), "Sales")));
		assertEquals(Arrays.asList("Ann", "Bob"), manager.createQuery(query).getResultList());
		// Both department paths must reuse one join rather than add one each.
		assertEquals(1, root.getJoins().size());
	}

	@Test
	public void topLevelAliasSharesTheJoinOfItsProperty() {
		CriteriaQuery<String> query = builder.createQuery(String.class);
		Root<Person> root = query.from(Person.class);
		// dept is an alias of department on Person, so dept.name and department.name are expected
		// to meet on one join.
		JpaPathCache cache = cache(root, Collections.singletonMap(Person.class, Collections.singletonMap("dept", "department")));
		query.select(cache.getPath("dept.name")).where(builder.isNotNull(cache.getPath("department.name")));
		assertEquals(Arrays.asList("Sales"), manager.createQuery(query).getResultList());
		assertEquals(1, root.getJoins().size());
	}

	@Test
	public void collectionsGetTheirOwnJoins() {
		Root<Person> person = builder.createQuery().from(Person.class);
		JpaPathCache cache = cache(person, Collections.emptyMap());
		// Each element collection kind should come back as its matching Join subtype.
		assertTrue(cache.getPath("nicknames") instanceof ListJoin);
		assertTrue(cache.getPath("tags") instanceof SetJoin);
		assertTrue(cache.getPath("props") instanceof MapJoin);
		assertTrue(cache.getPath("notes") instanceof CollectionJoin);
		// A one-to-many reached from Department is expected to be a left join too.
		Join people = (Join) cache(builder.createQuery().from(Department.class), Collections.emptyMap()).getPath("people");
		assertEquals(JoinType.LEFT, people.getJoinType());
	}

	@Test
	public void unknownPropertyNamesPropertyAndEntity() {
		JpaPathCache cache = cache(builder.createQuery().from(Person.class), Collections.emptyMap());
		try {
			cache.getPath("department.nope");
			fail();
		} catch (IllegalArgumentException e) {
			// The message must name both the missing property and Department, the entity reached
			// through department.
			assertTrue(e.getMessage().contains("nope"));
			assertTrue(e.getMessage().contains(Department.class.getName()));
		}
	}

}
