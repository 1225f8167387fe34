// Stand-in for xUtils 2's Selector: a query on one entity class by one condition, its value bound as a parameter.
package com.lidroid.xutils.db.sqlite;

public class Selector {

	private final Class<?> entityType;
	private String where = "";
	private String[] args = new String[0];

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	/** column op value, e.g. where("name", "=", pkg). */
	public Selector where(String column, String op, Object value) {
		where = "\"" + column + "\" " + op + " ?";
		args = new String[] { value.toString() };
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	/** The WHERE clause without the keyword, or "" for none. */
	public String getWhere() {
		return where;
	}

	public String[] getArgs() {
		return args;
	}
}
