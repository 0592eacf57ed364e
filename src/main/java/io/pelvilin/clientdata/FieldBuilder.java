/*
 * Collects a column's name, type and constraints through chained with-methods. build renders them
 * into one CREATE TABLE column definition and freezes the name, type, key flags and that text in a
 * BuiltField. Only build reads the collected state, so settings made after build do not reach a
 * Field that was already built.
 */
package io.pelvilin.clientdata;

/**
 * Declares a column; build() gives the Field that a Fields enum entry hands out.
 */
public class FieldBuilder {

    private final String name;
    private final FieldType type;
    private boolean primaryKey;
    private boolean autoincrement;
    private boolean entityKey;
    /**
     * A column accepts NULL unless withNullable(false) is called.
     */
    private boolean nullable = true;
    private boolean unique;
    private String defaultValue;
    private FieldReference reference;

    private FieldBuilder(String name, FieldType type) {
        this.name = name;
        this.type = type;
    }

    public static FieldBuilder newField(String name, FieldType type) {
        return new FieldBuilder(name, type);
    }

    public FieldBuilder withPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
        return this;
    }

    public FieldBuilder withAutoincrement(boolean autoincrement) {
        this.autoincrement = autoincrement;
        return this;
    }

    public FieldBuilder withEntityKey(boolean entityKey) {
        this.entityKey = entityKey;
        return this;
    }

    public FieldBuilder withNullable(boolean nullable) {
        this.nullable = nullable;
        return this;
    }

    public FieldBuilder withUnique(boolean unique) {
        this.unique = unique;
        return this;
    }

    public FieldBuilder withDefaultValue(Object value) {
        if (value instanceof String string) {
            // Wraps a string in single quotes and doubles its inner quotes, so O'Brien becomes
            // 'O''Brien'.
            this.defaultValue = "'" + string.replace("'", "''") + "'";
        } else if (value instanceof Boolean bool) {
            this.defaultValue = bool ? "1" : "0";
        } else {
            // Numbers appear as written, e.g. 0 gives DEFAULT 0; a null value gives the text null.
            this.defaultValue = String.valueOf(value);
        }
        return this;
    }

    public FieldBuilder withDefaultNull() {
        this.defaultValue = "NULL";
        return this;
    }

    public FieldBuilder withReference(String table, Field field, FieldReference.OnDelete onDelete) {
        this.reference = new FieldReference(table, field, onDelete);
        return this;
    }

    public Field build() {
        StringBuilder definition = new StringBuilder(name).append(' ').append(type.sqlType);
        // Clauses follow a fixed order, with PRIMARY KEY before AUTOINCREMENT as SQLite requires;
        // ID gives "_id INTEGER PRIMARY KEY AUTOINCREMENT".
        if (primaryKey) {
            definition.append(" PRIMARY KEY");
        }
        if (autoincrement) {
            definition.append(" AUTOINCREMENT");
        }
        if (!nullable) {
            definition.append(" NOT NULL");
        }
        if (unique) {
            definition.append(" UNIQUE");
        }
        if (defaultValue != null) {
            definition.append(" DEFAULT ").append(defaultValue);
        }
        if (reference != null) {
            // SET_NULL becomes "ON DELETE SET NULL" by swapping the underscore for a space.
            definition.append(" REFERENCES ").append(reference.table())
                    .append('(').append(reference.field().getName()).append(") ON DELETE ")
                    .append(reference.onDelete().name().replace('_', ' '));
        }
        return new BuiltField(name, type, primaryKey, entityKey, definition.toString());
    }

    /**
     * The component names match Field's getters, so the record accessors implement getName,
     * getType, isPrimaryKey, isEntityKey and getDefinition directly.
     */
    private record BuiltField(String getName, FieldType getType, boolean isPrimaryKey, boolean isEntityKey,
                              String getDefinition) implements Field {

        @Override
        public Field getFieldImpl() {
            return this;
        }

        @Override
        public String getTableName() {
            // A built field knows no table; the Fields enums that wrap it return the table name.
            return null;
        }
    }
}
