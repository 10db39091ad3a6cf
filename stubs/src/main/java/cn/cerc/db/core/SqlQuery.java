// Stand-in for the summer framework's query of any SQL server: a data set read by the SQL text it is given.
package cn.cerc.db.core;

public abstract class SqlQuery extends DataSet {
    private static final long serialVersionUID = 1L;

    public abstract SqlQuery add(String fmt, Object... args);

    public abstract SqlWhere addWhere();

    public abstract SqlQuery openReadonly();
}
