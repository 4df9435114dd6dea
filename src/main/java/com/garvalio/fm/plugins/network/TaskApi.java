/*
 * Runs HTTP downloads on a fixed pool of ten threads and records each task in a SQLite table whose
 * columns are DataTask's field names. A partly written file is continued with a Range request.
 * download looks up the row by URL, submits a worker that writes chunks into that row's file and
 * updates the row and the response, and keeps the worker's Future in tasks by task id. pause and
 * cancel interrupt those futures under the plugin's lock and store status 0 or -1, while resume
 * calls download again for resumable rows. The onCreate hook opens the database and preferences
 * and, when autoResume is set, resumes stored tasks; onDestroy stops the pool and closes the
 * database. DataTask moves between rows, maps and JSON by reflection, with every value held as a
 * string.
 */
package com.garvalio.fm.plugins.network;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "unused", "unchecked" })
public class TaskApi extends PluginBase {
	/**
	 * 最大线程数
	 */
	private static final int MAX_THREADS = 10;

	/**
	 * 数据库
	 */
	private DatabaseHelper databaseHelper;

	/**
	 * 线程池
	 */
	private ExecutorService executor;

	/**
	 * 已开启的任务列表
	 */
	private ConcurrentHashMap<String, Future<DataTask>> tasks;

	/**
	 * 持续化参数保存
	 */
	private SharedPreferences sharedPreferences;

	/**
	 * 自动恢复任务
	 */
	private boolean autoResume;

	// Only the map and the pool are built here; databaseHelper, sharedPreferences and autoResume
	// are set in onCreate, so the request methods depend on that hook having run first.
	public TaskApi() {
		tasks = new ConcurrentHashMap<>();
		executor = Executors.newFixedThreadPool(MAX_THREADS);

		new ActivityEvent() {
			@Override
			public void onCreate() {
				super.onCreate();

				// 初始化数据库
				String dbPath = new File(getBaseFile(), "FmDataTask.db").getAbsolutePath();
				databaseHelper = new DatabaseHelper(dbPath, "FmDataTask");
				// Each DataTask field becomes a text column, and the table survives across runs
				// because creation is skipped when it already exists.
				databaseHelper.createTable(DataTask.keys());

				// 初始化参数保存
				sharedPreferences = context.getSharedPreferences("FmDataTask", Context.MODE_PRIVATE);
				// The flag defaults to true, so unless it was turned off every stored task at
				// status 0 or 2 is restarted when the activity is created.
				autoResume = sharedPreferences.getBoolean("autoResume", true);
				if (autoResume) {
					resume();
				}
			}

			@Override
			public void onDestroy() {
				super.onDestroy();

				// shutdownNow interrupts running workers, which return at their next chunk without
				// writing, so their rows stay at status 2 and can be resumed later.
				executor.shutdownNow();
				databaseHelper.close();
			}
		};
	}

	/**
	 * 下载的插件别名
	 */
	@Override
	public String name() {
		return "fm.task";
	}

	/**
	 * 设置自动恢复任务
	 * 
	 * @param request request:autoResume=自动恢复，默认true
	 */
	private void setAutoResume(PluginRequest request) {
		// The value takes effect for this run at once; apply writes it asynchronously and it is
		// read back only in the next onCreate.
		autoResume = request.getBoolean("autoResume", true);

		sharedPreferences.edit().putBoolean("autoResume", autoResume).apply();
	}

	/**
	 * 暂停任务
	 * 
	 * @param request request:task=任务id，默认""
	 */
	private synchronized void pause(PluginRequest request) {
		final String task = request.getString("task", "");
		if (tasks.containsKey(task)) { // 如果任务存在
			Cursor cursor = databaseHelper.query("taskId", task);
			DataTask dataTask = cursor2DataTask(cursor);
			cursor.close();
			// Only a task stored at status 2 is stopped; one still queued at status 0 keeps its
			// entry and future and starts when a thread frees.
			if (dataTask.getStatus() == 2) {
				tasks.get(task).cancel(true);
				tasks.remove(task);
				// Setting 0 here is final because the interrupted worker checks its interrupt
				// under this same lock before any further row update.
				databaseHelper.update(new HashMap<String, Object>() {
					{
						put("status", 0);
					}
				}, "taskId=?", new String[] { task });
			}
		}
	}

	/**
	 * 暂停所有任务
	 */
	private synchronized void pause() {
		// Each future is cancelled before its row is read; rows at status 2 go back to 0, other
		// rows keep their status, and the map is emptied afterwards.
		for (String taskId : tasks.keySet()) {
			tasks.get(taskId).cancel(true);
			Cursor cursor = databaseHelper.query("taskId", taskId);
			DataTask dataTask = cursor2DataTask(cursor);
			cursor.close();
			if (dataTask.getStatus() == 2) {
				databaseHelper.update(new HashMap<String, Object>() {
					{
						put("status", 0);
					}
				}, "taskId=?", new String[] { dataTask.getTaskId() });
			}
		}
		tasks.clear();
	}

	/**
	 * 恢复任务
	 * 
	 * @param request request:task=任务id，默认""
	 */
	private void resume(PluginRequest request) {
		String task = request.getString("task", "");
		Cursor cursor = databaseHelper.query("taskId", task);
		DataTask dataTask = cursor2DataTask(cursor);
		cursor.close();
		if (isResumable(task, dataTask)) {
			// download takes the URL from the request and the task id from the response callback,
			// so copying the stored URL here lets the resumed task keep its id.
			request.put("url", dataTask.getUrl());
			PluginResponse response = new PluginResponse(this, task);
			download(request, response);
		}
	}

	/**
	 * Statuses 0 (waiting or paused) and 2 (running) are resumable; 1 is finished and -1
	 * cancelled. A task whose worker is still queued or running is left to it.
	 */
	private boolean isResumable(String taskId, DataTask dataTask) {
		Future<DataTask> future = tasks.get(taskId);
		return (future == null || future.isDone()) && (dataTask.getStatus() == 0 || dataTask.getStatus() == 2);
	}

	/**
	 * 恢复所有任务
	 */
	private void resume() {
		Cursor cursor = databaseHelper.query();
		while (cursor.moveToNext()) {
			DataTask dataTask = cursor2DataTask(cursor);
			if (isResumable(dataTask.getTaskId(), dataTask)) {
				// Each row's JSON carries its url key, which download then reads from this
				// request.
				PluginRequest request = new PluginRequest(dataTask.toObject());
				PluginResponse response = new PluginResponse(this, dataTask.getTaskId());
				download(request, response);
			}
		}
		cursor.close();
	}

	/**
	 * 取消任务
	 * 
	 * @param request request:task=任务id，默认""
	 */
	private synchronized void cancel(PluginRequest request) {
		final String task = request.getString("task", "");
		if (tasks.containsKey(task)) {
			// A running or waiting task is stopped and stored as cancelled (-1).
			tasks.get(task).cancel(true);
			tasks.remove(task);
			databaseHelper.update(new HashMap<String, Object>() {
				{
					put("status", -1);
				}
			}, "taskId=?", new String[] { task });
		}
	}

	/**
	 * 取消所有任务
	 */
	private synchronized void cancel() {
		// Entries also include workers that ended on an HTTP error, since only a completed
		// download removes its own entry; those rows are marked -1 too.
		for (String taskId : tasks.keySet()) {
			tasks.get(taskId).cancel(true);
			databaseHelper.update(new HashMap<String, Object>() {
				{
					put("status", -1);
				}
			}, "taskId=?", new String[] { taskId });
		}
		tasks.clear();
	}

	/**
	 * 获取任务状态
	 * 
	 * @param request request:task=任务id，默认""
	 * @param response task
	 */
	private void getStatus(PluginRequest request, PluginResponse response) {
		String task = request.getString("task", "");
		Cursor cursor = databaseHelper.query("taskId", task);
		// An unknown id gives an empty object; a found row comes back with every value as a
		// string, e.g. "status":"2".
		if (cursor != null && cursor.getCount() >= 1) {
			DataTask dataTask = cursor2DataTask(cursor);
			response.onSuccess(dataTask.toObject());
		} else {
			response.onSuccess(new JSONObject());
		}
		cursor.close();

	}

	/**
	 * 获取任务状态
	 * 
	 * @param response task.array
	 */
	private void getStatus(PluginResponse response) {
		Cursor cursor = databaseHelper.query();
		// The local list shadows the tasks field; the array holds every stored row, finished and
		// cancelled ones included.
		ArrayList<JSONObject> tasks = new ArrayList<>();
		while (cursor.moveToNext()) {
			DataTask dataTask = cursor2DataTask(cursor);
			tasks.add(dataTask.toObject());
		}
		cursor.close();
		response.onSuccess(new JSONArray(tasks));
	}

	/**
	 * 下载
	 * 
	 * @param request request:url=链接地址|可以通过response.getCallback()获取到taskId
	 * @param response task
	 */
	private String download(PluginRequest request, PluginResponse response) {
		String url = request.getString("url", "");
		final String taskId = response.getCallback();

		// Rows are matched by URL, not by id: a URL seen before reuses its row, file path and
		// status, and its taskId is overwritten with the new id, while an unknown URL gets status
		// 0 and a new empty file.
		Cursor cursor = databaseHelper.query("url", url);
		final DataTask task = cursor2DataTask(cursor);
		task.setUrl(url);
		task.setTaskId(taskId);

		@SuppressWarnings("resource")
		Callable<DataTask> taskCallable = new Callable<DataTask>() {
			@Override
			public DataTask call() throws Exception {
				// An IOException from connect, read or writeFile ends call() and is kept in the
				// Future; no response callback is made for it.
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

				File file = new File(task.getPath());
				long pos = file.length();
				task.setCurrent(pos);
				task.setStatus(0);
				long size = 0;

				// Resumption rests on the file's length: with 1000 bytes already on disk the
				// request asks for bytes=1000- and writing starts at offset 1000.
				conn.addRequestProperty("Range", "bytes=" + pos + "-");
				// Identity encoding keeps Content-Length and the bytes read in the file's raw
				// bytes.
				conn.addRequestProperty("Accept-Encoding", "identity");
				conn.setDoInput(true);
				conn.connect();

				int code = conn.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
					// On a 206 reply the length covers only the rest; a 200 reply is the whole
					// body, so it is written from the file's start. A length of -1 (no
					// Content-Length, e.g. a chunked reply) leaves total at 0 until the end.
					if (code == HttpURLConnection.HTTP_OK) {
						pos = 0;
					}
					size += conn.getContentLength();
					// For a 206 reply with Content-Length 4000 after 1000 stored bytes, total
					// becomes 1000 + 4000 = 5000.
					task.setTotal(size < 0 ? 0 : pos + size);
					byte[] buffer = new byte[8192];

					InputStream in = conn.getInputStream();
					while (true) {
						int length = in.read(buffer);
						// Pause and cancel interrupt this thread (Future.cancel(true)) under the
						// plugin's lock; it is checked after each read under the same lock, so a
						// stopped worker writes neither the chunk nor the stored status;
						// cancellation is only noticed between chunks.
						synchronized (TaskApi.this) {
							if (Thread.currentThread().isInterrupted()) {
								in.close();
								return task;
							}
							if (length > 0) {
								writeFile(task.getPath(), pos, buffer, length);
								task.setStatus(2);
								pos += length;
								task.setCurrent(pos);
								// The row is rewritten after every chunk, keyed by URL, so status
								// 2 and the byte count survive a process restart.
								databaseHelper.update(task.toMap(), "url=?", new String[] { url });

								// Progress is integer percent, reported only while the total is known.
								if (task.getTotal() > 0) {
									// With current 2500 of 5000, 250000 / 5000 gives 50.
									response.onProgress(task.getCurrent() * 100L / task.getTotal());
								}
							} else {
								// read returns -1 at the end of the stream; with a non-empty
								// buffer it does not return 0, so this branch ends the body.
								break;
							}
						}
					}
					in.close();
					if (size < 0) {
						// Without a Content-Length, total becomes the final offset once the body
						// has ended.
						task.setTotal(pos);
					}
					task.setStatus(1);
					databaseHelper.update(task.toMap(), "url=?", new String[] { url });
					synchronized (TaskApi.this) {
						// The removal takes the lock so it cannot interleave with pause or cancel
						// walking the map.
						tasks.remove(taskId);
					}
					response.onSuccess(task.toObject());
				} else {
					// Any other status only reports the server's message; the row and the map
					// entry stay as they are.
					response.onError(conn.getResponseMessage());
				}
				return task;
			}
		};

		Future<DataTask> future = executor.submit(taskCallable);
		// The future is stored after submit, for pause and cancel to find by taskId; the worker
		// checks its own thread's interrupt, not this entry.
		tasks.put(taskId, future);

		// The row is written after the worker is submitted: an existing URL row is updated with
		// the new taskId, otherwise a row is inserted.
		if (cursor != null && cursor.getCount() > 0) {
			databaseHelper.update(task.toMap(), "url=?", new String[] { url });
		} else {
			databaseHelper.insert(task.toMap());
		}
		cursor.close();

		return taskId;
	}

	/**
	 * 获取文件目录
	 * 
	 * @return File
	 */
	private File getBaseFile() {
		File file;
		// Emulated external storage uses the app's external files directory; otherwise a
		// subdirectory of internal storage is created here.
		if (Environment.isExternalStorageEmulated()) {
			file = context.getExternalFilesDir("FmDataTask");
		} else {
			file = new File(context.getFilesDir(), "FmDataTask");
			if (!file.exists()) {
				file.mkdirs();
			}
		}

		return file;
	}

	private File getRandomFile() {
		// A random UUID name gives each new task its own file; a failed create is only printed and
		// the path is still returned, and writeFile creates the file later if it is absent.
		String name = UUID.randomUUID().toString();
		File file = new File(getBaseFile(), name);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return file;
	}

	/**
	 * 写文件操作
	 */
	@SuppressWarnings("resource")
	private void writeFile(String path, long pos, byte[] buffer, int length) throws IOException {
		try {
			File tmpFile = new File(path);
			if (!tmpFile.exists()) {
				tmpFile.createNewFile();
			}

			// The file is opened and closed for every chunk; failures are printed and thrown, so a
			// write error ends the task before pos advances.
			RandomAccessFile file = new RandomAccessFile(path, "rw");
			file.seek(pos);
			file.write(buffer, 0, length);
			file.close();
		} catch (Throwable e) {
			// Rethrowing the Throwable compiles with only IOException declared because Java's
			// precise rethrow passes on exactly what the try block can throw.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * 游标转数据任务DataTask
	 * 
	 * @return DataTask
	 */
	private DataTask cursor2DataTask(Cursor cursor) {
		DataTask task = new DataTask();
		// A null or empty cursor yields a new task at status 0 with a freshly created UUID file,
		// so looking up an unknown id or URL leaves an empty file in the base directory.
		if (cursor == null || cursor.getCount() < 1) {
			task.setStatus(0);
			task.setPath(getRandomFile().getAbsolutePath());
		} else {
			// Moving to the first row only from before-first lets callers pass either a fresh
			// query result or a cursor already positioned by moveToNext.
			if (cursor.isBeforeFirst()) {
				cursor.moveToFirst();
			}
			for (String key : DataTask.keys()) {
				// Every column is read as text and set parses current, total and status from it;
				// the id column is not a DataTask field and is not read.
				task.set(key, cursor.getString(cursor.getColumnIndex(key)));
			}
		}

		return task;
	}

	public static class DataTask {
		private String taskId;
		private String url;
		private String path;
		private long current;
		private long total;
		private int status;

		/**
		 * The order follows getDeclaredFields, which Java leaves unspecified; column creation,
		 * inserts and reads all go by name, so the order does not matter.
		 */
		public static List<String> keys() {
			Field[] fields = DataTask.class.getDeclaredFields();
			List<String> keys = new ArrayList<String>();
			for (Field field : fields) {
				keys.add(field.getName());
			}

			return keys;
		}

		public DataTask() {

		}

		public DataTask(JSONObject object) {
			Iterator<String> it = object.keys();
			while (it.hasNext()) {
				String key = it.next();
				try {
					set(key, object.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		public DataTask(Map<String, Object> map) {
			for (String key : map.keySet()) {
				set(key, map.get(key));
			}
		}

		public Object get(String key) {
			Class<?> clazz = this.getClass();
			Object object = null;

			try {
				Field field = clazz.getDeclaredField(key);
				field.setAccessible(true);
				object = field.get(this);
			} catch (Throwable e) {
				e.printStackTrace();
			}

			return object;
		}

		/**
		 * int and long fields are parsed from the value's text, so both 5000L and "5000" work;
		 * other fields are cast, so a String field takes only a String or null. Any failure, such
		 * as an unknown key or a non-numeric string, is printed and the field keeps its old value.
		 */
		public void set(String key, Object value) {
			Class<?> clazz = this.getClass();
			try {
				Field field = clazz.getDeclaredField(key);
				field.setAccessible(true);

				Class<?> typeClazz = field.getType();
				if (typeClazz == int.class) {
					field.set(this, Integer.valueOf(value.toString()));
				} else if (typeClazz == long.class) {
					field.set(this, Long.valueOf(value.toString()));
				} else {
					field.set(this, typeClazz.cast(value));
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		public JSONObject toObject() {
			return new JSONObject(toMap());
		}

		public Map<String, Object> toMap() {
			Map<String, Object> map = new HashMap<String, Object>();
			Class<?> clazz = this.getClass();
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) {
				try {
					field.setAccessible(true);
					// Values are stored through toString, so numbers become strings; a null field
					// such as an unset taskId throws inside the try and its key is left out of the
					// map.
					map.put(field.getName(), field.get(this).toString());
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			return map;
		}

		@Override
		public String toString() {
			return toObject().toString();
		}

		public String getTaskId() {
			return taskId;
		}

		public void setTaskId(String taskId) {
			this.taskId = taskId;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public long getCurrent() {
			return current;
		}

		public void setCurrent(long current) {
			this.current = current;
		}

		public long getTotal() {
			return total;
		}

		public void setTotal(long total) {
			this.total = total;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}
	}

	// Inner class whose statements all act on one table, named at construction.
	public class DatabaseHelper {
		private SQLiteDatabase db;
		private String table;

		public DatabaseHelper(String path, String table) {
			db = SQLiteDatabase.openOrCreateDatabase(path, null);
			this.table = table;
		}

		public void createTable(List<String> keys) {
			// With keys taskId and status the statement ends as (id integer primary key
			// autoincrement,taskId text default '',status text default '') once the trailing comma
			// is cut off.
			String sql = "create table if not exists '" + table + "'(id integer primary key autoincrement,";
			for (String key : keys) {
				if ("id".equals(key)) {
					continue;
				}
				sql += key + " text default '',";
			}
			sql = sql.substring(0, sql.length() - 1);
			sql += ")";

			db.execSQL(sql);
		}

		public long insert(Map<String, Object> map) {
			return db.insert(table, "", getContentValues(map));
		}

		public long replace(Map<String, Object> map) {
			return db.replace(table, "", getContentValues(map));
		}

		public int delete(String where, String[] args) {
			return db.delete(table, where, args);
		}

		public int update(Map<String, Object> map, String where, String[] args) {
			return db.update(table, getContentValues(map), where, args);
		}

		public Cursor query() {
			return db.rawQuery("select * from " + table, null);
		}

		public Cursor query(String key, String value) {
			// Only the value is bound; the key is concatenated into the SQL, so it has to be a
			// column name.
			return db.rawQuery("select * from " + table + " where " + key + " = ?", new String[] { value });
		}

		public Cursor query(String sql, String[] args) {
			return db.rawQuery(sql, args);
		}

		public Cursor query(Map<String, Object> map) {
			// The leading 1=1 lets every key append "and key = ?"; a map of url u and status 2
			// binds u and "2" in the map's iteration order.
			String sql = "select * from " + table + " where 1=1 ";
			List<String> args = new ArrayList<String>();
			for (String key : map.keySet()) {
				sql += "and " + key + " = ? ";
				args.add(String.valueOf(map.get(key)));
			}
			return db.rawQuery(sql, args.toArray(new String[0]));
		}

		public void close() {
			db.close();
		}

		private ContentValues getContentValues(Map<String, Object> map) {
			ContentValues values = new ContentValues();
			for (String key : map.keySet()) {
				// Every value is stored as text through toString, matching the text columns; a
				// null value throws NullPointerException here.
				values.put(key, map.get(key).toString());
			}
			return values;
		}
	}
}
