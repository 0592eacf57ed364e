/*
 * Stores one row per group member in group_membership, holding the group's and user's integer ids
 * and the member's role number. GroupData writes these rows, deleting and re-inserting them on
 * each group update. This class reads them back and turns the integer ids into group and user keys
 * through GroupData and UserData. Both foreign keys cascade on delete, so removing a group or a
 * user also removes its membership rows.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.BaseData;
import io.pelvilin.clientdata.DatabaseLayer;
import io.pelvilin.clientdata.Field;
import io.pelvilin.clientdata.FieldBuilder;
import io.pelvilin.clientdata.FieldReference;
import io.pelvilin.clientdata.FieldType;
import io.pelvilin.clientdata.user.UserData;
import io.pelvilin.clientdata.user.UserKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.storageservice.protos.groups.Member;

import static io.pelvilin.clientdata.FieldBuilder.newField;

/**
 * SQLite table layout is as follows:
 *  +-----+----------+---------+------+
 *  | _id | group_id | user_id | role |
 *  +-----+----------+---------+------+
 */
public class MembershipData extends BaseData<MembershipRecord> {

    private final static Logger LOG = Logger.getLogger(MembershipData.class.getName());
    public static final String TABLE_NAME = "group_membership";

    /**
     * The same GroupData instance that creates this object; it translates between group ids and
     * keys in both directions.
     */
    private final GroupData groupData;
    private final UserData userData;

    public enum Fields implements Field {
        ID(newField("_id", FieldType.INT).withPrimaryKey(true).withAutoincrement(true)),
        GROUP_ID(newField("group_id", FieldType.INT).withNullable(false).withDefaultValue(0).withReference(GroupData.TABLE_NAME, GroupData.Fields.ID, FieldReference.OnDelete.CASCADE)),
        USER_ID(newField("user_id", FieldType.INT).withNullable(false).withDefaultValue(0).withReference(UserData.TABLE_NAME, UserData.Fields.ID, FieldReference.OnDelete.CASCADE)),
        /**
         * Stores the protobuf role enum by its number; rows inserted without a role get the number
         * of Member.Role.DEFAULT.
         */
        ROLE(newField("role", FieldType.INT).withDefaultValue(Member.Role.DEFAULT.getNumber()));

        public final Field field;

        private Fields(FieldBuilder builder) {
            this.field = builder.build();
        }

        @Override
        public Field getFieldImpl() {
            return this.field;
        }

        @Override
        public String getTableName() {
            return MembershipData.TABLE_NAME;
        }
    }

    public MembershipData(DatabaseLayer databaseLayer, GroupData groupData, UserData userData) {
        super(databaseLayer, TABLE_NAME, List.of(Fields.values()));
        this.groupData = groupData;
        this.userData = userData;
    }

    @Override
    public MembershipRecord construct(ResultSet resultSet) throws SQLException {
        // Each row costs two more lookups to turn ids into keys. Member.Role.forNumber gives null
        // for a number that does not match a known role, so such a row yields a record with a null
        // role.
        GroupKey groupKey = groupData.getKeyById(Fields.GROUP_ID.getValue(resultSet));
        UserKey userKey = userData.getKeyById(Fields.USER_ID.getValue(resultSet));
        return new MembershipRecord(groupKey, userKey, Member.Role.forNumber(Fields.ROLE.getValue(resultSet)));
    }

    /**
     * A group key with no stored id gives an empty set instead of an error, and SQL failures are
     * rethrown as IllegalArgumentException.
     */
    public Set<MembershipRecord> listByGroup(GroupKey key) {
        LOG.info("List members by group with key " + key);
        try {
            Set<MembershipRecord> records = new HashSet<>();
            Integer groupId = groupData.getIdByKey(key);
            if (groupId != null) {
                try (ResultSet result = databaseLayer.select(getFields())
                        .from(getTableName())
                        .where(List.of(new DatabaseLayer.BinaryOperandField(Fields.GROUP_ID, groupId))).execute()) {
                    // Rows are collected into a HashSet, so records that compare equal are kept
                    // only once and the order of the result is not defined.
                    while (result.next()) {
                        records.add(construct(result));
                    }
                }
                LOG.info("Group with key " + key + " has " + records.size() + " members.");
            }
            return records;
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }
}
