/*
 * Persists the SDK's local state in one SQLite file through Android's SQLiteOpenHelper. It holds
 * five tables: key/value data with a version and sync state, purchased-item records with a send
 * status, item categories, sellable purchase items, and items a user has acquired. Every public
 * method takes the static lock, opens the database, runs one statement (writes inside a
 * transaction) and closes the database in a finally block. So calls from any thread run one at a
 * time, and no call keeps a connection open afterwards. Failures after the database is opened are
 * swallowed: writes roll back silently, list readers return an empty list, single-row readers
 * return null and the existence check returns false.
 */
package net.dravivan.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import net.dravivan.sdk.model.Data;
import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemCategory;
import net.dravivan.sdk.model.ItemInfo;
import net.dravivan.sdk.model.ItemPurchase;

/**
* @className DB
*
* @description
* 각 DB 스트럭쳐 설정 및 Table 별 CRUD 콤포넌트
*
*/
final class DB extends SQLiteOpenHelper
{
	private static final String _DB_NAME = "appc.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file. A file created at a
	 * lower version is passed to onUpgrade with its old number, while a brand-new file goes
	 * through onCreate only.
	 */
	private static final int _DB_VERSION = 8;

	/** DB에서 사용할 Table 네임 */
	private static final String _ITEM_CATEGORY = "appc_item_category";
	/**
	 * Holds sellable items. Each row's key column stores the owning category's key, which links it
	 * to rows of the category table.
	 */
	private static final String _ITEM_PURCHASE = "appc_item_purchase";
	/**
	 * The constant for item info names the table appc_purchase_item, which
	 * CREATE_TABLE_PURCHASE_ITEM creates. All purchased-item methods below use it.
	 */
	private static final String _ITEM_INFO = "appc_purchase_item";
	private static final String _ACTIVE_ITEM = "appc_active_item";
	private static final String _DATA = "appc_data";
	
	/**
	 * Static, so it is shared by every DB instance in the process. Every public method
	 * synchronizes on it, which serializes opening, using and closing the database across threads.
	 */
	private static final Object _LOCK = new Object();
	
	/** DB에서 사용할 Table 생성 문자열 */
	private static final String CREATE_TABLE_ITEM_CATEGORY = "CREATE TABLE IF NOT EXISTS  "
			+ _ITEM_CATEGORY
			+ "( id TEXT PRIMARY KEY, key TEXT NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', cnt INTEGER NOT NULL DEFAULT '', store_time LONG NOT NULL DEFAULT '');";

	/**
	 * The row id is supplied by the caller as text. Prices are kept as TEXT, not numbers, so SQL
	 * does no arithmetic or numeric ordering on them.
	 */
	private static final String CREATE_TABLE_ITEM_PURCHASE = "CREATE TABLE IF NOT EXISTS  "
			+ _ITEM_PURCHASE
			+ "( id TEXT PRIMARY KEY, key TEXT NOT NULL DEFAULT '', product_id TEXT NOT NULL DEFAULT '', product_type TEXT NOT NULL DEFAULT '',"
			+ " cnt INTEGER NOT NULL DEFAULT '', name TEXT NOT NULL DEFAULT '', price TEXT NOT NULL DEFAULT '', real_price TEXT NOT NULL DEFAULT '',"
			+ " currency_code TEXT NOT NULL DEFAULT '');";

	/**
	 * store_time is TEXT here, unlike the LONG column in the category table, which shapes the MAX
	 * query in getItemInfoLatestStoreTime. send_status is a free string that the status queries
	 * match exactly.
	 */
	private static final String CREATE_TABLE_PURCHASE_ITEM = "CREATE TABLE IF NOT EXISTS  "
			+ _ITEM_INFO
			+ "( id TEXT PRIMARY KEY, key TEXT NOT NULL DEFAULT '', name TEXT DEFAULT '', cnt INTEGER DEFAULT 0, store_time TEXT DEFAULT '', send_status TEXT DEFAULT '');";

	/**
	 * The only table with a generated id. Nothing constrains key and item_id, so the same pair can
	 * be inserted more than once.
	 */
	private static final String CREATE_TABLE_ACTIVE_ITEM = "CREATE TABLE IF NOT EXISTS  "
			+ _ACTIVE_ITEM
			+ "( id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL DEFAULT '', item_id TEXT NOT NULL DEFAULT '');";

	/**
	 * key is the primary key, so at most one row exists per key. state is stored as TEXT with
	 * default '1' but read back through getInt, which relies on SQLite converting numeric text.
	 */
	private static final String CREATE_TABLE_DATA = "CREATE TABLE IF NOT EXISTS  "
			+ _DATA
			+ "( key  TEXT PRIMARY KEY, value TEXT NOT NULL DEFAULT '', ver INTEGER NOT NULL DEFAULT 0, state TEXT NOT NULL DEFAULT '1');";

	public DB(Context context)
	{
		// Passing null for the factory uses the default cursor factory. Nothing is opened here:
		// the file is created or upgraded on the first getReadableDatabase or getWritableDatabase
		// call.
		super(context, _DB_NAME, null, _DB_VERSION);
	}
 

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		// All five tables are created in one transaction. If any statement throws, the catch
		// swallows it, setTransactionSuccessful is skipped, and endTransaction rolls back every
		// table created so far.
		try
		{
			database.beginTransaction();
			database.execSQL(CREATE_TABLE_ITEM_CATEGORY);
			database.execSQL(CREATE_TABLE_ITEM_PURCHASE);
			database.execSQL(CREATE_TABLE_PURCHASE_ITEM);
			database.execSQL(CREATE_TABLE_ACTIVE_ITEM);
			database.execSQL(CREATE_TABLE_DATA);

			// Reached only when all five statements succeeded; without this mark, endTransaction
			// below would discard the tables.
			database.setTransactionSuccessful();
		}
		catch (Exception e)
		{
		}
		finally
		{
			// Runs on every path. It commits when the transaction was marked successful and rolls
			// back otherwise.
			database.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion)
	{
		if (oldVersion < newVersion)
		{
			// Data 테이블 추가
			if (oldVersion <= 8)
			{
				try {
					database.beginTransaction();
					// Only the data table is created; the other four tables and their rows are
					// left as they were. For example, a file at version 7 opened with version 8
					// passes both checks and gains an empty data table. IF NOT EXISTS turns the
					// statement into a no-op when the table is already there.
					database.execSQL(CREATE_TABLE_DATA);
					database.setTransactionSuccessful();
				} catch (Exception e) {

				} finally {
					// Rolls back when execSQL threw, since that exception is swallowed by the
					// empty catch above.
					database.endTransaction();
				}
				
			}
		}
	}

	/**
	 * 데이터 등록
	 */
	public void createData(Data data)
	{
		synchronized (_LOCK) {
			// Opened before the try, so a failure to open the database reaches the caller instead
			// of being swallowed like errors from the insert.
			SQLiteDatabase database = getWritableDatabase();
			try
			{
				database.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("key", data.key);
				values.put("value", data.value);
				values.put("ver", data.ver);
				values.put("state", data.state);
				// insert reports a constraint failure, such as a key that already exists, through
				// a -1 return rather than an exception. That value is ignored, so inserting a
				// duplicate key leaves the stored row unchanged; storeData is the way to change
				// it.
				database.insert(_DATA, null, values);
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (database != null) {
					try {
						// endTransaction commits only if setTransactionSuccessful ran. Closing
						// afterwards means the next call reopens the database through the helper.
						database.endTransaction();
						database.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * 데이터 업데이트
	 */
	public void storeData(Data data)
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			try
			{
				database.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("key", data.key);
				values.put("value", data.value);
				values.put("ver", data.ver);
				values.put("state", data.state);
				// Every column, key included, is overwritten on the row whose key matches
				// data.key. If no row matches, nothing is written and no row is created, so a new
				// key must go through createData first.
				database.update(_DATA, values, "key = ?",
						new String[] { String.valueOf(data.key) });
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (database != null) {
					try {
						database.endTransaction();
						database.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}
	
	/**
	 * 데이터 상태 업데이트
	 */
	public void storeDataByState(String key, String state)
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			try
			{
				database.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("state", state);
				// Only the state column changes; value and ver keep their stored contents. A
				// missing key updates zero rows without any signal.
				database.update(_DATA, values, "key = ?",
						new String[] { key });
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (database != null) {
					try {
						database.endTransaction();
						database.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}
	
	/**
	 * 데이터 삭제
	 */
	public void removeDatas()
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			try
			{
				database.beginTransaction();
				// A null where clause deletes every row of the data table; the other four tables
				// are untouched.
				database.delete(_DATA, null, null);
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (database != null) {
					try {
						database.endTransaction();
						database.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * 데이터 조회
	 * 
	 * @return ArrayList<Data> : 데이터 전체 조회
	 */
	public ArrayList<Data> getDatas()
	{
		synchronized (_LOCK) {
			// Read access only. No transaction is used because the work is a single query.
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = null;
			ArrayList<Data> datas = new ArrayList<Data>();
			try
			{
				cursor = database.query(_DATA, new String[] { "key", "value", "ver", "state" },
						null, null, null, null, null);
	
				// moveToFirst is false for an empty table, which leaves the list empty. Otherwise
				// the loop walks getCount rows and advances once per row, so a table with 3 rows
				// yields 3 Data objects in the query's default order.
				if (cursor.moveToFirst())
				{
					int dataCount = cursor.getCount();
					for (int i = 0; i < dataCount; i++)
					{
						// Columns are read by position in projection order: key, value, ver,
						// state.
						datas.add(new Data(cursor.getString(0), cursor
								.getString(1), cursor.getInt(2), cursor.getInt(3)));
						cursor.moveToNext();
					}
				}
			}
			catch (Exception e)
			{
				// A failure partway through discards the rows already collected. Callers get
				// either the full list or an empty one, never a partial list.
				datas = new ArrayList<Data>();
			}
			finally
			{
				// The cursor is closed before the database it came from.
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
				if (database != null) {
					try {
						database.close();
					} catch (Exception e) {
					}
				}
			}
	
			return datas;
		}
	}
	
	/**
	 * data key 조회
	 * 
	 * @return ArrayList<String> : key 전체 조회
	 */
	public ArrayList<String> getDataKeys()
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = null;
			ArrayList<String> keys = new ArrayList<String>();
			try
			{
				// Same traversal as getDatas but with only the key column, so the result has one
				// string per stored row.
				cursor = database.query(_DATA, new String[] { "key" }, null,
						null, null, null, null);
	
				if (cursor.moveToFirst())
				{
					int dataCount = cursor.getCount();
					for (int i = 0; i < dataCount; i++)
					{
						keys.add(cursor.getString(0));
						cursor.moveToNext();
					}
				}
			}
			catch (Exception e)
			{
				keys = new ArrayList<String>();
			}
			finally
			{
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
				if (database != null) {
					try {
						database.close();
					} catch (Exception e) {
					}
				}
			}
			
			return keys;
		}
	}
	
	/**
	 * 데이터 조회
	 * 
	 * @return 서버와 동기화 되지 않은 데이터만 조회(상태가 0) 
	 */
	public ArrayList<Data> getDatasByNotSync()
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = null;
			ArrayList<Data> datas = new ArrayList<Data>();
			try
			{
				// The filter compares state, a TEXT column, against the string form of
				// Data.STATE_INIT. Only rows whose stored state text equals exactly that string
				// are returned.
				cursor = database.query(_DATA, new String[] { "key", "value", "ver", "state" },
						"state = ?", new String[] { String.valueOf(Data.STATE_INIT) }, null, null, null);
	
				if (cursor.moveToFirst())
				{
					int dataCount = cursor.getCount();
					for (int i = 0; i < dataCount; i++)
					{
						datas.add(new Data(cursor.getString(0), cursor
								.getString(1), cursor.getInt(2), cursor.getInt(3)));
						cursor.moveToNext();
					}
				}
			}
			catch (Exception e)
			{
				datas = new ArrayList<Data>();
			}
			finally
			{
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
				if (database != null) {
					try {
						database.close();
					} catch (Exception e) {
					}
				}
			}
	
			return datas;
		}
	}
	
	/**
	 * 
	 * 데이터 조회
	 *
	 * @return Data : 조회한 데이터
	 */
	public Data findDataByKey(String key)
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = null;
			Data data = null;
			try
			{
				// key is the primary key of the data table, so at most one row can match and only
				// that first row is read.
				cursor = database.query(_DATA, new String[] { "key", "value", "ver", "state" },
						"key = ?", new String[] { key }, null, null, null);
	
				if (cursor.moveToFirst())
				{
					data = new Data(cursor.getString(0), cursor.getString(1), cursor.getInt(2),
							cursor.getInt(3));
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
				if (database != null) {
					try {
						database.close();
					} catch (Exception e) {
					}
				}
			}
	
			// null means either no row for the key or a failure during the query; callers cannot
			// tell these apart.
			return data;
		}
	}
	
	/**
	 * 결재된 아이템 정보 생성
	 */
	public void createItemInfo(ItemInfo itemInfo)
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			try
			{
				database.beginTransaction();
				ContentValues values = new ContentValues();
				// The caller supplies id. Because id is the TEXT primary key, an id already
				// present makes the insert fail silently and the existing row is kept.
				values.put("id", itemInfo.id);
				values.put("key", itemInfo.key);
				values.put("name", itemInfo.name);
				values.put("cnt", itemInfo.count);
				values.put("store_time", itemInfo.storeTime);
				values.put("send_status", itemInfo.sendStatus);
				database.insert(_ITEM_INFO, null, values);
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (database != null) {
					try {
						database.endTransaction();
						database.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * 결재된 아이템 정보 업데이트
	 */
	public void storeItemInfo(ItemInfo itemInfo)
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			try
			{
				database.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("id", itemInfo.id);
				values.put("key", itemInfo.key);
				values.put("name", itemInfo.name);
				values.put("cnt", itemInfo.count);
				values.put("store_time", itemInfo.storeTime);
				values.put("send_status", itemInfo.sendStatus);
				// The row is located by its id and all six columns are rewritten from the object.
				// A missing id creates nothing.
				database.update(_ITEM_INFO, values, "id = ?",
						new String[] { String.valueOf(itemInfo.id) });
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (database != null) {
					try {
						database.endTransaction();
						database.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}
	
	/**
	 * 결재된 아이템 정보의 전송 상태 업데이트
	 */
	public void storeItemInfoBySendStatus(String id, String sendStatus)
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			try
			{
				database.beginTransaction();
				ContentValues values = new ContentValues();
				// Changes only send_status and leaves the rest of the record as stored. This is
				// the column findItemInfosBySendStatus later filters on.
				values.put("send_status", sendStatus);
				database.update(_ITEM_INFO, values, "id = ?",
						new String[] { id });
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (database != null) {
					try {
						database.endTransaction();
						database.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * 결재된 아이템 정보를 삭제(id)
	 */
	public void removeItemInfo(int id)
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			try
			{
				database.beginTransaction();
				// The int id becomes its decimal text, so 42 becomes "42" and matches a row whose
				// TEXT id is exactly "42". removeItemInfoById runs the same delete for an id
				// already held as a string.
				database.delete(_ITEM_INFO, "id = ?",
						new String[] { String.valueOf(id) });
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (database != null) {
					try {
						database.endTransaction();
						database.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * 결재된 아이템 정보를 전체 삭제
	 */
	public void removeItemInfos()
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			try
			{
				database.beginTransaction();
				// Clears every purchased-item record, whatever its send status.
				database.delete(_ITEM_INFO, null, null);
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (database != null) {
					try {
						database.endTransaction();
						database.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}
	
	/**
	 * 결재된 아이템 정보를 삭제(id)
	 */
	public void removeItemInfoById(String id)
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			try
			{
				database.beginTransaction();
				database.delete(_ITEM_INFO, "id = ?",
						new String[] { id });
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (database != null) {
					try {
						database.endTransaction();
						database.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * ItemInfo Table에 db에 존재하는지 확인
	 */
	public boolean isItemInfoByKey(String key)
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = null;
			boolean detect = false;
			try
			{
				// Only id is projected, since the method needs to know just whether any row
				// exists. key is not unique in this table, so several matches still give true.
				cursor = database.query(_ITEM_INFO, new String[] { "id" },
						"key = ?", new String[] { key }, null, null, null);
	
				if (cursor.moveToFirst())
				{
					// Any failure leaves detect false, which looks the same as no match.
					detect = true;
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
				if (database != null) {
					try {
						database.close();
					} catch (Exception e) {
					}
				}
			}
	
			return detect;
		}
	}
	
	/**
	 * 결재된 아이템 정보중 가장 마지막에 저장된 날짜를 얻는다.
	 */
	public String getItemInfoLatestStoreTime()
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = null;
			String store_time = null;
			try
			{
				// MAX over a TEXT column compares strings, not numbers, so the result is the
				// greatest value in text order; with equal-width values, "0912" ranks above
				// "0899". On an empty table the aggregate still returns one row holding NULL, so
				// store_time stays null.
				cursor = database.rawQuery("SELECT MAX("
						+ "store_time" + ") FROM "
						+ _ITEM_INFO, null);
	
				if (cursor.moveToFirst())
				{
					store_time = cursor.getString(0);
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
				if (database != null) {
					try {
						database.close();
					} catch (Exception e) {
					}
				}
			}
	
			return store_time;
		}
	}

	/**
	 * 결재된 아이템 정보 전체를 얻는다.
	 */
	public ArrayList<ItemInfo> findItemInfoAll()
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = null;
			ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
			try
			{
				cursor = database.query(_ITEM_INFO, new String[] { "id", "key",
						"name", "cnt", "store_time", "send_status" }, null,
						null, null, null, null);
	
				if (cursor.moveToFirst())
				{
					int itemCount = cursor.getCount();
					for (int i = 0; i < itemCount; i++)
					{
						// Positions follow the projection: id, key, name, cnt, store_time,
						// send_status. cnt is the only column read as an int.
						items.add(new ItemInfo(cursor.getString(0), cursor
								.getString(1), cursor.getString(2), cursor
								.getInt(3), cursor.getString(4), cursor
								.getString(5)));
						cursor.moveToNext();
					}
				}
			}
			catch (Exception e)
			{
				items = new ArrayList<ItemInfo>();
			}
			finally
			{
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
				if (database != null) {
					try {
						database.close();
					} catch (Exception e) {
					}
				}
			}
	
			return items;
		}
	}
	
	/**
	 * 조건에 맞는 결재된 아이템 정보 전체를 얻는다.
	 */
	public ArrayList<ItemInfo> findItemInfosBySendStatus(String sendStatus)
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = null;
			ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
			try
			{
				// sendStatus is matched as exact text against the stored send_status, and a row
				// holding NULL there never matches.
				cursor = database.query(_ITEM_INFO, new String[] { "id", "key",
						"name", "cnt", "store_time", "send_status" }, "send_status = ?",
						new String[] { sendStatus }, null, null, null);
	
				if (cursor.moveToFirst())
				{
					int itemCount = cursor.getCount();
					for (int i = 0; i < itemCount; i++)
					{
						items.add(new ItemInfo(cursor.getString(0), cursor
								.getString(1), cursor.getString(2), cursor
								.getInt(3), cursor.getString(4), cursor
								.getString(5)));
						cursor.moveToNext();
					}
				}
			}
			catch (Exception e)
			{
				items = new ArrayList<ItemInfo>();
			}
			finally
			{
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
				if (database != null) {
					try {
						database.close();
					} catch (Exception e) {
					}
				}
			}
	
			return items;
		}
	}

	/**
	 * 해당 key의 결재된 아이템 정보를 얻는다.
	 */
	public ItemInfo findItemInfoByKey(String key)
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = null;
			ItemInfo item = null;
			try
			{
				// key is not unique in this table, so when several records share it, only the
				// first row the query returns is used.
				cursor = database.query(_ITEM_INFO, new String[] { "id", "key",
						"name", "cnt", "store_time", "send_status" }, "key = ?",
						new String[] { key }, null, null, null);
	
				if (cursor.moveToFirst())
				{
					item = new ItemInfo(cursor.getString(0),
							cursor.getString(1), cursor.getString(2),
							cursor.getInt(3), cursor.getString(4),
							cursor.getString(5));
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
				if (database != null) {
					try {
						database.close();
					} catch (Exception e) {
					}
				}
			}
	
			return item;
		}
	}

	/**
	 * 카테고리 정보를 등록한다.
	 */
	public void createItemCategory(ItemCategory itemCategory)
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			try
			{
				database.beginTransaction();
				ContentValues values = new ContentValues();
				// id, not key, is the primary key here. key holds the category key that
				// findItemCategoryByKey looks up, and cnt is written from currentCount.
				values.put("id", itemCategory.id);
				values.put("key", itemCategory.categoryKey);
				values.put("name", itemCategory.categoryName);
				values.put("cnt", itemCategory.currentCount);
				values.put("store_time", itemCategory.storeTime);
				database.insert(_ITEM_CATEGORY, null, values);
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (database != null) {
					try {
						database.endTransaction();
						database.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * 카테고리 정보를 업데이트한다.
	 */
	public void storeItemCategory(ItemCategory itemCategory)
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			try
			{
				database.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("id", itemCategory.id);
				values.put("key", itemCategory.categoryKey);
				values.put("name", itemCategory.categoryName);
				values.put("cnt", itemCategory.currentCount);
				values.put("store_time", itemCategory.storeTime);
				// Matched by id. A category read through findItemCategoryByKey carries its id from
				// the id column, so passing that object back updates the same row.
				database.update(_ITEM_CATEGORY, values, "id = ?",
						new String[] { String.valueOf(itemCategory.id) });
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (database != null) {
					try {
						database.endTransaction();
						database.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * 카테고리 정보를 삭제한다.
	 */
	public void removeItemCategories()
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			try
			{
				database.beginTransaction();
				// Removes only categories. Purchase rows that share their keys stay until
				// removeItemPurchases runs.
				database.delete(_ITEM_CATEGORY, null, null);
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (database != null) {
					try {
						database.endTransaction();
						database.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * 카테고리 정보를 반환한다.
	 */
	public ItemCategory findItemCategoryByKey(String key)
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = null;
			ItemCategory itemCategory = null;
			try
			{
				cursor = database.query(_ITEM_CATEGORY, new String[] { "id",
						"key", "name", "cnt", "store_time" }, "key = ?",
						new String[] { key }, null, null, null);
	
				if (cursor.moveToFirst())
				{
					// The purchase list starts empty, because purchase rows store the category key
					// in their own key column and are read separately through
					// findItemPurchaseByKey. Positions 3 and 4 supply cnt and store_time.
					itemCategory = new ItemCategory(cursor.getString(0),
							cursor.getString(1), cursor.getString(2),
							new ArrayList<ItemPurchase>(), cursor.getInt(3),
							cursor.getString(4));
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
				if (database != null) {
					try {
						database.close();
					} catch (Exception e) {
					}
				}
			}
	
			return itemCategory;
		}
	}

	/**
	 * 아이템 정보(판매)를 등록한다.
	 */
	public void createItemPurchase(ItemPurchase itemPurchase)
	{
		synchronized (_LOCK) {
			// Opening happens outside the try, so an open failure reaches the caller while errors
			// from the insert do not.
			SQLiteDatabase database = getWritableDatabase();
			try
			{
				database.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("id", itemPurchase.id);
				// The category key goes into the purchase table's key column, which
				// findItemPurchaseByKey filters on.
				values.put("key", itemPurchase.categoryKey);
				values.put("product_id", itemPurchase.productId);
				values.put("product_type", itemPurchase.productType);
				values.put("cnt", itemPurchase.itemCount);
				values.put("name", itemPurchase.itemName);
				values.put("price", itemPurchase.price);
				values.put("real_price", itemPurchase.realPrice);
				values.put("currency_code", itemPurchase.currency);
				database.insert(_ITEM_PURCHASE, null, values);
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (database != null) {
					try {
						database.endTransaction();
						database.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * 아이템 정보(판매)를 업데이트한다.
	 */
	public void storeItemPurchase(ItemPurchase itemPurchase)
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			try
			{
				database.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("id", itemPurchase.id);
				values.put("key", itemPurchase.categoryKey);
				values.put("product_id", itemPurchase.productId);
				values.put("product_type", itemPurchase.productType);
				values.put("cnt", itemPurchase.itemCount);
				values.put("name", itemPurchase.itemName);
				values.put("price", itemPurchase.price);
				values.put("real_price", itemPurchase.realPrice);
				values.put("currency_code", itemPurchase.currency);
				// Update by id rewrites all nine columns; a missing id changes nothing.
				database.update(_ITEM_PURCHASE, values, "id = ?",
						new String[] { String.valueOf(itemPurchase.id) });
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (database != null) {
					try {
						database.endTransaction();
						database.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * 아이템 정보를 삭제한다.
	 */
	public void removeItemPurchases()
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			try
			{
				database.beginTransaction();
				database.delete(_ITEM_PURCHASE, null, null);
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (database != null) {
					try {
						database.endTransaction();
						database.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * 아이템 정보(판매)를 반환한다.
	 */
	public ArrayList<ItemPurchase> findItemPurchaseAll()
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = null;
			ArrayList<ItemPurchase> items = new ArrayList<ItemPurchase>();
			try
			{
				cursor = database.query(_ITEM_PURCHASE, new String[] { "id", "key",
						"product_id", "product_type", "cnt", "name", "price",
						"real_price", "currency_code" }, null, null, null,
						null, null);
	
				if (cursor.moveToFirst())
				{
					int itemCount = cursor.getCount();
					for (int i = 0; i < itemCount; i++)
					{
						// Positions match the nine-column projection. cnt at position 4 is the
						// only int, while prices and currency stay strings.
						items.add(new ItemPurchase(cursor.getString(0), cursor
								.getString(1), cursor.getString(2), cursor
								.getString(3), cursor.getInt(4), cursor
								.getString(5), cursor.getString(6), cursor
								.getString(7), cursor.getString(8)));
						cursor.moveToNext();
					}
				}
			}
			catch (Exception e)
			{
				items = new ArrayList<ItemPurchase>();
			}
			finally
			{
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
				if (database != null) {
					try {
						database.close();
					} catch (Exception e) {
					}
				}
			}
	
			return items;
		}
	}

	/**
	 * 아이템 정보(판매)를 반환한다.
	 */
	public ArrayList<ItemPurchase> findItemPurchaseByKey(String key)
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = null;
			ArrayList<ItemPurchase> items = new ArrayList<ItemPurchase>();
			try
			{
				cursor = database.query(_ITEM_PURCHASE, new String[] { "id", "key",
						"product_id", "product_type", "cnt", "name", "price",
						"real_price", "currency_code" }, "key = ?",
						new String[] { key }, null, null, null);
	
				// Unlike the single-row finders, this collects every row sharing the category key,
				// so a category with two products yields a list of two.
				if (cursor.moveToFirst())
				{
					int itemCount = cursor.getCount();
					for (int i = 0; i < itemCount; i++)
					{
						items.add(new ItemPurchase(cursor.getString(0), cursor
								.getString(1), cursor.getString(2), cursor
								.getString(3), cursor.getInt(4), cursor
								.getString(5), cursor.getString(6), cursor
								.getString(7), cursor.getString(8)));
						cursor.moveToNext();
					}
				}
			}
			catch (Exception e)
			{
				items = new ArrayList<ItemPurchase>();
			}
			finally
			{
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
				if (database != null) {
					try {
						database.close();
					} catch (Exception e) {
					}
				}
			}
	
			return items;
		}
	}

	/**
	 * 아이템 정보(판매)를 반환한다.
	 */
	public ItemPurchase findItemPurchaseByProductId(String product_id)
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = null;
			ItemPurchase itemPurchase = null;
			try
			{
				cursor = database.query(_ITEM_PURCHASE, new String[] { "id", "key",
						"product_id", "product_type", "cnt", "name", "price",
						"real_price", "currency_code" }, "product_id = ?",
						new String[] { product_id }, null, null, null);
	
				// product_id has no unique constraint in the schema, so if it is duplicated, only
				// the first returned row is used.
				if (cursor.moveToFirst())
				{
					itemPurchase = new ItemPurchase(cursor.getString(0),
							cursor.getString(1), cursor.getString(2),
							cursor.getString(3), cursor.getInt(4),
							cursor.getString(5), cursor.getString(6),
							cursor.getString(7), cursor.getString(8));
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
				if (database != null) {
					try {
						database.close();
					} catch (Exception e) {
					}
				}
			}
	
			return itemPurchase;
		}
	}

	/**
	 * 아이템 정보(판매)를 반환한다.
	 */
	public ItemPurchase loadItemPurchase(String id)
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = null;
			ItemPurchase itemPurchase = null;
			try
			{
				cursor = database.query(_ITEM_PURCHASE, new String[] { "id", "key",
						"product_id", "product_type", "cnt", "name", "price",
						"real_price", "currency_code" }, "id = ?",
						new String[] { id }, null, null, null);
	
				// id is the primary key, so at most one row matches. null covers both no match and
				// a failed query.
				if (cursor.moveToFirst())
				{
					itemPurchase = new ItemPurchase(cursor.getString(0),
							cursor.getString(1), cursor.getString(2),
							cursor.getString(3), cursor.getInt(4),
							cursor.getString(5), cursor.getString(6),
							cursor.getString(7), cursor.getString(8));
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
				if (database != null) {
					try {
						database.close();
					} catch (Exception e) {
					}
				}
			
			}
	
			return itemPurchase;
		}
	}

	/**
	 * 유저가 획득한 아이템을 저장한다.
	 */
	public void createActiveItem(ItemActive item)
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			try
			{
				database.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("key", item.key);
				values.put("item_id", item.itemId);
				// id is left out so AUTOINCREMENT assigns it. Because key and item_id carry no
				// uniqueness, calling this twice for the same pair stores two rows.
				database.insert(_ACTIVE_ITEM, null, values);
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (database != null) {
					try {
						database.endTransaction();
						database.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * 유저 아이템 정보를 반환한다.
	 * 
	 * @return ItemActive : 획득한 아이템 정보
	 */
	public ItemActive findActiveItemsByKey_Id(String key, String item_id)
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = null;
			ItemActive item = null;
			try
			{
				// Both key and item_id must match. The trailing space in the where clause does not
				// affect the SQL.
				cursor = database.query(_ACTIVE_ITEM, new String[] { "key", "item_id" },
						"key = ? AND item_id = ? ", new String[] { key,
								item_id }, null, null, null);
	
				if (cursor.moveToFirst())
				{
					// The generated id is not projected, so the returned object carries only key
					// and item_id.
					item = new ItemActive(cursor.getString(0),
							cursor.getString(1));
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
				if (database != null) {
					try {
						database.close();
					} catch (Exception e) {
					}
				}
			}
	
			return item;
		}
	}

	/**
	 * 유저가 획득한 아이템을 삭제한다.
	 */
	public void removeActiveItems()
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			try
			{
				database.beginTransaction();
				// Clears every acquired item. SQLite keeps the AUTOINCREMENT counter, so later ids
				// continue past the highest one ever used.
				database.delete(_ACTIVE_ITEM, null, null);
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (database != null) {
					try {
						database.endTransaction();
						database.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * 유저가 획득한 아이템 전체를 반환한다.
	 * 
	 * @return ArrayList<ItemActive> : 유저가 획득한 아이템 전체
	 */
	public ArrayList<ItemActive> findActiveItemsAll()
	{
		synchronized (_LOCK) {
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = null;
			ArrayList<ItemActive> items = new ArrayList<ItemActive>();
			try
			{
				// Returns one ItemActive per row, duplicate pairs included, in the query's default
				// order.
				cursor = database.query(_ACTIVE_ITEM, new String[] { "key",
						"item_id" }, null, null, null, null, null);
	
				if (cursor.moveToFirst())
				{
					int itemCount = cursor.getCount();
					for (int i = 0; i < itemCount; i++)
					{
						items.add(new ItemActive(cursor.getString(0), cursor
								.getString(1)));
						cursor.moveToNext();
					}
				}
			}
			catch (Exception e)
			{
				items = new ArrayList<ItemActive>();
			}
			finally
			{
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
				if (database != null) {
					try {
						database.close();
					} catch (Exception e) {
					}
				}
			}
	
			return items;
		}
	}
}
