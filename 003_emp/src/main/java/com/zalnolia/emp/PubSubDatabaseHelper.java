/*
 * Keeps a local SQLite store for publish/subscribe data: nodes, items, per-user subscriptions and
 * per-user read markers. onCreate builds the four tables, each in its own try block, so a failure
 * in one is logged and the rest are still attempted. It also seeds the nodes table with a root
 * collection node. After that, callers pass raw SQL strings to execSql for writes, or to
 * queryToJson and queryFirstValue for reads. All three are synchronized on the helper, open the
 * database for that one call and close it in finally. They report failure through a message or an
 * empty result instead of throwing.
 */
package com.zalnolia.emp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalnolia.emp.tool.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PubSubDatabaseHelper extends SQLiteOpenHelper {
    public static PubSubDatabaseHelper instance;

    /**
     * node_id of the row seeded in onCreate with type collection; it is static and not final, so a
     * value set before the database is first created changes the id that gets seeded.
     */
    public static String rootNodeId = "ebank_root";
    /**
     * Spare varchar(20) columns appended to every table; nothing in this class reads or writes
     * them.
     */
    private final String reserve1Column ="reserve1";
    private final String reserve2Column = "reserve2";

    public PubSubDatabaseHelper(Context context, String name) {
        // No cursor factory and schema version 1; since onUpgrade is empty, raising the version
        // would leave existing tables untouched.
        super(context, name, null, 1);
    }

    public void onCreate(SQLiteDatabase db) {
        String sql = "";

        try {
            // node_id is the primary key, so inserting a second node with an existing id fails.
            sql = "create table ".concat("pubsub_nodes").concat("(")
                .concat("node_id").concat(" varchar(20) primary key, ")
                .concat("node_name").concat(" varchar(20), ")
                .concat("type").concat(" varchar(20), ")
                .concat("parent_id").concat(" varchar(20), ")
                .concat(reserve1Column).concat(" varchar(20), ")
                .concat(reserve2Column).concat(" varchar(20))");
            Utils.printLog("XMPP", "create table pubsub_nodes SQL:" + sql);
            
            db.execSQL(sql);
            
            // 插入根节点
            sql = "INSERT INTO ".concat("pubsub_nodes").concat(" (").concat("node_id")
                    .concat(" ,").concat("node_name").concat(" ,").concat("type")
                    .concat(" , ").concat("parent_id").concat(") ")
                    .concat(" VALUES (").concat("'").concat(rootNodeId)
                    .concat("' ,'' ,'").concat("collection").concat("' , '')");
            
            // Runs in the same try as the create statement, so if table creation throws, the root
            // row is never inserted; node_name and parent_id are stored as empty strings, not
            // NULL.
            db.execSQL(sql);
        } catch (Exception e) {
            Utils.printLog("XMPP", "create table pubsub_nodes failed");
            Utils.printException(e);
        }
        
        try{
            // Composite key (item_id, node_id): the same item id may appear under different nodes,
            // but only once per node; time is kept as text.
            sql = "create table ".concat("pubsub_items").concat("(")
                    .concat("item_id").concat(" varchar(20), ")
                    .concat("node_id").concat(" varchar(20), ")
                    .concat("title").concat(" varchar(50), ")
                    .concat("summary").concat(" varchar(100), ")
                    .concat("content").concat(" varchar(100), ")
                    .concat("type").concat(" varchar(20), ")
                    .concat("time").concat(" varchar(20), ")
                    .concat(reserve1Column).concat(" varchar(20), ")
                    .concat(reserve2Column).concat(" varchar(20), ")
                    
                    .concat(" primary key(").concat("item_id").concat(", ")
                    .concat("node_id").concat("))");
            Utils.printLog("XMPP", "create table pubsub_items SQL:" + sql);
            
            db.execSQL(sql);
            
        } catch (Exception e) {
            Utils.printLog("XMPP", "create table pubsub_items failed");
            Utils.printException(e);
        }
        
        try{
            // One row per user and node; subscribing the same user to the same node twice violates
            // the key.
            sql = "create table ".concat("pubsub_subscriptions").concat("(")
                    .concat("uid").concat(" varchar(20), ")
                    .concat("node_id").concat(" varchar(20), ")
                    .concat(reserve1Column).concat(" varchar(20), ")
                    .concat(reserve2Column).concat(" varchar(20), ")
                    .concat(" primary key(").concat("uid").concat(", ")
                    .concat("node_id").concat("))");
            Utils.printLog("XMPP", "create table subscription SQL:" + sql);
            
            db.execSQL(sql);
            
        } catch (Exception e) {
            Utils.printLog("XMPP", "create table subscription failed");
            Utils.printException(e);
        }
        
        try{
            // One row per user, node and item; the key makes each item markable as read once per
            // user.
            sql = "create table ".concat("pubsub_read").concat("(")
                    .concat("uid").concat(" varchar(20), ")
                    .concat("node_id").concat(" varchar(20), ")
                    .concat("item_id").concat(" varchar(20), ")
                    .concat(reserve1Column).concat(" varchar(20), ")
                    .concat(reserve2Column).concat(" varchar(20), ")
                    .concat(" primary key(").concat("uid").concat(", ")
                    .concat("node_id").concat(", ")
                    .concat("item_id").concat("))");
            Utils.printLog("XMPP", "create table pubsub_read SQL:" + sql);
            
            db.execSQL(sql);
            
        } catch (Exception e) {
            Utils.printLog("XMPP", "create table pubsub_read failed");
            Utils.printException(e);
        }
    }

    /**
     * Left empty, so the database stays at its version 1 layout.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    /**
     * execute a sql statement, returns the error message or null
     */
    public synchronized Object execSql(String sql){
        // Stays null on success; it becomes the exception message on failure, and that message can
        // itself be null, so a null return does not strictly prove success.
        String errMsg = null;
        SQLiteDatabase db = null;
        
        // Null or empty input (as judged by Utils.isEmpty) is rejected with a fixed message before
        // the database is opened.
        if (Utils.isEmpty(sql)) {
            return "sql is null";
        }
        Utils.printLog("XMPP", "exec sql:" + sql);
        
        try{
            db = getWritableDatabase();
            db.execSQL(sql);
        }catch(Exception e){
            errMsg = e.getMessage();
            Utils.printException(e);
        }finally{
            // The database is closed after every statement; the next call reopens it through
            // getWritableDatabase.
            if(db != null && db.isOpen()){
                db.close();
            }
        }
        
        return errMsg;
    }

    /**
     * get a table json
     */
    public synchronized JSONArray queryToJson(String sql) {
        // Each row becomes one JSONObject of column name to string; an empty sql, no rows or an
        // early error give an empty array, and an error mid-read keeps the rows already added.
        JSONArray jsonArray = new JSONArray();
        
        if (Utils.isEmpty(sql)) {
            return jsonArray;
        }
        Utils.printLog("XMPP", "execQuery sql:" + sql);
        
        JSONObject obj = null;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        String columnName = "";
        String columnValue = "";
        try{
            db = getReadableDatabase();
            cursor = db.rawQuery(sql, null);
            while(cursor.moveToNext()){
                int cols = cursor.getColumnCount();
                
                obj = new JSONObject();
                for(int i =0; i < cols; i++){
                    // If a query returns two columns with the same name, the later put overwrites
                    // the earlier value in that row's object.
                    columnName = cursor.getColumnName(i);
                    // getString returns numbers as text, so every value in the JSON is a string.
                    columnValue = cursor.getString(i);
                    
                    // SQL NULL and empty values both become "", so a caller cannot tell them
                    // apart.
                    if(Utils.isEmpty(columnValue)){
                        columnValue = "";
                    }
                    // Collapses doubled single quotes, e.g. a stored it''s is returned as it's.
                    obj.put(columnName, columnValue.replace("''", "'"));
                }
                jsonArray.put(obj);
            }
        }catch(Exception e){
            Utils.printException(e);
        }finally{
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if(db != null && db.isOpen()){
                db.close();
            }
        }
        return jsonArray;
    }
    
    /**
     * get the first column of the first row
     */
    public synchronized String queryFirstValue(String sql){
        // Returned unchanged as "" when sql is empty, the query yields no rows or an exception
        // occurs.
        String value = "";
        
        if (Utils.isEmpty(sql)) {
            return value;
        }
        Utils.printLog("XMPP", "getData sql:" + sql);
        
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try{
            db = getReadableDatabase();
            cursor = db.rawQuery(sql, null);
            while(cursor.moveToNext()){
                // Only the first column of the first row is read, because of the break; a NULL
                // there makes the method return null rather than "".
                value = cursor.getString(0);
                break;
            }
        }catch(Exception e){
            Utils.printException(e);
        }finally{
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if(db != null && db.isOpen()){
                db.close();
            }
        }
        return value;
    }
    
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
        }
    }

}
