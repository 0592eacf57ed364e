/*
 * Runs an end-to-end demonstration against a SQLite file. It builds every table class on one
 * DatabaseLayer, creates their tables, imports a group from a backup record, and then applies a
 * decrypted state with two members. It also links a quote and a reaction to two message rows.
 * Finally it reads the group back by its identifier and prints the title, members, invite link,
 * the quote with its mentions and the reaction timestamps. The account ACI is placed in
 * AccountStorage before the group state is applied, because GroupData was given that storage.
 */
package io.pelvilin.clientdata;

import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.channel.ChannelData;
import io.pelvilin.clientdata.group.GroupData;
import io.pelvilin.clientdata.keyvalue.AccountStorage;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.quote.QuoteData;
import io.pelvilin.clientdata.quote.QuoteRecord;
import io.pelvilin.clientdata.quote.QuoteKey;
import io.pelvilin.clientdata.reaction.CreateReactionRequest;
import io.pelvilin.clientdata.reaction.ReactionData;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.user.UserData;
import io.pelvilin.clientdata.util.BodyRange;

import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.storageservice.protos.groups.Member;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.signal.storageservice.protos.groups.local.DecryptedMember;
import org.thoughtcrime.securesms.backup.v2.proto.Backup;

/**
 * Uses the tables as a client does: imports a group, applies its state, quotes and reacts, and
 * prints what it reads back. Takes the database file as its argument, else a new temporary file.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // With no argument a fresh temporary file is used, so each run starts from an empty
        // database; the path is printed at the end.
        String path = args.length > 0 ? args[0] : File.createTempFile("clientdata", ".db").getPath();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + path)) {
            DatabaseLayer databaseLayer = new DatabaseLayer(connection);
            RecipientData recipientData = new RecipientData(databaseLayer);
            UserData userData = new UserData(databaseLayer);
            MessageData messageData = new MessageData(databaseLayer);
            // ChannelData, GroupData, QuoteData and ReactionData take the table objects they
            // depend on, so those are built first.
            ChannelData channelData = new ChannelData(databaseLayer, recipientData);
            AccountStorage accountStorage = new AccountStorage();
            GroupData groupData = new GroupData(databaseLayer, channelData, recipientData, userData, accountStorage);
            QuoteData quoteData = new QuoteData(databaseLayer, messageData);
            ReactionData reactionData = new ReactionData(databaseLayer, messageData, recipientData);
            // Creation order puts referenced tables such as recipient, users and message before
            // the tables whose columns reference them.
            for (BaseData<?> table : List.of(recipientData, userData, messageData, channelData, groupData, quoteData, reactionData)) {
                table.createTable();
            }
            ServiceId.Aci aci = new ServiceId.Aci(UUID.randomUUID());
            accountStorage.setAci(aci);

            SecureRandom random = new SecureRandom();
            // A master key is 32 bytes; the same bytes go into the backup record and into
            // masterKey, so create and update address the same group.
            byte[] masterKeyBytes = new byte[32];
            random.nextBytes(masterKeyBytes);
            GroupMasterKey masterKey = new GroupMasterKey(masterKeyBytes);
            // The import sets only the master key, whitelisted flag and title; members arrive with
            // the later update.
            groupData.create(Backup.Group.newBuilder().setMasterKey(ByteString.copyFrom(masterKeyBytes)).setWhitelisted(true)
                    .setSnapshot(Backup.GroupSnapshot.newBuilder().setTitle(Backup.GroupAttributeBlob.newBuilder().setTitle("Climbers")))
                    .build());
            DecryptedGroup.Builder state = DecryptedGroup.newBuilder().setTitle("Climbers").setRevision(1)
                    .setInviteLinkPassword(ByteString.copyFrom(new byte[]{1, 2, 3, 4}));
            // The account joins as administrator and a random ACI as default member, each with a
            // random 32-byte profile key; member == aci compares references, which holds because
            // the list contains the aci object itself.
            for (ServiceId.Aci member : List.of(aci, new ServiceId.Aci(UUID.randomUUID()))) {
                byte[] profileKey = new byte[32];
                random.nextBytes(profileKey);
                state.addMembers(DecryptedMember.newBuilder().setAciBytes(ByteString.copyFrom(member.toServiceIdBinary()))
                        .setRole(member == aci ? Member.Role.ADMINISTRATOR : Member.Role.DEFAULT).setProfileKey(ByteString.copyFrom(profileKey)));
            }
            // update finds the group by master key and writes its title, revision, invite link and
            // memberships.
            groupData.update(masterKey, state.build());

            MessageKey message = new MessageKey();
            MessageKey reply = new MessageKey();
            // Bare message rows holding only an entity key are enough for the quote and reaction
            // to reference.
            for (MessageKey key : List.of(message, reply)) {
                databaseLayer.insert(MessageData.TABLE_NAME).values(Map.of(MessageData.Fields.ENTITY_KEY, key.getKey())).execute();
            }
            // reply quotes message; the mention covers the first 3 characters, "@me", and names
            // the account ACI.
            quoteData.addQuote(new QuoteRecord(new QuoteKey(), reply, message, "@me see you there",
                    List.of(new BodyRange(0, 3, aci)), QuoteRecord.Type.NORMAL));
            // The identifier is derived from the master key, so the lookup needs no stored id.
            var group = groupData.getGroupByGroupIdentifier(GroupSecretParams.deriveFromMasterKey(masterKey).getPublicParams().getGroupIdentifier()).orElseThrow();
            // The group's own recipient serves as reaction author; 1000 and 2000 are the
            // timestamps printed below.
            reactionData.addReaction(new CreateReactionRequest(message, group.recipient().key(), "+1", 1000, 2000));

            System.out.println("Group: " + group.title());
            // A membership holds only a user key, so findByKey on the users table resolves it to
            // an ACI.
            group.members().forEach(member -> System.out.println("  member " + userData.findByKey(member.userKey()).aci() + " as " + member.role()));
            System.out.println("Invite link: " + group.inviteLinkUrl());
            QuoteRecord quote = quoteData.findQuoteByMessageKey(reply);
            System.out.println("Quote: \"" + quote.body() + "\" mentioning " + quote.mentions());
            reactionData.findByMessageKey(message).forEach(reaction -> System.out.println("Reaction: " + reaction.emoji()
                    + " sent " + reaction.dateSent() + ", received " + reaction.dateReceived()));
            System.out.println("Stored in " + path);
        }
    }
}
