/*
 * Checks AccountCache and MsgDao against their stored data. setUp clears the static instances of
 * AccountCache, MsgDao and DbHelper so each test binds them to its own application. The tests
 * cover account records outliving the cache object, messages kept and deleted per app, and the
 * emptying of a full aoi_msg table before an insert.
 */
package com.cmcc.aoe.storage;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The apps' accounts (J1) and the messages kept for apps that are not bound (J3). */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[] {AccountCache.class, MsgDao.class, DbHelper.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null); // each keeps the first test's context
        }
    }

    @Test
    public void accountsAreKeptPerAppForLaterReaders() {
        AccountCache cache = AccountCache.getInstance(app);
        assertTrue(cache.isUa()); // no account yet: the REG carries the full user agent
        cache.saveRecord(new AppRecord("111", "a.pkg"));
        assertTrue(cache.isUa()); // an app still waits for its token
        cache.saveRecord(new AppRecord("111", "a.pkg", "tokA"));
        cache.saveRecord(new AppRecord("222", "b.pkg", "tokB"));
        // isUa turns false once both saved apps have tokens.
        assertFalse(cache.isUa());

        ReflectionHelpers.setStaticField(AccountCache.class, "instance", null); // a later run
        cache = AccountCache.getInstance(app);
        // A new cache instance still reads both records, so the records are stored beyond the old
        // object.
        assertEquals("tokA", cache.getRecord("111").token);
        assertEquals("222", cache.getByPackage("b.pkg").appId);
        // Removal is by package name; it drops app "111" and leaves "222".
        cache.remove("a.pkg");
        assertNull(cache.getRecord("111"));
        assertEquals("tokB", cache.getRecord("222").token);
    }

    /**
     * The content is the msgId's bytes, so a stored message can be matched by its payload.
     */
    private static AoiMsg msg(String appId, String type, String msgId) {
        AoiMsg msg = new AoiMsg();
        msg.appId = appId;
        msg.type = type;
        msg.msgId = msgId;
        msg.content = msgId.getBytes();
        msg.pushType = "2";
        return msg;
    }

    @Test
    public void messagesAreKeptPerApp() {
        MsgDao dao = MsgDao.getInstance(app);
        dao.insertMsg(msg("111", "notiResp", "m1"));
        dao.insertMsg(msg("111", "reg", "m2"));
        dao.insertMsg(msg("222", "notiResp", "m3"));
        // Only app "111"'s two messages come back, with m1 first as it was inserted first.
        List<AoiMsg> stored = dao.queryByAppId("111");
        assertEquals(2, stored.size());
        assertEquals("111", stored.get(0).appId);
        assertArrayEquals("m1".getBytes(), stored.get(0).content);
        assertEquals("2", stored.get(0).pushType);
        // Each delete returns the number of rows removed, here 1; afterwards "111" keeps only m1
        // and "222" has none.
        assertEquals(1, dao.deleteByAppAndType("111", "reg"));
        assertEquals(1, dao.deleteByMsgId("m3"));
        assertEquals("m1", ((AoiMsg) dao.queryByAppId("111").get(0)).msgId);
        assertTrue(dao.queryByAppId("222").isEmpty());
    }

    @Test
    public void aFullTableIsEmptiedBeforeTheNextMessage() {
        SQLiteDatabase db = DbHelper.getInstance(app).getWritableDatabase();
        ContentValues old = new ContentValues();
        old.put("type", "old");
        db.beginTransaction();
        // 3000 rows are written in one transaction; the next insertMsg leaves exactly one row, so
        // the table was emptied first.
        for (int i = 0; i < 3000; i++) {
            db.insert("aoi_msg", null, old);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        MsgDao.getInstance(app).insertMsg(msg("111", "reg", "new"));
        assertEquals(1, DatabaseUtils.queryNumEntries(DbHelper.getInstance(app).getReadableDatabase(), "aoi_msg"));
    }
}
