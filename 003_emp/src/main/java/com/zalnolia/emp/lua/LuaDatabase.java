/*
 * Lets Lua scripts run SQL on a named database, and store key/value strings in a fixed app
 * database. open picks the helper: the name "xmpppubsub", compared without case, gets the pubsub
 * helper, and any other name gets an SqlDB. exec runs SQL on whichever helper open chose and turns
 * query rows into Lua tables. The static key/value methods always use a separate SqlDB on
 * "database.sql", created when the class loads. Values are encrypted before storing and decrypted
 * on read whenever a customer key and IV are set.
 */
package com.zalnolia.emp.lua;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalnolia.emp.PubSubDatabaseHelper;
import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.data.SqlDB;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.security.AESCipher;
import com.zalnolia.emp.security.adapter.AESAdapter;
import com.zalnolia.emp.tool.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DataBase
 *
 * 
 */
public class LuaDatabase {

    private static SqlDB sqlDb = null;
    static {
        Context mContext = AndroidEMPBuilder.mContext;
        // Runs on first use of the class, so AndroidEMPBuilder.mContext must already be set by
        // then.
        sqlDb = new SqlDB(mContext, "database.sql");
    }

    /**
     * Set by open and used by exec. Before open, or after open with an empty name, it is null, and
     * exec returns null.
     */
    private SQLiteOpenHelper helper = null;

    private final String tag = "LuaDatabase";

    public void open(String name) {
        Utils.printLog(tag, "luaDatabase-open ------------database name:" + name);
        Context mContext = AndroidEMPBuilder.mContext;
        if (!Utils.isEmpty(name)) {
            // Strips the extension, so the name compared below is "xmpppubsub".
            String pubsub = "xmpppubsub.db".substring(0, "xmpppubsub.db".indexOf("."));
            if (name.equalsIgnoreCase(pubsub)) {  /* pubsub 数据库 */
                helper = new PubSubDatabaseHelper(mContext, "xmpppubsub.db");
            } else { /* emp 数据库 */
                helper = new SqlDB(mContext, name);
            }
        }
    }

    public void close() {
        try {
            if (helper != null) {
                helper.close();
            }
        } catch (Exception e) {
            Utils.printLog(null, e);
        }
    }

    public CLEntity exec(String sql) {
        Utils.printLog(tag, "luaDatabase-exec--------------sql :" + sql);
        CLEntity finalResult = null;
        if (!Utils.isEmpty(sql)) {
            if (helper instanceof SqlDB) {
                SqlDB sqlDB = (SqlDB) helper;

                // A statement counts as a query only if it begins with "select", with no leading
                // whitespace. Anything else is run as a write, and its error text is only logged.
                if (sql.toLowerCase().startsWith("select")) { // 查询
                    try {
                        List<Map<String, String>> rs = sqlDB.execQuery(sql);
                        CLEntity _finalResult = new CLEntity();
                        for (int i = 0, s = rs.size(); i < s; i++) {
                            Iterator itor = rs.get(i).keySet().iterator();
                            CLEntity sub = new CLEntity();
                            while (itor.hasNext()) {
                                String key = (String) itor.next();
                                sub.put(key, (String) (rs.get(i).get(key)));
                            }
                            // Rows are keyed from 1, so the result reads as a Lua array. For
                            // example, two rows come back as entries 1 and 2, each a table of
                            // column name to string value.
                            _finalResult.put(i + 1, sub);
                        }
                        finalResult = _finalResult;
                    } catch (Exception e) {
                        Utils.printException(e);
                    }

                } else { // 非查询
                    String errorCode = sqlDB.exec(sqlDB.getWritableDatabase(), sql);
                    if (errorCode != null && !"".equals(errorCode)) {
                        Utils.printLog(tag, "exec------------errorCode:" + errorCode);
                    }
                }

            } else if (helper instanceof PubSubDatabaseHelper) {
                PubSubDatabaseHelper pubsubDatabaseHelper = (PubSubDatabaseHelper) helper;

                // Compares the first six characters, ignoring case.
                if (sql.substring(0, 6).equalsIgnoreCase("select")) {
                    try {
                        JSONArray rs = pubsubDatabaseHelper.queryToJson(sql);
                        CLEntity _finalResult = new CLEntity();
                        for (int i = 0; i < rs.length(); i++) {
                            JSONObject obj = (JSONObject) rs.get(i);
                            Iterator itor = obj.keys();
                            CLEntity sub = new CLEntity();
                            while (itor.hasNext()) {
                                String key = (String) itor.next();
                                // Pubsub values keep their JSON types instead of being cast to
                                // strings.
                                sub.put(key, obj.get(key));
                            }
                            _finalResult.put(i + 1, sub);
                        }
                        finalResult = _finalResult;
                    } catch (Exception e) {
                        Utils.printException(e);
                    }

                } else {
                    String errorCode = (String) pubsubDatabaseHelper.execSql(sql);
                    if (errorCode != null && !"".equals(errorCode)) {
                        Utils.printLog(tag, "exec--------------errorCode:" + errorCode);
                    }
                }
            }
        }
        Utils.printLog(tag, "exec--------finalResult:" + finalResult);
        // Writes, empty SQL and failed queries all return null. A query with no rows returns an
        // empty table.
        return finalResult;

    }

    public static int addData(String key, String value) {
        boolean isSuccess = false;
        if (sqlDb != null && key != null) {
            // 新增先判断一下数据是否存在
            if (sqlDb.getData(key) == null) {
                // Insert or update is chosen by whether the key already exists, so addData works
                // as an upsert.
                isSuccess = sqlDb.insertData(key, encrypt(value), true);
            } else {
                isSuccess = sqlDb.updateData(key, encrypt(value), true);
            }
        }
        // Returns 0 on success and 1 on failure. A null key also gives 1.
        return isSuccess ? 0 : 1;
    }

    public static String getData(String key) {
        String data = null;
        if (sqlDb != null) {
            // A missing key gives null, since decrypt passes null through.
            data = decrypt(sqlDb.getData(key));
        }
        return data;
    }

    public static int deleteData(String key) {
        boolean isSuccess = false;
        if (sqlDb != null) {
            isSuccess = sqlDb.deleteData(key);
        }
        return isSuccess ? 0 : 1;
    }

    public static int updateData(String key, String value) {
        boolean isSuccess = false;
        if (sqlDb != null) {
            isSuccess = sqlDb.updateData(key, encrypt(value), true);
        }
        return isSuccess ? 0 : 1;
    }

    /**
     * 往数据库里插入数据
     *
     * @param key
     * @param value
     * @return 0：成功
     */
    public static int insertData(String key, String value) {
        // Same upsert as addData, so inserting an existing key overwrites its value.
        return addData(key, value);
    }

    /**
     * 存储数据前使用加密。
     *
     * @param value 加密前的字符串
     * @return 加密后的字符串，如果未配置密钥或异常返回原字符串
     */
    protected final static String encrypt(String value) {
        if (value == null)
            return null;
        // Encryption needs both key and IV. If either is null, the value is stored as plain text.
        if (null != AESCipher.customerKey_ && null != AESCipher.customerIv_) {
            try {
                return AESAdapter.encrypt(value, AESCipher.customerKey_, AESCipher.customerIv_);
            } catch (Exception e) {
                Utils.printException(e);
                return value;
            }
        } else {
            return value;
        }
    }

    /**
     * 使用解密，密钥为加密的密钥。
     *
     * @param value 之前加密的数据
     * @return 解密后的字符串，如果异常返回的仍是未解密的字符串
     */
    protected final static String decrypt(String value) {
        if (value == null)
            return null;
        // decrypt uses the same key and IV as encrypt, so reads only decode values written while
        // those were set.
        if (null != AESCipher.customerKey_ && null != AESCipher.customerIv_) {
            try {
                return AESAdapter.decrypt(value, AESCipher.customerKey_, AESCipher.customerIv_);
            } catch (Exception e) {
                Utils.printException(e);
                return value;
            }
        } else {
            return value;
        }
    }

}
