// Stand-in for the host's user accounts: the local admin, and the users in the "users" collection (_id, username, full_name, permissions).
package org.graylog2.shared.users;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.plugin.database.users.User;
import org.graylog2.users.UserImpl;
import org.zennoren.stubs.host.LocalAdmin;

@Singleton
public class UserService {
    public static final String COLLECTION_NAME = "users";
    public static final String LOCAL_ADMIN_ID = "local:" + LocalAdmin.NAME;

    private final MongoCollection<Document> collection;

    @Inject
    public UserService(MongoConnection mongoConnection) {
        this.collection = mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME);
    }

    public User getLocalAdmin() {
        return new UserImpl(LOCAL_ADMIN_ID, LocalAdmin.NAME, "Administrator", List.of("*"), true);
    }

    /** The user with this id, or null. */
    public User loadById(String id) {
        if (LOCAL_ADMIN_ID.equals(id)) {
            return getLocalAdmin();
        }
        if (id == null || !ObjectId.isValid(id)) {
            return null;
        }
        final Document document = collection.find(Filters.eq("_id", new ObjectId(id))).first();
        return document == null ? null : user(document);
    }

    public List<User> loadAll() {
        final List<User> users = new ArrayList<>();
        users.add(getLocalAdmin());
        collection.find().forEach(document -> users.add(user(document)));
        return users;
    }

    private static User user(Document document) {
        return new UserImpl(document.getObjectId("_id").toHexString(), document.getString("username"),
                document.getString("full_name"), document.getList("permissions", String.class, List.of()), false);
    }
}
