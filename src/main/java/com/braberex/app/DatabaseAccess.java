/*
 * Wraps one SQLite database, opened through DatabaseOpenHelper, for reading and writing the user
 * profile, an app version row, chat contacts and chat messages. Nearly every method calls open()
 * first and close() before returning, so the connection lives only for one call. The exceptions
 * are getQuotes, which needs a connection the caller has already opened, and isTableExist, which
 * stays open when it finds the table. AppVersion, ChatContact and ChatMessage are created lazily
 * by createUser, getAllChattors and storeChattor, and each adds its starting rows.
 */
package com.braberex.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.braberex.model.AppInfo;
import com.braberex.model.AppVersion;
import com.braberex.model.ChatContact;
import com.braberex.model.ChatMessage;
import com.braberex.model.User;

import java.util.ArrayList;
import java.util.List;

public class DatabaseAccess {
    /**
     * Built once in the constructor and shared by every connection that open() requests.
     */
    private SQLiteOpenHelper openHelper;
    /**
     * The current connection; it is null until the first open() and is replaced whenever open()
     * finds it closed.
     */
    private SQLiteDatabase database;
    /**
     * Holds the single shared instance; only getInstance assigns it.
     */
    private static DatabaseAccess instance;

    /**
     * Private constructor to avoid object creation from outside classes.
     * @param context
     */
    private DatabaseAccess(Context context) {
        // The helper is created here, but the database is not opened until open() first runs.
        this.openHelper = new DatabaseOpenHelper(context);
    }

    /**
     * Return a singleton instance of DatabaseAccess.
     * @param context
     * @return the single instance
     */
    public static DatabaseAccess getInstance(Context context) {
        // Only the context of the first call is used; later calls return the same object and
        // ignore their context.
        if (instance == null) {
            instance = new DatabaseAccess(context);
        }
        return instance;
    }

    /**
     * Open the database connection
     */
    public void open() {
        // Reuses a connection that is still open, so nested calls such as isTableExist inside
        // storeChattor share it instead of stacking new ones.
        if(database==null || !database.isOpen()) {
            this.database = openHelper.getWritableDatabase();
        }
    }

    /**
     * Check table is exist of not.
     * @param tableName
     */
    public boolean isTableExist(String tableName) {
        open();
        // Queries sqlite_master, which lists every table, by name; any row returned means the
        // table exists.
        Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});
        if(cursor!=null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        close();
        return false;
    }

    /**
     * Close the database connection.
     */
    public void close() {
        // Closes whatever connection is held without clearing the field; the next open() sees it
        // is closed and asks the helper for a writable one.
        if (database != null) {
            this.database.close();
        }
    }

    
    /**
     * Read all quotes from the database.
     * @return a List of quotes
     */
    public List<String> getQuotes() {
        List<String> list = new ArrayList<>();
        // Returns only the first column of every row of quotes.
        Cursor cursor = database.rawQuery("SELECT * FROM quotes", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Create a new user in the User table.
     * @param uuid user device unique id
     * @param appId appId (default value)
     * @return user object
     */
    public User createUser(String uuid, String appId) {
        try {
            open();
            // The returned object is filled in memory to match the defaults written by the insert;
            // it is not read back, so its userId is left unset.
            User user = new User();
            user.setUuid(uuid);
            user.setAppId(appId);
            user.setFirstName("");
            user.setLastName("");
            user.setRegistered(false);
            user.setVisible(false);
            user.setCoronaed(false);
            user.setImage("");
            user.setLogin(false);
            user.setInterTime(25);
            user.setBlockGroupChat(false);
            // Only uuid and appId are bound; every other column gets the literal values in the
            // SQL, for example interTime 25.
            String query = "INSERT INTO User (uuid, appId, firstName, lastName, registered, visible, coronaed, image, login, interTime, blockGroupChat) VALUES ( ?, ?, '', '',0, 1, 0, '', 0, 25,0) ";
            // String.valueOf turns a null uuid or appId into the text "null" rather than a SQL
            // NULL.
            database.execSQL(query, new Object[]{String.valueOf(uuid), String.valueOf(appId)});
            close();
            // Runs only after the insert has succeeded, and only while AppVersion is missing: its
            // plain CREATE TABLE would throw into the catch below, made for the insert.
            if(!isTableExist("AppVersion")){
                createAppVersionTable();
            }
            return user;
        }catch (SQLiteException e){
            // Older databases lack the blockGroupChat column; add it and retry.
            open();
            String query = "ALTER TABLE User ADD COLUMN blockGroupChat INTEGER DEFAULT 0";
            database.execSQL(query);
            close();
            // Retries once the column has been added; the retry runs the insert and the AppVersion
            // check again.
            return createUser(uuid, appId);
        }catch (Exception e){
            System.out.println("Internal error: 103");
            return null;
        }finally {
            close();
        }
    }

    /**
     * Query user record from the User table.
     * @return user object
     */
    public User getUser() {
        open();
        User user = new User();
        // Reads every row, and each one overwrites the same User, so the last row wins; an empty
        // table returns a User with only its field defaults.
        Cursor cursor = database.rawQuery("SELECT * FROM User", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Columns are read by position (0, 1, 2, 4, 5, 6, then 14 to 20), so the table's
            // column order must match these indices; Integer.parseInt throws on a NULL in any
            // numeric column read this way.
            user.setUserId(Integer.parseInt(cursor.getString(0)));
            user.setUuid(cursor.getString(1));
            user.setAppId(cursor.getString(2));
            user.setMobileNumber(cursor.getString(4));
            user.setFirstName(cursor.getString(5));
            user.setLastName(cursor.getString(6));
            user.setRegistered(Integer.parseInt(cursor.getString(14)) == 1);
            user.setVisible(Integer.parseInt(cursor.getString(15)) == 1);
            user.setImage(cursor.getString(16));
            user.setLogin(Integer.parseInt(cursor.getString(17)) == 1);
            user.setInterTime(Integer.parseInt(cursor.getString(18)));
            user.setCoronaed(Integer.parseInt(cursor.getString(19)) == 1);
            user.setBlockGroupChat(Integer.parseInt(cursor.getString(20))==1);
            cursor.moveToNext();
        }
        cursor.close();
        close();
        return user;
    }
    /**
     * Query user record from the User table.
     * @return user object
     */
    public User getUserByUuid(String uuid) {
        open();
        User user = new User();
        // A null uuid is matched as the text "null".
        Cursor cursor = database.rawQuery("SELECT * FROM User WHERE uuid=?", new String[]{String.valueOf(uuid)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            user.setUserId(Integer.parseInt(cursor.getString(0)));
            user.setUuid(cursor.getString(1));
            user.setAppId(cursor.getString(2));
            user.setMobileNumber(cursor.getString(4));
            user.setFirstName(cursor.getString(5));
            user.setLastName(cursor.getString(6));
            // Unlike getUser, flags are compared with "1", so a NULL flag reads as false instead
            // of throwing.
            user.setRegistered("1".equals(cursor.getString(14)));
            user.setVisible("1".equals(cursor.getString(15)));
            user.setImage(cursor.getString(16));
            user.setLogin("1".equals(cursor.getString(17)));
            // interTime is still parsed with Integer.parseInt, so it must not be NULL.
            user.setInterTime(Integer.parseInt(cursor.getString(18)));
            user.setCoronaed("1".equals(cursor.getString(19)));
            user.setBlockGroupChat("1".equals(cursor.getString(20)));
            cursor.moveToNext();
        }
        cursor.close();
        close();
        return user;
    }

    /**
     * Update user object to database
     * @param updatedUser user object
     * @return boolean
     */
    public boolean updateUser(User updatedUser) {
        try {
            open();
            ContentValues contentValue = new ContentValues();
            contentValue.put("userId", updatedUser.getUserId());
            contentValue.put("firstName", updatedUser.getFirstName());
            contentValue.put("lastName",updatedUser.getLastName());
            contentValue.put("mobileNumber", updatedUser.getMobileNumber());
            contentValue.put("visible", updatedUser.isVisible()? 1:0);
            contentValue.put("coronaed", updatedUser.isCoronaed()? 1:0);
            contentValue.put("image", updatedUser.getImage());
            contentValue.put("verified", updatedUser.isVerified()? 1:0);
            contentValue.put("registered", updatedUser.isRegistered()? 1:0);
            contentValue.put("login", updatedUser.isLogin()? 1:0);
            contentValue.put("uuid", updatedUser.getUuid());
            contentValue.put("interTime", updatedUser.getInterTime());
            contentValue.put("blockGroupChat", updatedUser.isBlockGroupChat() ? 1:0);
            // With no where clause this rewrites every row of User, including userId and uuid,
            // with the given object's values.
            database.update("User", contentValue, null, null);
            close();
            return true;
        }catch (Exception e) {
            e.printStackTrace();
            close();
        }
        return false;
    }

    public AppVersion getAppVersion(int verCode){
        AppVersion appVersion;
        open();
        // verCode is an int joined into the SQL; if no row matches, an AppVersion with default
        // field values is returned.
        Cursor cursor = database.rawQuery("SELECT * FROM AppVersion WHERE versionCode =" + verCode, null);
        if (cursor != null) {
            appVersion = new AppVersion();
            cursor.moveToFirst();
            // If several rows share the version code, the last one read wins.
            while (!cursor.isAfterLast()) {
                appVersion.setVersionCode(Integer.parseInt(cursor.getString(0)));
                appVersion.setUpdatedDate(cursor.getString(1));
                cursor.moveToNext();
            }
            cursor.close();
            close();
            return appVersion;
        }else{
            cursor.close();
            close();
            return null;
        }
    }

    public void createAppVersionTable(){
        open();
        // A plain CREATE TABLE, so calling this when AppVersion exists throws; callers check
        // isTableExist first.
        String createAppVersion = "CREATE TABLE AppVersion (versionCode int, updatedDate String)";
        database.execSQL(createAppVersion);
        AppInfo obj = new AppInfo();
        ContentValues contentValue = new ContentValues();
        AppInfo app = new AppInfo();
        // Seeds the table with one row so that updateAppVersion has a row to update.
        contentValue.put("versionCode", 101);
        contentValue.put("updatedDate", "null");
        long id = database.insert("AppVersion", null, contentValue);
        close();
    }

    public void updateAppVersion(AppVersion app){
        try {
            open();
            ContentValues contentValue = new ContentValues();
            contentValue.put("versionCode", app.getVersionCode());
            contentValue.put("updatedDate", app.getUpdatedDate());
            // Matches on the new versionCode, so only the updatedDate of a row with that code
            // changes; with no match nothing is changed and nothing is inserted.
            long id = database.update("AppVersion", contentValue, "versionCode=" + app.getVersionCode(), null);
            close();
        }catch (Exception e) {
            e.printStackTrace();
            close();
        }
    }

    public void createChatContactTable(String ownerId){
        open();
        try {
            // The primary key (identifier, ownerId) allows each default contact at most once per
            // owner.
            String table = "CREATE TABLE IF NOT EXISTS ChatContact (identifier VARCHAR(45) NOT NULL, ownerId VARCHAR(55) NOT NULL,name VARCHAR(45),imageId VARCHAR(45),type INT DEFAULT 0, PRIMARY KEY (identifier,ownerId))";
            database.execSQL(table);

            // When a default row for this owner already exists, this insert throws and the catch
            // skips every later statement, including the ChatMessage table creation.
            String query = "INSERT INTO ChatContact (identifier, ownerId, name, imageId, type) VALUES ( 'VAN7RUTH_G3NER4L_9R0UP_0311_2021', ?, 'null', 'group_chat_icon.png',5) ";
            database.execSQL(query, new Object[]{String.valueOf(ownerId)});

            String query1 = "INSERT INTO ChatContact (identifier, ownerId, name, imageId, type) VALUES ( 'VAN7RUTH_4NN0UNCEMENT_0511_2021', ?, 'null', 'announcement_icon.png',3) ";
            database.execSQL(query1, new Object[]{String.valueOf(ownerId)});

            // ChatMessage is created only here, so message storage needs this method to have run
            // once.
            String table2 = "CREATE TABLE IF NOT EXISTS ChatMessage (messageId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ownerId VARCHAR(55) NOT NULL, senderID VARCHAR(55) NOT NULL,text BLOB, messageDate DATE, senderType INT, groupSenderId VARCHAR(55),groupSenderName VARCHAR(25))";
            database.execSQL(table2);
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            close();
        }
    }

    public List<ChatContact> getAllChattors(String ownerId){
        List<ChatContact> chattors = new ArrayList<ChatContact>();
        // A missing table is created along with the two default contacts, and the recursive call
        // then reads them.
        if(!isTableExist("ChatContact")){
            createChatContactTable(ownerId);
            return getAllChattors(ownerId);
        }else{
            try {
                open();
                Cursor cursor = database.rawQuery("SELECT * FROM ChatContact WHERE ownerId =?", new String[]{String.valueOf(ownerId)});
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ChatContact chat = new ChatContact();
                    chat.setIdentifier(cursor.getString(0));
                    chat.setOwnerId(cursor.getString(1));
                    chat.setName(cursor.getString(2));
                    chat.setImageId(cursor.getString(3));
                    chat.setType(Integer.parseInt(cursor.getString(4)));
                    chattors.add(chat);
                    cursor.moveToNext();
                }
                cursor.close();
                close();
                // An owner with no contacts gets the two defaults, and the list is read again; if
                // the insert throws, the catch below ends this call and returns the list as it
                // stands.
                if(chattors.isEmpty()){
                    insertDefaultChattor(ownerId);
                    return getAllChattors(ownerId);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return chattors;
    }

    public void insertDefaultChattor(String ownerId){
        open();
        // The same two default rows as in createChatContactTable, but with no catch, so a
        // duplicate key throws to the caller.
        String query = "INSERT INTO ChatContact (identifier, ownerId, name, imageId, type) VALUES ( 'VAN7RUTH_G3NER4L_9R0UP_0311_2021', ?, 'null', 'group_chat_icon.png',5) ";
        database.execSQL(query, new Object[]{String.valueOf(ownerId)});
        String query1 = "INSERT INTO ChatContact (identifier, ownerId, name, imageId, type) VALUES ( 'VAN7RUTH_4NN0UNCEMENT_0511_2021', ?, 'null', 'announcement_icon.png',3) ";
        database.execSQL(query1, new Object[]{String.valueOf(ownerId)});
        close();
    }

    public void storeChatMessage(ChatMessage info,String ownerId,boolean isChattorExist){
        try {
            ContentValues contentValue;
            // The second test reduces to senderType != 5, since any type equal to 3 also differs
            // from 5. For example, an unknown sender of type 3 with no group sender ID gets a
            // contact row, but type 5 never does.
            if(!isChattorExist && info.getGroupSenderID()==null && (info.getSenderType()!=5 || info.getSenderType()==3)){
                ChatContact chat = new ChatContact();
                chat.setIdentifier(info.getSenderID());
                chat.setOwnerId(ownerId);
                chat.setType(info.getSenderType());
                chat.setName(info.getGroupSenderName());
                storeChattor(chat, ownerId);
            }
            // storeChattor closes the connection in its finally block, so it is reopened here
            // before the message insert.
            open();
            contentValue = new ContentValues();
            contentValue.put("ownerId", info.getOwnerID());
            contentValue.put("senderId", info.getSenderID());
            contentValue.put("text", info.getText());
            contentValue.put("messageDate", info.getSendDate());
            contentValue.put("senderType", info.getSenderType());
            contentValue.put("groupSenderId",info.getGroupSenderID());
            contentValue.put("groupSenderName",info.getGroupSenderName());
            database.insert("ChatMessage", null, contentValue);
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            close();
        }
    }

    public ChatMessage getLastMessage(String senderID,String ownerId){
        ChatMessage info = new ChatMessage();
        try {
            open();
            // Ordering by the autoincrement messageId in descending order with LIMIT 1 gives the
            // newest message; if there is none, an empty ChatMessage is returned.
            Cursor cursor = database.rawQuery("SELECT * FROM ChatMessage WHERE ownerId =? AND senderID=? ORDER BY messageId DESC LIMIT 1", new String[]{String.valueOf(ownerId), String.valueOf(senderID)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                info.setOwnerID(cursor.getString(1));
                info.setSenderID(cursor.getString(2));
                info.setText(cursor.getString(3));
                info.setSendDate(cursor.getString(4));
                info.setSenderType(cursor.getInt(5));
                info.setGroupSenderID(cursor.getString(6));
                info.setGroupSenderName(cursor.getString(7));
                cursor.moveToNext();
            }
            cursor.close();
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            close();
        }
        return info;
    }

    public List<ChatMessage> getAllMessage(String senderID,String ownerId,int chattorType){
        List<ChatMessage> infoList = new ArrayList<ChatMessage>();
        try {
            open();
            // Ascending messageId gives the messages in the order they were inserted; column 0
            // (messageId) is not copied into the result.
            String query = "SELECT * FROM ChatMessage WHERE ownerId =? AND senderID=? ORDER BY messageId ASC";
            Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(ownerId), String.valueOf(senderID)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ChatMessage info = new ChatMessage();
                info.setOwnerID(cursor.getString(1));
                info.setSenderID(cursor.getString(2));
                info.setText(cursor.getString(3));
                info.setSendDate(cursor.getString(4));
                info.setSenderType(cursor.getInt(5));
                info.setGroupSenderID(cursor.getString(6));
                info.setGroupSenderName(cursor.getString(7));
                infoList.add(info);
                cursor.moveToNext();
            }
            cursor.close();
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            close();
        }
        return infoList;
    }

    public void storeChattor(ChatContact chattor,String ownerId){
        open();
        // The row is keyed by the ownerId argument, not by the ownerId inside chattor.
        ContentValues contentValue = new ContentValues();
        contentValue.put("identifier", chattor.getIdentifier());
        contentValue.put("ownerId", ownerId);
        contentValue.put("name", chattor.getName());
        contentValue.put("imageId", chattor.getImageId());
        contentValue.put("type", chattor.getType());

        try {
            // When the table exists, isTableExist leaves the connection open for the insert below.
            // Otherwise isTableExist and createChatContactTable close it, so it is reopened.
            if(!isTableExist("ChatContact")){
                createChatContactTable(ownerId);
                open();
            }
            // SQLiteDatabase.insert returns -1 instead of throwing when a row for the same
            // identifier and owner exists, so a duplicate is skipped without reaching the catch.
            database.insert("ChatContact",null, contentValue);
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            close();
        }
    }

    public void handleBlockGroupChat(boolean blockGroupChat){
        try {
            open();
            // With no where clause the flag is set on every User row; the boolean becomes 1 or 0.
            String query = "UPDATE User SET blockGroupChat =" + (blockGroupChat ? 1 : 0);
            database.execSQL(query);
        }catch (Exception e) {
            // The first argument is the log tag, and the exception message is logged at info
            // level.
            Log.i("handleBlockGroupChat: %s %@", e.getMessage());
        }finally {
            close();
        }
    }


}
