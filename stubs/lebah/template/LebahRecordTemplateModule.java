/*
 * Stand-in for the portal framework's record module: a screen that lists the records of one entity
 * (filtered by the search fields that searchCriteria() names), and adds, edits, saves and deletes them.
 * Templates: getPath() + "/start.vm" (the list, "records") and "/record.vm" (the form, "r", "isNew").
 */
package lebah.template;

import java.util.Hashtable;
import java.util.Map;

import educate.db.DbPersistence;
import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public abstract class LebahRecordTemplateModule<T> extends LebahModule {
	protected DbPersistence db = new DbPersistence();
	protected boolean isNew;
	private String orderBy;

	public abstract Class<T> getPersistenceClass();

	public abstract String getPath();

	/** Runs before each request. */
	public abstract void begin();

	/** Entity field name to the text it must contain; blank values are left out. */
	public abstract Map<String, Object> searchCriteria() throws Exception;

	public abstract void getRelatedData(T r);

	/** Copies the form into the record, which the module then saves. */
	public abstract void save(T r) throws Exception;

	public abstract void beforeSave();

	public abstract void afterSave(T r);

	/** Whether the record may be removed. */
	public abstract boolean delete(T r) throws Exception;

	public void setOrderBy(String field) {
		orderBy = field;
	}

	@Override
	public void preProcess() {
		begin();
	}

	@Override
	public String start() {
		StringBuilder ql = new StringBuilder("select r from " + getPersistenceClass().getSimpleName() + " r where 1 = 1");
		Hashtable params = new Hashtable();
		try {
			for (Map.Entry<String, Object> c : searchCriteria().entrySet()) {
				if (c.getValue() != null && !"".equals(c.getValue())) {
					ql.append(" and lower(r.").append(c.getKey()).append(") like :").append(c.getKey());
					params.put(c.getKey(), "%" + c.getValue().toString().toLowerCase() + "%");
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (orderBy != null) {
			ql.append(" order by r.").append(orderBy);
		}
		context.put("records", db.list(ql.toString(), params));
		return getPath() + "/start.vm";
	}

	@Command("add")
	public String add() throws Exception {
		isNew = true;
		return form(getPersistenceClass().getDeclaredConstructor().newInstance());
	}

	@Command("edit")
	public String edit() {
		isNew = false;
		return form(db.find(getPersistenceClass(), getParam("recordId")));
	}

	private String form(T r) {
		context.put("r", r);
		context.put("isNew", isNew);
		getRelatedData(r);
		return getPath() + "/record.vm";
	}

	@Command("save")
	public String saveRecord() throws Exception {
		isNew = "".equals(getParam("recordId"));
		T r = isNew ? getPersistenceClass().getDeclaredConstructor().newInstance() : db.find(getPersistenceClass(), getParam("recordId"));
		beforeSave();
		save(r);
		db.begin();
		if (isNew) {
			db.persist(r);
		}
		db.commit();
		afterSave(r);
		return start();
	}

	@Command("delete")
	public String deleteRecord() throws Exception {
		T r = db.find(getPersistenceClass(), getParam("recordId"));
		if (delete(r)) {
			db.begin();
			db.remove(r);
			db.commit();
		}
		return start();
	}
}
