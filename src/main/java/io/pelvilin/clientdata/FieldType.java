/*
 * Maps each column type to its SQL type text. FieldBuilder.build writes that text, and
 * Field.getValue pairs each type with a ResultSet getter.
 */
package io.pelvilin.clientdata;

/**
 * Column types and the SQLite type each is declared with. INT is INTEGER, so that an INT primary
 * key can be AUTOINCREMENT.
 */
public enum FieldType {
    INT("INTEGER"),
    LONG("INTEGER"),
    BOOLEAN("BOOLEAN"),
    TEXT("TEXT"),
    SHORT_STRING("VARCHAR(255)"),
    BLOB("BLOB");

    public final String sqlType;

    FieldType(String sqlType) {
        this.sqlType = sqlType;
    }
}
