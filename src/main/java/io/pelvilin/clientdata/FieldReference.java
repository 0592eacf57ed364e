/*
 * Carries the foreign-key target that FieldBuilder.build renders into a REFERENCES clause.
 */
package io.pelvilin.clientdata;

/**
 * A foreign key: the referenced table and column, and what happens when the referenced row is
 * deleted.
 */
public record FieldReference(String table, Field field, OnDelete onDelete) {

    public enum OnDelete {
        CASCADE,
        SET_NULL
    }
}
