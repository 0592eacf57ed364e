/*
 * Ties one table's name and column list to the DatabaseLayer that runs its statements. Subclasses
 * add their queries and use construct to turn the row under a ResultSet's cursor into a record.
 */
package io.pelvilin.clientdata;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * A table: its name, its columns and how one of its rows becomes a record.
 */
public abstract class BaseData<R> {

    protected final DatabaseLayer databaseLayer;
    private final String tableName;
    private final List<? extends Field> fields;

    public BaseData(DatabaseLayer databaseLayer, String tableName, List<? extends Field> fields) {
        this.databaseLayer = databaseLayer;
        this.tableName = tableName;
        this.fields = fields;
    }

    public String getTableName() {
        return tableName;
    }

    public List<? extends Field> getFields() {
        return fields;
    }

    /**
     * CREATE TABLE IF NOT EXISTS lets this run again safely, but a table that already exists keeps
     * its old columns.
     */
    public void createTable() throws SQLException {
        databaseLayer.createTable(tableName, fields);
    }

    public abstract R construct(ResultSet resultSet) throws SQLException;
}
