/*
 * Gives each test a fresh SQLite database in a JUnit temporary directory, with every table class
 * wired as the application wires them, and closes the connection afterwards. Subclasses use the
 * protected fields directly. Helpers make random key material, insert bare message rows and count
 * rows. The account ACI is random per test instance and is stored in AccountStorage before
 * GroupData is built.
 */
package io.pelvilin.clientdata;

import io.pelvilin.clientdata.channel.ChannelData;
import io.pelvilin.clientdata.group.GroupData;
import io.pelvilin.clientdata.keyvalue.AccountStorage;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.quote.QuoteData;
import io.pelvilin.clientdata.reaction.ReactionData;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.user.UserData;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;

/**
 * Every table class on one DatabaseLayer over a temporary SQLite file, joined as a caller joins them.
 */
public abstract class TablesTest {

    /**
     * JUnit injects a new temporary directory per test, so client.db starts empty each time and is
     * removed afterwards.
     */
    @TempDir
    Path directory;

    protected Connection connection;
    protected DatabaseLayer databaseLayer;
    protected RecipientData recipientData;
    protected UserData userData;
    protected MessageData messageData;
    protected AccountStorage accountStorage;
    protected GroupData groupData;
    protected QuoteData quoteData;
    protected ReactionData reactionData;
    /**
     * JUnit makes one instance per test method by default, so each test sees its own random
     * account ACI.
     */
    protected final ServiceId.Aci accountAci = new ServiceId.Aci(UUID.randomUUID());

    @BeforeEach
    void createTables() throws SQLException {
        connection = DriverManager.getConnection("jdbc:sqlite:" + directory.resolve("client.db"));
        databaseLayer = new DatabaseLayer(connection);
        recipientData = new RecipientData(databaseLayer);
        userData = new UserData(databaseLayer);
        messageData = new MessageData(databaseLayer);
        ChannelData channelData = new ChannelData(databaseLayer, recipientData);
        accountStorage = new AccountStorage();
        accountStorage.setAci(accountAci);
        groupData = new GroupData(databaseLayer, channelData, recipientData, userData, accountStorage);
        quoteData = new QuoteData(databaseLayer, messageData);
        reactionData = new ReactionData(databaseLayer, messageData, recipientData);
        // The tables are created in the same order as the application uses, so recipient, users
        // and message exist before the tables that reference them.
        for (BaseData<?> table : List.of(recipientData, userData, messageData, channelData, groupData, quoteData, reactionData)) {
            table.createTable();
        }
    }

    @AfterEach
    void close() throws SQLException {
        // Closing here releases the database file before JUnit cleans up the directory.
        connection.close();
    }

    /**
     * Fills the given number of bytes from SecureRandom; 32 of them form a group master key or a
     * profile key.
     */
    protected static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    protected static GroupMasterKey newMasterKey() throws Exception {
        return new GroupMasterKey(randomBytes(32));
    }

    /**
     * Inserts a message row holding only its entity key, giving quotes and reactions a row id to
     * reference.
     */
    protected MessageKey newMessage() throws SQLException {
        MessageKey key = new MessageKey();
        databaseLayer.insert(MessageData.TABLE_NAME).values(Map.of(MessageData.Fields.ENTITY_KEY, key.getKey())).execute();
        return key;
    }

    /**
     * sql is appended after FROM, so a caller may pass a bare table name or one followed by a
     * condition, as in "quote WHERE message_id = 1".
     */
    protected int count(String sql) throws SQLException {
        try (ResultSet result = connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + sql)) {
            return result.getInt(1);
        }
    }
}
