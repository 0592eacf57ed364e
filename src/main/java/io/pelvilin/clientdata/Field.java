/*
 * Lets an enum constant act as a column by forwarding each column property to the Field returned
 * by getFieldImpl, while the enum itself supplies the table name. getValue picks the ResultSet
 * getter from the column's FieldType.
 */
package io.pelvilin.clientdata;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A column of a table. The Fields enums of the table classes implement it and hand out the Field
 * that FieldBuilder built, which holds the column's name, type and definition.
 */
public interface Field {

    Field getFieldImpl();

    String getTableName();

    default String getName() {
        return getFieldImpl().getName();
    }

    default FieldType getType() {
        return getFieldImpl().getType();
    }

    default boolean isPrimaryKey() {
        return getFieldImpl().isPrimaryKey();
    }

    default boolean isEntityKey() {
        return getFieldImpl().isEntityKey();
    }

    /**
     * The column as it stands in CREATE TABLE.
     */
    default String getDefinition() {
        return getFieldImpl().getDefinition();
    }

    /**
     * Reads this column of the current row after its type, or null for SQL NULL.
     */
    @SuppressWarnings("unchecked")
    default <T> T getValue(ResultSet resultSet) throws SQLException {
        // The switch covers every FieldType, so adding a new type fails to compile until a case is
        // added here.
        Object value = switch (getType()) {
            case INT -> resultSet.getInt(getName());
            case LONG -> resultSet.getLong(getName());
            case BOOLEAN -> resultSet.getBoolean(getName());
            case TEXT, SHORT_STRING -> resultSet.getString(getName());
            case BLOB -> resultSet.getBytes(getName());
        };
        // getInt, getLong and getBoolean return 0 or false for SQL NULL, and wasNull turns that
        // back into null. The cast is unchecked, so a wrong target type fails only at the caller.
        return resultSet.wasNull() ? null : (T) value;
    }
}
