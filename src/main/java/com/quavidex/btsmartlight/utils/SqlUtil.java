/*
 * Stores and reads light-device records and light-profile records in two SQLite tables:
 * devicelist, matched by mac, and profilelist, matched by name. Each method gets the database
 * helper through the application context, opens the writable database and runs one query, insert,
 * update or delete. Nothing is cached between calls except the two resource arrays that queryRgb
 * loads. Inserts first check for an existing row and skip duplicates. The single-value readers
 * return a fixed default when no row matches, and otherwise the value from the last matching row.
 * A device row is created with insertDevice and then changed one column at a time by the update
 * methods.
 */
package com.quavidex.btsmartlight.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavidex.btsmartlight.BTLightAplication;
import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.base.DeviceInfo;
import com.quavidex.btsmartlight.base.ProfileInfo;
import com.quavidex.btsmartlight.db.DatabaseHelper;

import java.util.ArrayList;

public class SqlUtil {
	/**
	 * Profile names from the string array profile_selector_text_other. queryRgb loads it on its
	 * first call, and nothing in the class resets it afterwards.
	 */
	private static String[] nameZh;
	/**
	 * Profile names from profile_selector_text_en, loaded the same way. Entries are paired with
	 * nameZh by position, so index i in one array goes with index i in the other.
	 */
	private static String[] nameEn;

	/**
	 * 插入一台新的Mesh设备到数据库
	 * 
	 * @param deviceInfo
	 */
	public static void insertDevice(DeviceInfo deviceInfo) {
		// The helper is obtained from the application context rather than from a caller's context,
		// so these static methods need no Context argument.
		DatabaseHelper data = DatabaseHelper
				.getInstance(BTLightAplication.getInstance()
						.getApplicationContext());
		// Duplicate check: if any row already has this mac, nothing is written and the stored
		// record keeps its old values. The update methods are the way to change an existing
		// device.
		Cursor cursor = data.getWritableDatabase().rawQuery(
				"select * from devicelist where mac=?",
				new String[] { deviceInfo.getMac() });
		SQLiteDatabase sDatabase = data.getWritableDatabase();
		// moveToFirst is false only for an empty result, which means this mac is new.
		if (!cursor.moveToFirst()) {
			ContentValues cv = new ContentValues();
			cv.put("mac", deviceInfo.getMac());
			cv.put("mesh", deviceInfo.getMesh());
			cv.put("name", deviceInfo.getName());
			cv.put("open", deviceInfo.getOpen());
			cv.put("close", deviceInfo.getClose());
			cv.put("profile", deviceInfo.getProfile());
			cv.put("xy", deviceInfo.getXy());
			cv.put("bright", deviceInfo.getBright());
			cv.put("rgb", deviceInfo.getRgb());
			sDatabase.insert("devicelist", null, cv);
		}
		// The cursor is closed on both paths, whether or not a row was inserted.
		cursor.close();
	}

	/**
	 * 从数据库中查询并返回设备列表
	 * 
	 * @param list
	 */
	public static ArrayList<DeviceInfo> queryDeviceList(
			ArrayList<DeviceInfo> list) {
		list.clear();// 清空列表，准备重新获取
		DatabaseHelper data = DatabaseHelper
				.getInstance(BTLightAplication.getInstance()
						.getApplicationContext());
		// Reads the whole table. For an empty table moveToFirst fails and isAfterLast is true, so
		// the caller's list comes back empty.
		Cursor cursor = data.getWritableDatabase().rawQuery(
				"select * from devicelist", null);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			// Column indexes are looked up by name on every row, so the order of columns in the
			// table does not matter.
			int macColumn = cursor.getColumnIndex("mac");
			int meshColumn = cursor.getColumnIndex("mesh");
			int nameColumn = cursor.getColumnIndex("name");
			int openColumn = cursor.getColumnIndex("open");
			int closeColumn = cursor.getColumnIndex("close");
			int profileColumn = cursor.getColumnIndex("profile");
			int xyColumn = cursor.getColumnIndex("xy");
			int brightColumn = cursor.getColumnIndex("bright");
			int rgbColumn = cursor.getColumnIndex("rgb");
			// 获取数据库的mac
			String mac = cursor.getString(macColumn);
			// 获取数据库的mesh
			int mesh = cursor.getInt(meshColumn);
			// 获取数据库的name
			String name = cursor.getString(nameColumn);
			// 获取数据库的开灯事件序号
			int open = cursor.getInt(openColumn);
			// 获取数据库的关灯事件序号
			int close = cursor.getInt(closeColumn);
			// 获取数据库的灯辉煌场景
			int profile = cursor.getInt(profileColumn);
			// 获取数据库的xy
			String xy = cursor.getString(xyColumn);
			// 获取数据库的亮度
			String bright = cursor.getString(brightColumn);
			// 获取数据库的RGB
			String rgb = cursor.getString(rgbColumn);
			// Arguments must follow the DeviceInfo constructor order: mac, mesh, name, open,
			// close, profile, xy, bright, rgb. Here xy, bright and rgb are read as strings.
			DeviceInfo device = new DeviceInfo(mac, mesh, name, open, close,
					profile, xy, bright, rgb);
			list.add(device); // 加入到列表
		}
		cursor.close();
		// The method returns the same list object that was passed in, now holding one DeviceInfo
		// per row.
		return list;
	}

	/**
	 * 查询该设备是否在数据库中存在
	 * 
	 * @param mac
	 *            要查询的设备mac地址
	 * @return 存在：true；不存在：false
	 */
	public static boolean queryDeviceExist(String mac) {
		boolean isExist = false;
		DatabaseHelper data = DatabaseHelper
				.getInstance(BTLightAplication.getInstance()
						.getApplicationContext());
		Cursor cursor = data.getWritableDatabase().rawQuery(
				"select * from devicelist where mac=?", new String[] { mac });
		// True as soon as at least one row has this mac.
		if (cursor.moveToFirst()) {
			isExist = true;
		}
		cursor.close();
		return isExist;
	}

	/**
	 * 查询读取Mesh设备的名字
	 * 
	 * @param mac
	 *            要查询的Mesh设备的mac地址
	 * @return 该mac对应的名字
	 */
	public static String queryName(String mac) {
		DatabaseHelper data = DatabaseHelper
				.getInstance(BTLightAplication.getInstance()
						.getApplicationContext());
		Cursor cursor = data.getWritableDatabase().rawQuery(
				"select * from devicelist where mac=?", new String[] { mac });
		// Only the first matching row is used. If no row matches, the fixed name MeshLight is
		// returned instead of null.
		if (cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex("name");
			String name = cursor.getString(columnIndex);
			cursor.close();
			return name;
		}
		cursor.close();
		return "MeshLight";
	}

	/**
	 * 获取存储在数据库中的情景模式
	 * 
	 * @param mac
	 *            设备的mac
	 * @return 返回该mac的数据库中的情景模式
	 */
	public static int queryDeviceProfile(String mac) {
		// Returned when no row matches. When several rows share the mac, the loop keeps the last
		// row's profile.
		int rProfile = 0;
		DatabaseHelper data = DatabaseHelper
				.getInstance(BTLightAplication.getInstance()
						.getApplicationContext());
		Cursor cursor = data.getWritableDatabase().rawQuery(
				"select * from devicelist where mac=?", new String[] { mac });
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			int columnIndex = cursor.getColumnIndex("profile");
			rProfile = cursor.getInt(columnIndex);
		}
		cursor.close();
		return rProfile;
	}

	/**
	 * 获取存储在数据库中的亮度
	 * 
	 * @param mac
	 *            设备的mac
	 * @return 返回该mac的数据库中的亮度
	 */
	public static int queryDeviceBright(String mac) {
		// Returned unchanged when no row has this mac, so an unknown device reads as 255.
		int bright = 255;
		DatabaseHelper data = DatabaseHelper
				.getInstance(BTLightAplication.getInstance()
						.getApplicationContext());
		Cursor cursor = data.getWritableDatabase().rawQuery(
				"select * from devicelist where mac=?", new String[] { mac });
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			int columnIndex = cursor.getColumnIndex("bright");
			bright = cursor.getInt(columnIndex);
		}
		cursor.close();
		return bright;
	}

	/**
	 * 查询数据库中的设备信息
	 * 
	 * @param mac
	 *            要查询的Mesh设备的mac地址
	 * @return 该mac对应的DeviceInfo
	 */
	public static DeviceInfo queryDevice(String mac) {
		DatabaseHelper data = DatabaseHelper
				.getInstance(BTLightAplication.getInstance()
						.getApplicationContext());
		Cursor cursor = data.getWritableDatabase().rawQuery(
				"select * from devicelist where mac=?", new String[] { mac });
		// Stays null when the mac is absent, so callers must check for null. With several matching
		// rows the last one wins.
		DeviceInfo device = null;
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			int meshColumn = cursor.getColumnIndex("mesh");
			int nameColumn = cursor.getColumnIndex("name");
			int openColumn = cursor.getColumnIndex("open");
			int closeColumn = cursor.getColumnIndex("close");
			int profileColumn = cursor.getColumnIndex("profile");
			int xyColumn = cursor.getColumnIndex("xy");
			int brightColumn = cursor.getColumnIndex("bright");
			int rgbColumn = cursor.getColumnIndex("rgb");
			// 获取数据库的mesh
			int mesh = cursor.getInt(meshColumn);
			// 获取数据库的name
			String name = cursor.getString(nameColumn);
			// 获取数据库的开灯事件序号
			int open = cursor.getInt(openColumn);
			// 获取数据库的关灯事件序号
			int close = cursor.getInt(closeColumn);
			// 获取数据库的灯辉煌场景
			int profile = cursor.getInt(profileColumn);
			// 获取数据库的xy
			String xy = cursor.getString(xyColumn);
			// 获取数据库的亮度
			String bright = cursor.getString(brightColumn);
			// 获取数据库的RGB
			String rgb = cursor.getString(rgbColumn);
			// The mac argument is reused rather than read back from the row.
			device = new DeviceInfo(mac, mesh, name, open, close, profile, xy,
					bright, rgb);
		}
		cursor.close();
		return device;
	}

	/**
	 * 根据mac删除该Mesh设备
	 * 
	 * @param mac
	 *            要删除设备的mac地址
	 */
	public static void deleteDevice(String mac) {
		DatabaseHelper data = DatabaseHelper
				.getInstance(BTLightAplication.getInstance()
						.getApplicationContext());
		// Removes every row with this mac. Deleting an unknown mac changes nothing.
		data.getWritableDatabase().delete("devicelist", "mac=?",
				new String[] { mac });
	}

	/**
	 * 更新数据库数据
	 * 
	 * @param mac
	 *            更新设备的mac
	 * @param name
	 *            更新之后的名字
	 */
	public static void updateName(String mac, String name) {
		DatabaseHelper data = DatabaseHelper
				.getInstance(BTLightAplication.getInstance()
						.getApplicationContext());
		SQLiteDatabase db = data.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		// Updates every row with this mac. If no row exists, nothing changes and no row is
		// created, so insertDevice must run first.
		db.update("devicelist", cv, "mac= ?", new String[] { mac });
	}

	/**
	 * 更新数据库数据
	 * 
	 * @param mac
	 *            更新设备的mac
	 * @param open
	 *            更新之后的开灯事件序号
	 */
	public static void updateOpen(String mac, int open) {
		DatabaseHelper data = DatabaseHelper
				.getInstance(BTLightAplication.getInstance()
						.getApplicationContext());
		SQLiteDatabase db = data.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("open", open);
		// Same pattern as updateName, and only the open column changes. The other update methods
		// below differ only in the column they write.
		db.update("devicelist", cv, "mac= ?", new String[] { mac });
	}

	/**
	 * 更新数据库数据
	 * 
	 * @param mac
	 *            更新设备的mac
	 * @param close
	 *            更新之后的关灯事件序号
	 */
	public static void updateClose(String mac, int close) {
		DatabaseHelper data = DatabaseHelper
				.getInstance(BTLightAplication.getInstance()
						.getApplicationContext());
		SQLiteDatabase db = data.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("close", close);
		db.update("devicelist", cv, "mac= ?", new String[] { mac });
	}

	/**
	 * 更新数据库数据
	 * 
	 * @param mac
	 *            更新设备的mac
	 * @param profile
	 *            更新之后的灯辉光场景
	 */
	public static void updateProfile(String mac, int profile) {
		DatabaseHelper data = DatabaseHelper
				.getInstance(BTLightAplication.getInstance()
						.getApplicationContext());
		SQLiteDatabase db = data.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("profile", profile);
		db.update("devicelist", cv, "mac= ?", new String[] { mac });
	}

	/**
	 * 更新数据库数据
	 * 
	 * @param mac
	 *            更新设备的mac
	 * @param xy
	 *            更新之后的xy
	 */
	public static void updateXY(String mac, String xy) {
		DatabaseHelper data = DatabaseHelper
				.getInstance(BTLightAplication.getInstance()
						.getApplicationContext());
		SQLiteDatabase db = data.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("xy", xy);
		db.update("devicelist", cv, "mac= ?", new String[] { mac });
	}

	/**
	 * 更新数据库数据
	 * 
	 * @param mac
	 *            更新设备的mac
	 * @param bright
	 *            更新之后的亮度值
	 */
	public static void updateBright(String mac, int bright) {
		DatabaseHelper data = DatabaseHelper
				.getInstance(BTLightAplication.getInstance()
						.getApplicationContext());
		SQLiteDatabase db = data.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("bright", bright);
		db.update("devicelist", cv, "mac= ?", new String[] { mac });
	}

	/**
	 * 更新数据库数据
	 * 
	 * @param mac
	 *            更新设备的mac
	 * @param rgb
	 *            更新之后的RGB值
	 */
	public static void updateRGB(String mac, String rgb) {
		DatabaseHelper data = DatabaseHelper
				.getInstance(BTLightAplication.getInstance()
						.getApplicationContext());
		SQLiteDatabase db = data.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("rgb", rgb);
		db.update("devicelist", cv, "mac= ?", new String[] { mac });
	}

	// 获取数据库的xy
	public static String queryXY(String mac) {
		// Returned when no row matches. A matching row whose xy is null returns null instead.
		String xy = "0,0";
		DatabaseHelper data = DatabaseHelper
				.getInstance(BTLightAplication.getInstance()
						.getApplicationContext());
		Cursor cursor = data.getWritableDatabase().rawQuery(
				"select * from devicelist where mac=?", new String[] { mac });
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			int columnIndex = cursor.getColumnIndex("xy");
			xy = cursor.getString(columnIndex);
		}
		cursor.close();
		return xy;
	}

	// 获取数据库的RGB
	public static String queryDeviceRgb(String mac) {
		// Unlike the other readers, this one has no non-null default: an unknown mac gives null.
		String rgb = null;
		DatabaseHelper data = DatabaseHelper
				.getInstance(BTLightAplication.getInstance()
						.getApplicationContext());
		Cursor cursor = data.getWritableDatabase().rawQuery(
				"select * from devicelist where mac=?", new String[] { mac });
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			int columnIndex = cursor.getColumnIndex("rgb");
			rgb = cursor.getString(columnIndex);
		}
		cursor.close();
		return rgb;
	}

	/**
	 * 从数据库中查询灯光效果列表
	 * 
	 * @param list
	 *            灯光效果列表
	 */
	public static ArrayList<ProfileInfo> queryProfile(
			ArrayList<ProfileInfo> list) {
		// Clears and refills the caller's list, sorted by the id column.
		list.clear();
		DatabaseHelper data = DatabaseHelper
				.getInstance(BTLightAplication.getInstance()
						.getApplicationContext());
		Cursor cursor = data.getWritableDatabase().rawQuery(
				"select * from profilelist order by id", null);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			int nameColumn = cursor.getColumnIndex("name");
			int rgbColumn = cursor.getColumnIndex("rgb");
			String name = cursor.getString(nameColumn);
			String rgb = cursor.getString(rgbColumn);
			ProfileInfo profile = new ProfileInfo(name, rgb);
			list.add(profile); // 加入到列表
		}
		cursor.close();
		return list;
	}

	/**
	 * 插入新配置灯光场景
	 * 
	 * @param info
	 *            ProfileInfo
	 * @return true 数据库中不存在此名字，执行插入 false数据库中已存在此名字，没有插入。
	 */
	public static boolean insertProfile(ProfileInfo info) {
		boolean isInsert = false;
		DatabaseHelper data = DatabaseHelper
				.getInstance(BTLightAplication.getInstance()
						.getApplicationContext());
		// Names are unique in this table: a name already present is left untouched and false is
		// returned.
		Cursor cursor = data.getWritableDatabase().rawQuery(
				"select * from profilelist where name=?",
				new String[] { info.getName() });
		SQLiteDatabase sDatabase = data.getWritableDatabase();
		if (!cursor.moveToFirst()) {
			isInsert = true;
			ContentValues cv = new ContentValues();
			cv.put("name", info.getName());
			cv.put("rgb", info.getRgb());
			sDatabase.insert("profilelist", null, cv);
		}
		cursor.close();
		return isInsert;
	}

	/**
	 * 获取灯光模式的RGB
	 * 
	 * @param name
	 *            灯光模式名字
	 * @return PRGB
	 */
	public static String queryRgb(String name) {
		String rRgb = null;
		Context context = BTLightAplication.getInstance()
				.getApplicationContext();
		// Both resource arrays are read once and then reused from the static fields.
		if (nameZh == null) {
			nameZh = context.getResources().getStringArray(
					R.array.profile_selector_text_other);
		}
		if (nameEn == null) {
			nameEn = context.getResources().getStringArray(
					R.array.profile_selector_text_en);
		}
		// Translates a name found in nameZh to the entry at the same position in nameEn. For
		// example, a name at index 2 is looked up as nameEn[2]. A name missing from nameZh, or
		// whose index is past the end of nameEn, is used as given.
		int index = TextUtil.indexOf(nameZh, name);
		String prof_name_en = null;
		if (index >= 0 && index < nameEn.length) {
			prof_name_en = nameEn[index];
		} else {
			prof_name_en = name;
		}
		DatabaseHelper data = DatabaseHelper.getInstance(context);
		Cursor cursor = data.getWritableDatabase().rawQuery(
				"select * from profilelist where name=?",
				new String[] { prof_name_en });
		// Null when no profile has that name; otherwise the rgb of the last matching row.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			int rgbColumn = cursor.getColumnIndex("rgb");
			rRgb = cursor.getString(rgbColumn);
		}
		cursor.close();
		return rRgb;
	}

	/**
	 * 根据名字删除灯光效果
	 * 
	 * @param name
	 *            要删除模式的名字
	 */
	public static void deleteProfile(String name) {
		DatabaseHelper data = DatabaseHelper
				.getInstance(BTLightAplication.getInstance()
						.getApplicationContext());
		// Deletes by exact name, without the nameZh-to-nameEn translation that queryRgb applies.
		data.getWritableDatabase().delete("profilelist", "name=?",
				new String[] { name });
	}

}
