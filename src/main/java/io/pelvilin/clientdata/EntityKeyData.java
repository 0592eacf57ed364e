/*
 * Adds key-based lookups to a table that has one primary-key column and one entity-key column.
 * Each lookup goes through the private select, which reads every column of the table under a
 * single equality condition. getIdByKey and getKeyById translate between a caller's key and the
 * numeric _id that other tables store. The find methods turn the first matching row into a record
 * with construct.
 */
package io.pelvilin.clientdata;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A table whose rows callers name by an entity key, while other tables refer to them by their
 * numeric _id.
 */
public abstract class EntityKeyData<R, K extends EntityKey> extends BaseData<R> {

    private final Function<byte[], K> keyFactory;
    private final Field idField;
    private final Field keyField;

    public EntityKeyData(DatabaseLayer databaseLayer, String tableName, List<? extends Field> fields, Function<byte[], K> keyFactory) {
        super(databaseLayer, tableName, fields);
        this.keyFactory = keyFactory;
        // Uses the first column flagged as primary key and the first flagged as entity key. A
        // table that lacks either fails here with NoSuchElementException.
        this.idField = fields.stream().filter(Field::isPrimaryKey).findFirst().orElseThrow();
        this.keyField = fields.stream().filter(Field::isEntityKey).findFirst().orElseThrow();
    }

    /**
     * The _id of the row with this key, or null when there is none.
     */
    public Integer getIdByKey(K key) throws SQLException {
        return selectOne(idField, keyField, key.getKey());
    }

    /**
     * A null or unknown id yields null, since "_id = ?" bound to NULL matches no row.
     */
    public K getKeyById(Integer id) throws SQLException {
        byte[] key = selectOne(keyField, idField, id);
        return key == null ? null : keyFactory.apply(key);
    }

    /**
     * The record with this _id, or null when there is none or the id is null.
     */
    public R findById(Integer id) throws SQLException {
        if (id == null) {
            return null;
        }
        try (ResultSet result = select(idField, id)) {
            return result.next() ? construct(result) : null;
        }
    }

    public R findByKey(K key) {
        try (ResultSet result = select(keyField, key.getKey())) {
            return result.next() ? construct(result) : null;
        } catch (SQLException ex) {
            // Unlike findById, this method rethrows an SQLException unchecked, wrapped in
            // IllegalArgumentException.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Overwrites the given columns of the row with this key.
     */
    protected void updateByKey(K key, Map<? extends Field, ?> values) throws SQLException {
        databaseLayer.update(getTableName()).values(values)
                .where(List.of(new DatabaseLayer.BinaryOperandField(keyField, key.getKey()))).execute();
    }

    private ResultSet select(Field field, Object value) throws SQLException {
        return databaseLayer.select(getFields()).from(getTableName())
                .where(List.of(new DatabaseLayer.BinaryOperandField(field, value))).execute();
    }

    /**
     * The column of the first row whose field holds this value, or null when there is none.
     */
    protected <T> T selectOne(Field column, Field field, Object value) throws SQLException {
        try (ResultSet result = select(field, value)) {
            // Only the first row is read. The try closes the ResultSet and, through
            // closeOnCompletion, its statement as well.
            return result.next() ? column.getValue(result) : null;
        }
    }
}
