/*
 * Maps the users table, where each row pairs an entity key with a unique ACI string and an
 * optional serialized profile key. The Fields enum declares the columns, which the EntityKeyData
 * base uses to build the table, and construct turns a result row back into a UserDbRecord. Because
 * ACI is unique, store fails for an ACI already present, so a caller checks with getByAci first.
 * setProfileKey later overwrites the key by entity key. Every SQLException is logged and rethrown
 * as IllegalArgumentException with the cause kept.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.EntityKeyData;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;

import static io.pelvilin.clientdata.FieldBuilder.newField;

/**
 * Stores one row per user, keyed by a UserKey entity key and unique by ACI.
 */
public class UserData extends EntityKeyData<UserDbRecord, UserKey> {

    private final static Logger LOG = Logger.getLogger(UserData.class.getName());
    public static final String TABLE_NAME = "users";

    /**
     * Each constant builds its column definition once, when the enum is initialised, and names the
     * users table so column references resolve against it.
     */
    public enum Fields implements Field {
        /**
         * _id is the database row id; records expose only the entity key.
         */
        ID(newField("_id", FieldType.INT).withPrimaryKey(true).withAutoincrement(true)),
        ENTITY_KEY(newField("entity_key", FieldType.BLOB).withEntityKey(true).withNullable(false)),
        /**
         * Stored as the ACI's service-id string; UNIQUE allows at most one row per ACI.
         */
        ACI(newField("aci", FieldType.TEXT).withNullable(false).withUnique(true)),
        /**
         * Defaults to NULL, and store writes NULL explicitly when given no profile key.
         */
        PROFILE_KEY(newField("profile_key", FieldType.BLOB).withDefaultNull());

        public final Field field;

        Fields(FieldBuilder builder) {
            this.field = builder.build();
        }

        @Override
        public Field getFieldImpl() {
            return field;
        }

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }
    }

    public UserData(DatabaseLayer databaseLayer) {
        super(databaseLayer, TABLE_NAME, List.of(Fields.values()), UserKey::new);
    }

    @Override
    public UserDbRecord construct(ResultSet resultSet) throws SQLException {
        // An ACI's service-id string is its bare UUID, so UUID.fromString reverses what store and
        // getByAci write.
        return new UserDbRecord(new UserKey(Fields.ENTITY_KEY.getValue(resultSet)),
                new ServiceId.Aci(UUID.fromString(Fields.ACI.getValue(resultSet))),
                Fields.PROFILE_KEY.getValue(resultSet));
    }

    /**
     * Returns null when no user has this ACI.
     */
    public UserKey getByAci(ServiceId.Aci aci) {
        try {
            // Reads the ENTITY_KEY column of the row whose ACI column equals this string; null
            // comes back when no row matches.
            byte[] key = selectOne(Fields.ENTITY_KEY, Fields.ACI, aci.toServiceIdString());
            return key == null ? null : new UserKey(key);
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            // Wrapping in an unchecked exception means callers need no throws clause.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Stores a new user; a null profile key stores none.
     */
    public UserKey store(ServiceId.Aci aci, ProfileKey profileKey) {
        try {
            // The key is made before the insert, so the caller gets it back without re-reading the
            // row.
            UserKey key = new UserKey();
            Map<Field, Object> values = new HashMap<>();
            values.put(Fields.ENTITY_KEY, key.getKey());
            values.put(Fields.ACI, aci.toServiceIdString());
            // The explicit null mapping avoids calling serialize on a missing key and writes NULL
            // into profile_key.
            values.put(Fields.PROFILE_KEY, profileKey == null ? null : profileKey.serialize());
            // A duplicate ACI breaks the UNIQUE constraint here and surfaces as
            // IllegalArgumentException.
            databaseLayer.insert(TABLE_NAME).values(values).execute();
            return key;
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    public void setProfileKey(UserKey key, ProfileKey profileKey) {
        try {
            // Only profile_key of the row with this entity key changes; profileKey is serialized
            // directly, so it must not be null.
            updateByKey(key, Map.of(Fields.PROFILE_KEY, profileKey.serialize()));
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }
}
