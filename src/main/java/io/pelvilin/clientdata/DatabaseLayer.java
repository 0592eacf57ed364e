/*
 * Builds SQL text from Field names and binds every value as a positional parameter on one shared
 * connection. A caller gets a builder from select, insert, update or delete, fills it by chaining
 * from, values or where, and ends with execute, which prepares, binds and runs the statement.
 * Placeholders are written and values bound from the same lists in the same order, and that is
 * what keeps each ? matched to its value. The constructor switches foreign keys on before any
 * table is created or written.
 */
package io.pelvilin.clientdata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds and runs the statements of the table classes on one SQLite connection. Every value is
 * bound as a parameter.
 */
public class DatabaseLayer {

    private final Connection connection;

    /**
     * Turns foreign keys on, so that the declared ON DELETE CASCADE holds.
     */
    public DatabaseLayer(Connection connection) throws SQLException {
        this.connection = connection;
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA foreign_keys = ON");
        }
    }

    public void createTable(String table, List<? extends Field> fields) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Each definition comes from FieldBuilder.build, e.g. "_id INTEGER PRIMARY KEY
            // AUTOINCREMENT, recipient_id INTEGER NOT NULL UNIQUE ...", joined by commas inside
            // the parentheses.
            statement.execute("CREATE TABLE IF NOT EXISTS " + table + " ("
                    + fields.stream().map(Field::getDefinition).collect(Collectors.joining(", ")) + ")");
        }
    }

    public Select select(List<? extends Field> fields) {
        return new Select(fields);
    }

    public Insert insert(String table) {
        return new Insert(table);
    }

    public Update update(String table) {
        return new Update(table);
    }

    public Delete delete(String table) {
        return new Delete(table);
    }

    /**
     * A condition column = value; the conditions of one where are ANDed.
     */
    public record BinaryOperandField(Field field, Object value) {
    }

    public record InsertableField(Field field, Object value) {
    }

    /**
     * Keeps the map's iteration order. The insert and update builders read both names and values
     * from this one list, so a HashMap's unstable order does no harm.
     */
    private static List<InsertableField> toInsertable(Map<? extends Field, ?> values) {
        List<InsertableField> row = new ArrayList<>();
        values.forEach((field, value) -> row.add(new InsertableField(field, value)));
        return row;
    }

    /**
     * No conditions give an empty string, so the statement then applies to every row. Two
     * conditions give " WHERE a = ? AND b = ?".
     */
    private static String whereClause(List<BinaryOperandField> conditions) {
        return conditions.isEmpty() ? "" : " WHERE " + conditions.stream()
                .map(condition -> condition.field().getName() + " = ?").collect(Collectors.joining(" AND "));
    }

    /**
     * Parameter indexes are 1-based, hence i + 1.
     */
    private static void bind(PreparedStatement statement, List<?> values) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            statement.setObject(i + 1, values.get(i));
        }
    }

    private static List<Object> valuesOf(List<BinaryOperandField> conditions) {
        return conditions.stream().map(BinaryOperandField::value).collect(Collectors.toList());
    }

    public class Select {
        private final List<? extends Field> fields;
        private String table;
        private List<BinaryOperandField> conditions = List.of();

        private Select(List<? extends Field> fields) {
            this.fields = fields;
        }

        public Select from(String table) {
            this.table = table;
            return this;
        }

        /**
         * Replaces any earlier conditions rather than adding to them.
         */
        public Select where(List<BinaryOperandField> conditions) {
            this.conditions = conditions;
            return this;
        }

        /**
         * Closing the returned ResultSet closes its statement.
         */
        public ResultSet execute() throws SQLException {
            // Selects the given columns in the given order. The table is read only here, so from
            // must have been called first.
            PreparedStatement statement = connection.prepareStatement("SELECT "
                    + fields.stream().map(Field::getName).collect(Collectors.joining(", "))
                    + " FROM " + table + whereClause(conditions));
            bind(statement, valuesOf(conditions));
            // The statement stays open for the caller's ResultSet; if that ResultSet is never
            // closed, the statement is never closed either.
            statement.closeOnCompletion();
            return statement.executeQuery();
        }
    }

    public class Insert {
        private final String table;
        /**
         * Each entry is one row. Rows may name different columns, since each row gets its own
         * statement.
         */
        private final List<List<InsertableField>> rows = new ArrayList<>();
        private boolean returningId;

        private Insert(String table) {
            this.table = table;
        }

        public Insert values(Map<? extends Field, ?> values) {
            rows.add(toInsertable(values));
            return this;
        }

        public Insert bulkValues(List<List<InsertableField>> values) {
            rows.addAll(values);
            return this;
        }

        public Insert returningId() {
            this.returningId = true;
            return this;
        }

        /**
         * Inserts each row; the result holds one entry per row: its new _id with returningId,
         * else the count of rows that its insert wrote.
         */
        public List<Integer> execute() throws SQLException {
            List<Integer> result = new ArrayList<>();
            // Works row by row: for a row {recipient_id: 5} the text is "INSERT INTO channel
            // (recipient_id) VALUES (?)", and 5 is bound to parameter 1.
            for (List<InsertableField> row : rows) {
                String sql = "INSERT INTO " + table + " ("
                        + row.stream().map(value -> value.field().getName()).collect(Collectors.joining(", "))
                        + ") VALUES (" + row.stream().map(value -> "?").collect(Collectors.joining(", ")) + ")";
                try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                    bind(statement, row.stream().map(InsertableField::value).collect(Collectors.toList()));
                    int count = statement.executeUpdate();
                    if (returningId) {
                        // Generated keys are read only with returningId; the first column of the
                        // key row is the new _id.
                        try (ResultSet keys = statement.getGeneratedKeys()) {
                            keys.next();
                            result.add(keys.getInt(1));
                        }
                    } else {
                        result.add(count);
                    }
                }
            }
            return result;
        }
    }

    public class Update {
        private final String table;
        private List<InsertableField> values = List.of();
        private List<BinaryOperandField> conditions = List.of();

        private Update(String table) {
            this.table = table;
        }

        public Update values(Map<? extends Field, ?> values) {
            this.values = toInsertable(values);
            return this;
        }

        public Update where(List<BinaryOperandField> conditions) {
            this.conditions = conditions;
            return this;
        }

        public int execute() throws SQLException {
            // SET values are bound before WHERE values, the order in which their placeholders
            // appear: values {a: 1} with where b = 2 gives "SET a = ? WHERE b = ?", bound with 1
            // and then 2.
            List<Object> parameters = values.stream().map(InsertableField::value).collect(Collectors.toList());
            parameters.addAll(valuesOf(conditions));
            try (PreparedStatement statement = connection.prepareStatement("UPDATE " + table + " SET "
                    + values.stream().map(value -> value.field().getName() + " = ?").collect(Collectors.joining(", "))
                    + whereClause(conditions))) {
                bind(statement, parameters);
                return statement.executeUpdate();
            }
        }
    }

    public class Delete {
        private final String table;
        private List<BinaryOperandField> conditions = List.of();

        private Delete(String table) {
            this.table = table;
        }

        public Delete where(List<BinaryOperandField> conditions) {
            this.conditions = conditions;
            return this;
        }

        public int execute() throws SQLException {
            try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + table + whereClause(conditions))) {
                bind(statement, valuesOf(conditions));
                return statement.executeUpdate();
            }
        }
    }
}
