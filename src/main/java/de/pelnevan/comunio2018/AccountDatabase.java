/*
 * Stores login accounts, a settings row and in-app purchase records in a local SQLite database,
 * and uses the stored purchases to set premium flags on SessionManager. The constructor opens the
 * database through the inner helper, which creates or migrates the schema; the account and
 * settings methods then read and write it directly. updateSeason parses a server time, reads every
 * purchase row and sets the matching flags. When the time parsed and a purchase is past its
 * period, it creates an IabHelper with this object as listener, and onSetupFinished then starts an
 * inventory query. processPurchase records or removes order rows as purchase results arrive.
 */
package de.pelnevan.comunio2018;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import de.pelnevan.comunio2018.billing.IabHelper;
import de.pelnevan.comunio2018.billing.IabListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class AccountDatabase implements IabListener
{
	/**
	 * Ordinals are compared against the quantity argument in processPurchase: 0 is PURCHASED, 1
	 * CANCELED, 2 REFUNDED.
	 */
	static public enum PurchaseState
	{
		PURCHASED, CANCELED, REFUNDED;

		// Converts an ordinal value to the corresponding state;
		// out-of-range values map to CANCELED.
		public static PurchaseState fromIndex(int index)
		{
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length)
			{
				return CANCELED;
			}
			return values[index];
		}
	};

	/**
	 * Opened in the constructor and replaced by ensureOpen once it has been closed.
	 */
	private SQLiteDatabase	database	= null;
	
	private Context			context		= null;

	/**
	 * Server time in seconds, set by updateSeason and compared in both updateSeason and
	 * onInventoryQueried against a purchase time plus its period; it keeps its previous value when
	 * parsing fails.
	 */
	private long	seasonTime	= 0;

	private DatabaseHelper	dbHelper;
	/**
	 * Column order matches the purchases table; _id and purchaseTime are read back by name.
	 */
	private static final String[]	PURCHASE_COLUMNS	= { "_id", "quantity", "purchaseTime" };
	/**
	 * Created only in updateSeason; onSetupFinished returns early while it is null.
	 */
	private IabHelper				purchaseManager		= null;
	
	/**
	 * SQLiteOpenHelper calls onCreate for a new database file and onUpgrade when the stored schema
	 * version is below 11.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context)
		{
			super(context, "COMDROID", null, 11);
		}
		
		/**
		 * An SQLException here is only logged, not rethrown, so onCreate still goes on to create
		 * the purchases table.
		 */
		private void createTables(SQLiteDatabase db)
		{
			try
			{
				db.execSQL("create table UNIQUEID(id text primary key not null, "
						   + "daltalix integer default 2 not null, "
						   + "autologinid integer default -1 not null);");
				
				db.execSQL("create table ACCOUNTS("
						   + "_id integer primary key autoincrement, "
						   + "domain text not null,"
						   + "username text not null,"
						   + "password text not null,"
						   + "lastoffer integer default 0 not null,"
						   + "userid integer default 0 not null,"
						   + "lastlogin integer default 0 not null" + ");");
			}
			catch (SQLException e)
			{
				FileLogger.log("comaccountdatabase", e.getMessage());
			}
		}
		
		/**
		 * _id holds whatever key updatePurchase is given; processPurchase passes the order id.
		 */
		private void createPurchasesTable(SQLiteDatabase db)
		{
			try
			{
				db.execSQL("CREATE TABLE purchases("
						   + "_id TEXT PRIMARY KEY, "
						   + "quantity INTEGER, "
						   + "purchaseTime INTEGER" + ")");
			}
			catch (SQLException e)
			{
				FileLogger.log("comaccountdatabase", e.getMessage());
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			FileLogger.log("comaccountdatabase", "createdb");
			createTables(db);
			createPurchasesTable(db);
		}

		// method to upgrade database from a specific version already installed
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// The steps below chain: each block bumps oldVersion so the next block runs too, so an
			// install at version 1 applies every step through 10 to 11 in order. Removing an
			// increment would stop the chain at that step.
			if (newVersion != 11)
			{
				Log.w("comaccountdatabase","Database upgrade from old: " + oldVersion + " to: " + newVersion);
				FileLogger.log("comaccountdatabase", "upgrade");
			}
			else {
				FileLogger.log("comaccountdatabase","no upgrade neaded 11");
			}

			// upgrading from version 1 to 2
			if (oldVersion == 1)
			{
				db.execSQL("alter table ACCOUNTS add lastoffer integer default 0 not null;");
				Log.w("comaccountdatabase", "Database upgrade from old: " + oldVersion
						  + " to: " + newVersion);
				oldVersion++;
			}

			// upgrading from version 2 to 3
			if (oldVersion == 2)
			{
				db.execSQL("alter table ACCOUNTS add userid integer default 0 not null;");
				Log.w("comaccountdatabase", "Database upgrade from old: " + oldVersion
						  + " to: " + newVersion);
				oldVersion++;
			}
			if (oldVersion == 3)
			{ // upgrading from version 3 to 4
				db.execSQL("alter table ACCOUNTS add lastlogin integer default 0 not null;");
				Log.w("comaccountdatabase", "Database upgrade from old: " + oldVersion
						  + " to: " + newVersion);
				oldVersion++;
			}
			if (oldVersion == 4)
			{
				db.execSQL("alter table UNIQUEID add notify integer default 1 not null;");
				db.execSQL("alter table UNIQUEID add onlywifi integer default 0 not null;");
				Log.w("comaccountdatabase", "Database upgrade from old: " + oldVersion
						  + " to: " + newVersion);
				oldVersion++;
			}
			// clear the cache directory
			if (oldVersion == 5)
			{
				SessionManager.clearCacheDirectory();
				oldVersion++;
			}
			if (oldVersion == 6)
			{
				// deletes accounts from comunio2012
				db.execSQL("delete from ACCOUNTS where domain == 'www.comunio2012.com';");
				oldVersion++;
			}
			if (oldVersion == 7)
			{
				db.execSQL("alter table UNIQUEID add daltalix integer default 2 not null;");
				oldVersion++;
			}
			if (oldVersion == 8)
			{
				// A missing table here only logs, and createPurchasesTable still runs afterwards.
				try
				{
					db.execSQL("drop table history;");
					db.execSQL("drop table purchased;");
				}
				catch (SQLException e)
				{
					FileLogger.log("comaccountdatabase", e.getMessage());
				}
				
				createPurchasesTable(db);
				oldVersion++;
			}
			if (oldVersion == 9)
			{
				// adds the autologin id column
				try
				{
					// A failure is logged and the chain still advances to version 10.
					db.execSQL("alter table UNIQUEID add autologinid integer default -1 not null;");
				}
				catch (SQLException e)
				{
					FileLogger.log("comaccountdatabase", e.getMessage());
				}
				
				oldVersion++;
			}
			try
			{
				// The last step only deletes a cached domain directory; any exception is swallowed
				// so the upgrade still completes.
				if (oldVersion == 10)
				{
					if (SessionManager.cachePath != null)
					{
						File cachedir = new File(SessionManager.cachePath + "www.comunio.fr");
						if (cachedir.isDirectory()) SessionManager.deleteRecursive(cachedir);
					}
				}
			}
			catch (Exception e)
			{}
		}
	}

	/**
	 * Opening a writable database here runs onCreate or onUpgrade before any other method can
	 * query.
	 */
	public AccountDatabase(Context context)
	{
		this.context = context;
		
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
	}

	// add new account:
	// returns the new row id, or -1 if the domain is missing or the insert failed
	private long insertAccount(String domain, String username, String password)
	{
		if (domain == null) return (long) -1;
		long result;
		ContentValues initialValues = new ContentValues();
		initialValues.put("domain", domain);
		initialValues.put("username", username);
		initialValues.put("password", password);
		result = database.insert("ACCOUNTS", null, initialValues);
		return result;
	}
	
	/**
	 * Quantity 0 deletes the row keyed by productId; any other quantity goes through replace,
	 * which overwrites an existing row with the same _id. processPurchase passes only 0 or 1.
	 */
	private void updatePurchase(String productId, int quantity, long purchaseTime)
	{
		if (quantity == 0)
		{
			database.delete("purchases", "_id=?", new String[] { productId });
			FileLogger.log("comaccountdatabase", "delete order+ " + productId);
		}
		else
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put("_id", productId);
			initialValues.put("quantity", quantity);
			initialValues.put("purchaseTime", purchaseTime);
			
			database.replace("purchases", null, initialValues);
			FileLogger.log("comaccountdatabase", "update order+ " + productId);
		}
	}
	
	/* 	Returns a database cursor for a query that accesses purchases. */
	private Cursor queryPurchases()
	{
		// close and closeConnection close the helper, so the database is reopened first if needed.
		ensureOpen();
		return database.query(
				"purchases",
				 // Purchases table
				 PURCHASE_COLUMNS,
				 // Columns
				 null, null, null,
				 // No selection, select args, group
				 null,
				 // No having
				 null
				 // No order by
				 );
	}
	
	/**
	 * Looks up the row keyed by orderId and returns 1 when the purchase should count as held, 0
	 * otherwise; the quantity argument is read as a PurchaseState ordinal.
	 */
	public synchronized int processPurchase(String productId, String orderId, int quantity,
											int repurchase, long purchaseTime, String reentryMode)
	{
		ensureOpen();
		boolean alreadyInDB = false;
		boolean addToDB = false;
		Cursor cursor;
		try
		{
			cursor = database.query(
					"purchases",
					// Purchases table
					PURCHASE_COLUMNS,
					// Columns
					"_id=?", new String[] { orderId }, null,
					// no group
					null,
					// no having
					null,
					// no order by
					null);
			
			if (cursor == null) return 0;
			
			// _id is the primary key, so at most one row matches. Examples: repurchase 1 deletes
			// the row and returns 0; quantity 0 keeps it and returns 1; quantity 2 deletes it and
			// returns 0; quantity 1 leaves it and returns 0.
			while (cursor.moveToNext())
			{
				FileLogger.log("comaccountdatabase", orderId + " is already in DB");
				alreadyInDB = true;
				PurchaseState rePurchaseState = PurchaseState.fromIndex(quantity);
				// if the purchase is marked repurchased, remove it from the database
				if (repurchase == 1)
				{
					updatePurchase(orderId, 0, purchaseTime);
					FileLogger.log("comaccountdatabase", orderId + " consumed");
					addToDB = false;
				}
				else if (rePurchaseState == PurchaseState.PURCHASED)
				{
					FileLogger.log("comaccountdatabase", orderId
							   + " not adding to DB (already in)");
					addToDB = true;
				}
				else if (rePurchaseState == PurchaseState.REFUNDED)
				{
					FileLogger.log("comaccountdatabase", orderId
							   + " removing from DB (refund)");
					updatePurchase(orderId, 0, purchaseTime);
					addToDB = false;
				}
			}
			
			if (!alreadyInDB) // if there are no entries, add one with The transaction ID.
			{
				FileLogger.log("comaccountdatabase", orderId + " not in DB");
				
				// A missing time becomes the current time in milliseconds, which the next line
				// scales to seconds.
				if (purchaseTime == 0) purchaseTime = (new Date()).getTime();
				
				// Example: 1,500,000,000,000 exceeds the threshold and is stored as 1,500,000,000,
				// while a value below it is kept as is.
				if (purchaseTime > 14016248880L) purchaseTime /= 1000; // convert millis to seconds if needed
				
				// Only PURCHASED inserts a row, with quantity 1; canceled and refunded orders are
				// not stored and return 0.
				PurchaseState purchaseState = PurchaseState.fromIndex(quantity);
				if (purchaseState == PurchaseState.PURCHASED)
				{
					FileLogger.log("comaccountdatabase", orderId + " adding to DB "
							   + purchaseTime);
					updatePurchase(orderId, 1, purchaseTime);
					addToDB = true;
				}
				if (purchaseState == PurchaseState.REFUNDED)
				{
					FileLogger.log("comaccountdatabase", orderId
							   + " not adding to DB (refund)");
				}
			}
			
			cursor.close();
		}
		catch (Exception e)
		{
			// Any exception returns whatever addToDB held when it was thrown.
			return addToDB ? 1 : 0;
		}
		if (addToDB) return 1;
		else return 0;
	}
	
	/**
	 * Returns the matching row as an AccountInfo, or null when no account has that id.
	 */
	public AccountInfo getAccountById(long id)
	{
		Cursor cursor = database.query("ACCOUNTS", new String[] { "_id", "domain",
				"username", "password", "lastoffer", "userid", "lastlogin" },
								   "_id = '" + id + "'", null, null, null, null);
		
		if (cursor.getCount() != 0)
		{
			cursor.moveToFirst();
			AccountInfo account = new AccountInfo();
			account.accountId = cursor.getLong(0);
			account.domain = cursor.getString(1);
			account.username = cursor.getString(2);
			account.password = cursor.getString(3);
			account.lastOffer = cursor.getInt(4);
			account.userId = cursor.getInt(5);
			account.lastLogin = cursor.getLong(6);
			cursor.close();
			
			return account;
		}

		cursor.close();
		return null;
	}
	
	/**
	 * Matches on domain, username and password together, so a changed password inserts a second
	 * row instead of updating one. String.valueOf turns a null field into the text "null" for the
	 * query; if the insert fails, accountId becomes -1.
	 */
	public AccountInfo findOrAddAccount(AccountInfo account)
	{
		Cursor cursor = database.query("ACCOUNTS", new String[] { "_id", "domain",
				"username", "password" },
								   "domain = ? AND username = ? AND password = ?",
								   new String[] { String.valueOf(account.domain), String.valueOf(account.username),
										   String.valueOf(account.password) },
								   null, null, null);
		if (cursor.getCount() == 0)
		{
			FileLogger.log("comaccountdatabase", "ADD ACCOUNT "+ account.username);
			account.accountId = insertAccount(account.domain, account.username, account.password);
		}
		else
		{
			cursor.moveToFirst();
			account.accountId = cursor.getLong(0);
		}
		cursor.close();
		
		return account;
	}
	
	// reopens the database if needed
	public void ensureOpen()
	{
		if (database.isOpen())
		{
			return;
		}
		
		// A new helper is built because the old one was closed by close or closeConnection.
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Updates every UNIQUEID row; getUniqueId inserts only into an empty table, so this touches
	 * the one row once an id exists, and none before.
	 */
	public void setAutoLoginId(int newId)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("autologinid", newId);
		database.update("UNIQUEID", initialValues, null, null);
	}
	
	public void setAccountUserId(long id, int newId)
	{
		// id is a long, so the concatenated where clause is a plain number comparison.
		String where = "_id=" + id;
		ContentValues initialValues = new ContentValues();
		initialValues.put("userid", newId);
		database.update("ACCOUNTS", initialValues, where, null);
	}
	
	@Override
	public void onSetupFinished(boolean isSubscription, String packageName)
	{
		if (purchaseManager == null)
		{
			FileLogger.log("comaccountdatabase", "how can this be null here??");
			return;
		}
		// Runs on the helper that updateSeason created with this object as listener.
		purchaseManager.queryInventory();
	}
	
	/**
	 * Always returns true, even when the string fails to parse. Integer.parseInt also rejects
	 * values outside the int range; in either case seasonTime keeps its old value and no IabHelper
	 * is created.
	 */
	public boolean updateSeason(String seasonTimeStr)
	{
		boolean premiumfine = false;
		try
		{
			seasonTime = Integer.parseInt(seasonTimeStr);
			premiumfine = true;
			FileLogger.log("comaccountdatabase", "nowtime good: "
					   + seasonTimeStr);
		}
		catch (Exception e)
		{
			FileLogger.log("comaccountdatabase", "nowtime bad: "
					   + seasonTimeStr);
		}
		
		// Becomes 1 if any product seen so far is past its period; the OR keeps it set across
		// later rows.
		int expired = 0;
		
		Cursor cursor = queryPurchases();
		
		ArrayList<Pair<String, Long>> purchases = new ArrayList<Pair<String, Long>>();
		
		try
		{
			int productIdCol = cursor.getColumnIndexOrThrow("_id");
			int purchaseTimeCol = cursor.getColumnIndexOrThrow("purchaseTime");
			
			while (cursor.moveToNext())
			{
				String productId = cursor.getString(productIdCol);
				long purchaseTime = cursor.getLong(purchaseTimeCol);
				purchases.add(new Pair<String, Long>(productId, purchaseTime));
			}
		}
		finally
		{
			cursor.close();
		}
		
		FileLogger.log("comaccountdatabase", "products:");
		for (int i = 0; i < purchases.size(); i++)
		{
			String product = purchases.get(i).first;
			long purchaseTime = purchases.get(i).second;
			FileLogger.log("comaccountdatabase", product + " " + purchaseTime);
			
			// Example: a purchase at time 1,000,000 counts as expired for the paid products once
			// seasonTime exceeds 3,851,200, and for the test product once it exceeds 1,000,060.
			long convstartfakemonth = purchaseTime + 60;
			long convstartmonth = purchaseTime + 2851200L; // 33 days in seconds
			boolean konvertexpired = seasonTime > convstartmonth;
			boolean testexpired = seasonTime > convstartfakemonth;

			// Each matching product turns its flags on regardless of expiry; this method sets
			// flags and never clears them.
			if (product.contentEquals("comunio2018_playerstatus"))
			{
				SessionManager.premiumFlagOne = true;
				expired |= konvertexpired ? 1 : 0;
			}

			if (product.contentEquals("comunio2018_player_stats"))
			{
				SessionManager.premiumFlagTwo = true;
				expired |= konvertexpired ? 1 : 0;
			}

			if (product.contentEquals("comunio2018_player_lastpoints"))
			{
				SessionManager.premiumFlagThree = true;
				expired |= konvertexpired ? 1 : 0;
			}

			if (product.contentEquals("comunio2018_bundle"))
			{
				SessionManager.premiumFlagOne = true;
				SessionManager.premiumFlagTwo = true;
				SessionManager.premiumFlagThree = true;
				expired |= konvertexpired ? 1 : 0;
			}

			// Only the test product reaches the lines below; it marks flag three and uses the
			// 60-second period. The log reports the accumulated value, so an earlier expired paid
			// product also logs as expired here.
			if (!product.contentEquals("android.test.purchased")) continue;
			
			SessionManager.premiumFlagThree = true;
			expired |= testexpired ? 1 : 0;

			if (expired != 0) FileLogger.log("comaccountdatabase", "test purchased is expired");
			else FileLogger.log("comaccountdatabase", "test purchased is not expired "
							+ seasonTime);
		}

		// Each call that meets this condition creates a new IabHelper, replacing any earlier one.
		if ((expired != 0) && premiumfine)
		{
			purchaseManager = new IabHelper(context, this, this);
			FileLogger.log("comaccountdatabase", "creating pmanager");
		}

		FileLogger.log("comaccountdatabase", "CurrentSeason: " + seasonTimeStr);
		
		return true;
	}
	
	/**
	 * Methods that call ensureOpen reopen the database after this.
	 */
	public void close()
	{
		dbHelper.close();
	}
	
	/**
	 * Writes the daltalix column of every UNIQUEID row; getInfoOnline reads it back.
	 */
	public void setInfoOnline(int newinfoonline)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("daltalix", newinfoonline);
		database.update("UNIQUEID", initialValues, null, null);
	}
	
	public void deleteAccount(AccountInfo info)
	{
		// -1 is the id insertAccount reports on failure, so such an account has no row to delete.
		if (info != null && info.accountId != -1)
		{
			database.delete("ACCOUNTS", "_id = '" + info.accountId + "'", null);
		}
	}
	
	@Override
	public void onPurchaseFinished(boolean isSubscription, String packageName)
	{}
	
	@Override
	public void onInventoryQueried(boolean isSubscription, String packageName)
	{
		// Reads the purchase rows again; for each row it passes consumeItems a list holding the
		// test product only when seasonTime is more than 60 seconds past its purchase time,
		// otherwise an empty list.
		Cursor cursor = queryPurchases();
		
		ArrayList<Pair<String, Long>> purchases = new ArrayList<Pair<String, Long>>();
		
		try
		{
			int productIdCol = cursor.getColumnIndexOrThrow("_id");
			int purchaseTimeCol = cursor.getColumnIndexOrThrow("purchaseTime");
			
			while (cursor.moveToNext())
			{
				String productId = cursor.getString(productIdCol);
				long purchaseTime = cursor.getLong(purchaseTimeCol);
				purchases.add(new Pair<String, Long>(productId, purchaseTime));
			}
		}
		finally
		{
			cursor.close();
		}
		
		FileLogger.log("comaccountdatabase", "products:");

		for (int i = 0; i < purchases.size(); i++)
		{
			String product = purchases.get(i).first;
			long purchaseTime = purchases.get(i).second;
			FileLogger.log("comaccountdatabase", product + " " + purchaseTime + " "
					   + seasonTime);
			
			long checkfakeseasonend = purchaseTime + 60;
			long checkseasonend = purchaseTime + 2851200L; // 33 days in seconds
			
			// A fresh list is built per row, so consumeItems runs once for every purchase row.
			List<String> consume = new ArrayList<String>();

			if (product.contentEquals("comunio2018_playerstatus"));
		
			if (product.contentEquals("comunio2018_player_stats"));
				
			// only reported while still within its period, never consumed here
			if (product.contentEquals("comunio2018_player_lastpoints") && seasonTime <= checkseasonend)
			{
				FileLogger.log("comaccountdatabase", "not yet consumed: comunio_player_lastpoints_week");
			}

			if (product.contentEquals("comunio2018_bundle"));
			
			if (product.contentEquals("android.test.purchased"))
			{
				if (seasonTime > checkfakeseasonend)
				{
					FileLogger.log("comaccountdatabase", "consuming");
					consume.add("android.test.purchased");
				}
				else FileLogger.log("comaccountdatabase", "not consuming");
			}
			
			purchaseManager.consumeItems(consume);
		}
	}
	
	public void closeConnection()
	{
		dbHelper.close();
	}
	
	/**
	 * Sets lastLogin on the passed object as well as in its row, in milliseconds, while purchase
	 * times are kept in seconds.
	 */
	public void updateLastLogin(AccountInfo info)
	{
		Calendar calendar = Calendar.getInstance();
		String where = "_id=" + info.accountId;
		info.lastLogin = calendar.getTimeInMillis();
		ContentValues initialValues = new ContentValues();
		initialValues.put("lastlogin", info.lastLogin);
		database.update("ACCOUNTS", initialValues, where, null);
		return;
	}
	
	/**
	 * Creates and stores a random UUID when the table is empty; later calls return the stored one.
	 * The new row takes the column defaults, daltalix 2 and autologinid -1.
	 */
	public String getUniqueId()
	{
		Cursor cursor = database.query("UNIQUEID", new String[] { "id" },
									   null, null, null, null, null);
		
		String uniquedId;
		if (cursor.getCount() == 0)
		{
			uniquedId = UUID.randomUUID().toString();
			FileLogger.log("comaccountdatabase", "new id:" + uniquedId);
			ContentValues initialValues = new ContentValues();
			initialValues.put("id", uniquedId);
			database.insert("UNIQUEID", null, initialValues);
		}
		else
		{
			cursor.moveToFirst();
			uniquedId = cursor.getString(0);
			FileLogger.log("comaccountdatabase", "from db: " + uniquedId);
		}
		cursor.close();
		return uniquedId;
	}
	
	/**
	 * Returns null, not an empty list, when there are no accounts.
	 */
	public ArrayList<AccountInfo> getAllAccounts()
	{
		ArrayList<AccountInfo> resultList = new ArrayList<AccountInfo>();

		Cursor cursor = database.query("ACCOUNTS", new String[] { "_id", "domain",
				"username", "password", "lastoffer", "userid", "lastlogin" },
								   null, null, null, null, null);

		int count = cursor.getCount();
		if (cursor.getCount() == 0)
		{
			cursor.close();
			return null;
		}

		cursor.moveToFirst();
		for (int i = 0; i < count; i++)
		{
			AccountInfo account = new AccountInfo();
			account.accountId = cursor.getLong(0);
			account.domain = cursor.getString(1);
			account.username = cursor.getString(2);
			account.password = cursor.getString(3);
			account.lastOffer = cursor.getInt(4);
			account.userId = cursor.getInt(5);
			account.lastLogin = cursor.getLong(6);
			// Advancing before the add is harmless because every field has already been copied
			// from the current row.
			cursor.moveToNext();
			resultList.add(account);
		}
		cursor.close();

		return resultList;
	}
	
	/**
	 * Requires the UNIQUEID row that getUniqueId creates; reads its first row.
	 */
	public int getAutoLoginId()
	{
		Cursor cursor = database.query("UNIQUEID", new String[] { "autologinid" },
									   null, null, null, null, null);
		cursor.moveToFirst();
		
		int autologinid = cursor.getInt(0);
		
		FileLogger.log("comaccountdatabase", "NotifySetting: "
				   + autologinid);
		cursor.close();
		return autologinid;
	}
	
	public void clearAutoLogin()
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("autologinid", -1);
		database.update("UNIQUEID", initialValues, null, null);
	}
	
	/**
	 * A row inserted by getUniqueId reports 2 here, the column default, until setInfoOnline
	 * changes it.
	 */
	public int getInfoOnline()
	{
		Cursor cursor = database.query("UNIQUEID", new String[] { "daltalix" },
									   null, null, null, null, null);
		cursor.moveToFirst();

		int daltalix = cursor.getInt(0);

		FileLogger.log("comaccountdatabase", "daltalix: "
				   + daltalix);
		cursor.close();
		return daltalix;
	}
}
