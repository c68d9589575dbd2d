package educate.db;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.WeakHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Parameter;
import javax.persistence.Persistence;
import javax.persistence.Query;

/**
 * The project's access to its data: one persistence context for each instance, so the entities that an
 * instance finds stay managed between calls and every change to them is written at the next commit.
 * The database is the one that dbmetadata.properties names, as for the screens that use JDBC.
 */
public class DbPersistence {
	private static EntityManagerFactory factory;
	/**
	 * A weak set, so an instance that is no longer referenced drops out instead of being kept
	 * alive for reload. WeakHashMap is not thread-safe, so every use locks on the set.
	 */
	private static final Set<EntityManager> managers = Collections.newSetFromMap(new WeakHashMap<EntityManager, Boolean>());
	private final EntityManager em;

	public DbPersistence() {
		em = factory().createEntityManager();
		synchronized (managers) {
			managers.add(em);
		}
	}

	/**
	 * Builds the factory once, on first use. It is synchronized so two first callers cannot build
	 * two. A missing bundle or key throws MissingResourceException.
	 */
	private static synchronized EntityManagerFactory factory() {
		if (factory == null) {
			ResourceBundle rb = ResourceBundle.getBundle("dbmetadata");
			Map<String, String> settings = new HashMap<String, String>();
			settings.put("javax.persistence.jdbc.driver", rb.getString("driver"));
			settings.put("javax.persistence.jdbc.url", rb.getString("connUrl"));
			settings.put("javax.persistence.jdbc.user", rb.getString("user"));
			settings.put("javax.persistence.jdbc.password", rb.getString("password"));
			factory = Persistence.createEntityManagerFactory("timetabling", settings);
		}
		return factory;
	}

	/** The entity with this id, or null when there is none or no id is given. */
	public <T> T find(Class<T> type, Object id) {
		// An empty string counts as no id, just as null does.
		if (id == null || "".equals(id)) {
			return null;
		}
		return em.find(type, id);
	}

	public List list(String ql) {
		return em.createQuery(ql).getResultList();
	}

	/** Binds each named parameter of the query to the value under its name. */
	public List list(String ql, Hashtable params) {
		Query query = em.createQuery(ql);
		for (Parameter<?> p : query.getParameters()) {
			// A name that is absent from params is bound to null.
			query.setParameter(p.getName(), params.get(p.getName()));
		}
		return query.getResultList();
	}

	public List list(String ql, int firstResult, int maxResults) {
		return em.createQuery(ql).setFirstResult(firstResult).setMaxResults(maxResults).getResultList();
	}

	/** The first result of the query, or null when it has none. */
	public Object get(String ql) {
		List result = em.createQuery(ql).setMaxResults(1).getResultList();
		return result.isEmpty() ? null : result.get(0);
	}

	public void begin() {
		// Does nothing when a transaction is already open, so callers may nest begin. commit has
		// no such check and throws when none is active.
		if (!em.getTransaction().isActive()) {
			em.getTransaction().begin();
		}
	}

	public void commit() {
		em.getTransaction().commit();
	}

	public void persist(Object entity) {
		em.persist(entity);
	}

	public void remove(Object entity) {
		em.remove(entity);
	}

	public int executeUpdate(String ql) {
		return em.createQuery(ql).executeUpdate();
	}

	/** Drops what every instance holds in memory, so each reads its entities again from the database. */
	public void reload() {
		// Empties the second-level cache that all instances share.
		factory().getCache().evictAll();
		synchronized (managers) {
			for (EntityManager manager : managers) {
				// Managers inside a transaction are skipped so their pending changes survive. They
				// keep their old entities until they are cleared later.
				if (manager.isOpen() && !manager.getTransaction().isActive()) {
					manager.clear();
				}
			}
		}
	}
}
