/*
 * Keeps a map of messages keyed by a long and saves it as one JSON file in the app's files
 * directory. loadAll and getAll read the file in a background task and replace the in-memory set;
 * getAll then passes the set to the messageStoreEvents callback. addAll merges new messages into a
 * copy, drops the smallest keys beyond the configured maximum, records the highest key seen under
 * LASTSHOWEDSPI and rewrites the file. The context, preferences, logging and callback are static,
 * so every instance shares them and each constructor overwrites them.
 */
package nl.pelnevik.api.api;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import nl.pelnevik.api.util.defaultSettings;
import nl.pelnevik.api.util.logging;
import nl.pelnevik.api.util.preferences;

public class messageStore {

	private static boolean LOGGING = true;
	private static String TAG = "MESSAGESTORE";

	private static Context myContext = null;
	private static preferences myPreferences = null;
	private static logging myLogging = null;
	private static messageStoreEvents raiseEvent = null;

	/**
	 * The set is replaced as a whole rather than changed in place, so a reference handed out
	 * earlier keeps its contents.
	 */
	private volatile TreeMap<Long, p2000Message> messageSet = null; 

	private boolean doPostBack = false;

	public messageStore(Context _myContext, messageStoreEvents _raiseEvent) {
		myContext = _myContext;
		raiseEvent = _raiseEvent;
		myLogging = new logging(LOGGING,false, myContext, TAG);

		myPreferences = new preferences(myContext);

		messageSet = new TreeMap<Long, p2000Message>();
	}

	/**
	 * Deletes the saved file, resets the highest-key marker to 0 and starts an empty in-memory
	 * set.
	 */
	public void clear() {
		File myFile = new File(myContext.getFilesDir(), defaultSettings.storeFilename);
		if(myFile.exists()) {
			myFile.delete();
		}
		myPreferences.setLong("LASTSHOWEDSPI", 0);
		messageSet = new TreeMap<Long, p2000Message>(); 
	}

	/**
	 * The flag is set before the task is built, because the task reads it when it is constructed.
	 */
	public void loadAll() {
		doPostBack = false;
		new loadFileTask().execute();
	}

	/**
	 * Gives the highest key stored by addAll since the last clear, or 0 if nothing was stored.
	 */
	public long getlastShowedSpi() {
		return myPreferences.getLong("LASTSHOWEDSPI", 0);
	}

	public void addAll(TreeMap<Long,p2000Message> _toAddMessageSet) {
		// The task works on a copy, so the set that was handed out is never changed in the background.
		new addAllTask(new TreeMap<Long, p2000Message>(messageSet), _toAddMessageSet).execute();
	}

	public void getAll() {
		doPostBack = true;
		new loadFileTask().execute();
	}


	private class loadFileTask extends AsyncTask<String, String, TreeMap<Long, p2000Message>> {

		/**
		 * Stays empty when the file is missing or cannot be read or parsed, so a load then yields
		 * an empty set.
		 */
		private TreeMap<Long, p2000Message> workingMessageSet = new TreeMap<Long, p2000Message>();
		// Taken when the task is made, so a later loadAll or getAll does not change it.
		private boolean postBack = doPostBack;

		@Override
		protected TreeMap<Long,p2000Message> doInBackground(String... none) {
			try{
				myLogging.log("Load from file");
				StringBuilder text = new StringBuilder();

				File myFile = new File(myContext.getFilesDir(), defaultSettings.storeFilename);

				if(myFile.exists()) {

					Gson gson = new GsonBuilder().create();

					// Gson writes the set as a single line, so joining the lines without
					// separators loses nothing.
					try (BufferedReader br = new BufferedReader(new FileReader(myFile))) {
						String line;
						while ((line = br.readLine()) != null) {
							text.append(line);
						}
					}

					Type typeOfHashMap = new TypeToken<TreeMap<Long,p2000Message>>() { }.getType();

					// An empty file reads as null and a cut-off one throws; both leave the set empty.
					TreeMap<Long, p2000Message> stored = gson.fromJson(text.toString(),typeOfHashMap);
					if (stored != null) workingMessageSet = stored;
				}
			} catch (IOException | JsonParseException e) {
				myLogging.log(e.toString());
			}    		

			return workingMessageSet;
		}

		@Override
		protected void onPostExecute(TreeMap<Long, p2000Message> result) {
			// Replaces the in-memory set with a copy of the loaded map, on the main thread.
			messageSet = new TreeMap<Long, p2000Message> (result);

			myLogging.log("loaded resulting set: " + messageSet.size() + " from file");

			if(postBack) {
				myLogging.log("And postback loaded data");
				// Resets the shared flag so a later task that reads it does not post back unless
				// getAll set it again.
				doPostBack = false;
				raiseEvent.onMessages(messageSet);
			} else {
				myLogging.log("Data loaded without postback");
			}
		}
	}


	private class addAllTask extends AsyncTask<Void, Void, TreeMap<Long, p2000Message>> {

		private TreeMap<Long,p2000Message> currentMessageSet = null;
		private TreeMap<Long,p2000Message> toAddMessageSet = null;

		public addAllTask(TreeMap<Long,p2000Message> _currentMessageSet, TreeMap<Long,p2000Message> _toAddMessageSet) {
			currentMessageSet = _currentMessageSet;
			toAddMessageSet = _toAddMessageSet;
		}

		@Override
		protected TreeMap<Long, p2000Message> doInBackground(Void... inCommingdata) {
			// With nothing to add, neither the marker nor the file changes, and the copy comes
			// back as it was.
			if(!toAddMessageSet.isEmpty()) {
				myLogging.log("@addall to add: " + toAddMessageSet.size());

				long lastShowedSpi = myPreferences.getLong("LASTSHOWEDSPI", 0);

				Iterator<Map.Entry<Long, p2000Message>> iter = toAddMessageSet.entrySet().iterator();


				while(iter.hasNext()) {
					Map.Entry<Long, p2000Message> entry = iter.next();

					long currentKey = entry.getKey();

					if(currentKey > lastShowedSpi) {
						lastShowedSpi = currentKey;
					}

					currentMessageSet.put(currentKey, entry.getValue());
					myLogging.log("@addall adding: " + currentKey);
					// After each put, at most one entry is removed. For example, with a maximum of
					// 100, a 101st entry removes the smallest key, which may be the key just
					// added.
					if(currentMessageSet.size() > defaultSettings.maxSize) {
						myLogging.log("@addall remove: " + currentMessageSet.firstKey());
						currentMessageSet.remove(currentMessageSet.firstKey());
					}
				}

				// The marker is saved before the file is written, so it advances even if the write
				// below fails.
				myPreferences.setLong("LASTSHOWEDSPI", lastShowedSpi);

				try{
					myLogging.log("Write to file #1");
					// write to file
					File myFile = new File(myContext.getFilesDir(), defaultSettings.storeFilename);

					Gson gson = new GsonBuilder().create();

					String jsonString = gson.toJson(currentMessageSet);

					// Opening with append set to false replaces the whole file with the merged
					// set.
					try (BufferedWriter myBufferedWriter = new BufferedWriter(new FileWriter(myFile,false))) {
						myBufferedWriter.write(jsonString);
					}
				} catch(IOException ioe) {
					myLogging.log(ioe.toString());
				}
			} else {
				myLogging.log("Empty messageset ?? should not happen");
			}

			return currentMessageSet;
		}

		@Override
		protected void onPostExecute(TreeMap<Long, p2000Message> result) {
			myLogging.log("@addall set was " + messageSet.size());
			// The merged set replaces whatever set is current when the task finishes, including
			// one installed by a load or clear while it ran.
			messageSet = new TreeMap<Long, p2000Message> (result);
			myLogging.log("@addall resulting size " + messageSet.size());
		}
	}



	/**
	 * Callback used by getAll; it receives the same map instance the store now holds.
	 */
	public interface messageStoreEvents {
		void onMessages(TreeMap<Long, p2000Message> _messageSet);
	}
}
