/*
 * Android backup agent that saves and restores the JSON profile file through the platform backup
 * service. On backup it reads the whole file and pulls the experience number out of the text. It
 * uploads only when there is no earlier state, or when that number has grown since the value kept
 * in the state file. On restore it scans every entity, ranks the candidates by key, writes the
 * best profile back and records new state. Both paths depend on the file path that onCreate sets.
 */
package com.zalvera.integrations;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UTFDataFormatException;

public class BackupAgentImpl extends BackupAgent {
	
	/**
	 * Key of the older entity format, read on restore as int xp, a discarded UTF string, then the
	 * profile as a UTF string; backup only deletes it.
	 */
	static final String APP_DATA_KEY = "profile";
	/**
	 * Prefix of the current entity key; the user id from BalibooAppMetr is appended to form each
	 * user's own key.
	 */
	static final String APP_DATA_KEY_NEW = "pr2user";

	/**
	 * Written first in every state file; compareStateFile compares xp for any stored version of at
	 * least AGENT_VERSION.
	 */
	static final int AGENT_VERSION_NEW = 2;
	static final int AGENT_VERSION = 1;
	
	File _dataFile;
	String _profile;
	/**
	 * Experience parsed from the profile, or 0 when the field is absent or unparsable; compared
	 * with the state file to decide whether to upload.
	 */
	int _xp = 0;
	

    @Override
    public void onCreate()
    {
    	_dataFile = new File(getInternalFilesStoragePath(), "UserProfile.json");
    }

	@Override
	public void onBackup (ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException 
			{
		Log.d("AndroidBackup", "#onBackup");
		if(IntegrationConfig.BACKUP_ENABLED == false){
			Log.d("AndroidBackup", "Backup skipped - disabled by config");
		} else{
			try {
				RandomAccessFile file = new RandomAccessFile(_dataFile, "r");
				Log.d("AndroidBackup", "Profile filename: " + _dataFile);
				byte[] profileBytes = new byte[(int)file.length()];
				file.read(profileBytes);
				try{
					file.close();
				} catch(Exception e){
					// just ignore it
				}
				_profile = new String(profileBytes, "UTF-8");
				extractXp(_profile);

				// With no previous state (first backup) it always uploads; otherwise it uploads
				// only when compareStateFile reports growth.
				boolean needBackup = (oldState == null);
				if(!needBackup){
					needBackup = compareStateFile(oldState);
				}
				
				if(needBackup){
					
					//
					// v3 version
					//
					ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
					DataOutputStream outWriter = new DataOutputStream(bufStream);

					// Entity layout: int xp, int marker, int profile length, raw profile bytes;
					// onRestore reads them back in this order and rejects entities with another
					// marker.
					outWriter.writeInt(_xp);
					outWriter.writeInt(0x00F3C900);
					
					String userId = BalibooAppMetr.getUserId();
					outWriter.writeInt(profileBytes.length);
					outWriter.write(profileBytes, 0, profileBytes.length);

					// Example: user id "abc" gives key "pr2userabc", which onRestore ranks above
					// any other pr2user key.
					String userKey = APP_DATA_KEY_NEW + userId;
					
					// Flatten!
					byte[] buffer = bufStream.toByteArray();
					int len = buffer.length;
					data.writeEntityHeader(userKey, len);
					data.writeEntityData(buffer, len);
					
					//
					// Old version
					//
					data.writeEntityHeader(APP_DATA_KEY, -1);
					Log.d("AndroidBackup", "Backup committed");
				} else {
					Log.d("AndroidBackup", "Backup skipped - no pending changes");
				}
				
				// State is written even when the upload was skipped, so the next comparison uses
				// the current xp; when an exception is caught below, it is not written.
				writeStateFile(newState);
				

			} catch (UTFDataFormatException e) {
				Log.w("AndroidBackup", "Profile string is too long");
				Log.w("AndroidBackup", "Backup failed", e);
			} catch(FileNotFoundException e){
				Log.w("AndroidBackup","Error while trying to read the profile");
				Log.w("AndroidBackup", "Backup failed", e);
			} catch(Exception e) {
				Log.w("AndroidBackup", "Backup failed", e);
			}
		}
	}

	
	// return true when backup is needed. False otherwise.
	boolean compareStateFile(ParcelFileDescriptor oldState) {
		// Defaults to true, so a short or unreadable state file (the IOException is swallowed)
		// leads to a fresh backup.
		boolean result = true;
		FileInputStream instream = new FileInputStream(oldState.getFileDescriptor());
		DataInputStream in = new DataInputStream(instream);
		try {	
			int stateVersion = in.readInt();
			Log.d("AndroidBackup", "Compare state: state version is " + stateVersion);
			if(stateVersion < AGENT_VERSION){
				Log.d("AndroidBackup", "Compare state: state version is bigger then current AGENT_VERSION");
			} else {
				// Get backed up state data
				int xp = in.readInt();
				Log.d("AndroidBackup", "Compare state (read/current): " + xp + "/" + _xp);
				// Example: stored 100 and current 150 gives true; stored 150 and current 150 gives
				// false, so an equal or smaller xp skips the upload.
				result = (xp < _xp);
			}
		} catch (IOException e) {
		} finally {
			try{in.close(); instream.close();}catch(Exception e){/* just ignore */}
		}

		return result;
	}
	
	void writeStateFile(ParcelFileDescriptor stateFile) throws IOException {

		FileOutputStream outstream = new FileOutputStream(stateFile.getFileDescriptor());
		DataOutputStream out = new DataOutputStream(outstream);
		// write current state
		out.writeInt(AGENT_VERSION_NEW);
		out.writeInt(_xp);
		
		try{
			out.close();
			outstream.close();
		}catch(Exception e){
			// just ignore it
		}
	}

	@Override
	public final void onRestore (BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException 
			{
		Log.d("AndroidBackup", "#onRestore");
		if(IntegrationConfig.BACKUP_ENABLED == false){
			Log.d("AndroidBackup", "Backup skipped - disabled by config");
		} else {		

			// Rank of the candidate chosen so far: 1 for the old key, 2 for another pr2user key, 3
			// for this user's exact key; a higher rank always replaces a lower one.
			int chosenRank = 0;
			byte[] readProfile = null;
			int readXp = 0;
			
			String userId = BalibooAppMetr.getUserId();
			
			String userKey = APP_DATA_KEY_NEW + userId;
			Log.d("AndroidBackup", "UserKey = " + userKey);
			
			int dataSize;
			byte[] dataBuf;
			
			try{
				// An exception anywhere in the loop ends the scan but keeps the candidate chosen
				// before it.
				while(data.readNextHeader()){
					String key = data.getKey();
					dataSize = data.getDataSize();
					if(APP_DATA_KEY.equals(key)){
						dataBuf = new byte[dataSize];
						// Read the entity data into the data buffer
						data.readEntityData(dataBuf, 0, dataSize);
						ByteArrayInputStream baStream = new ByteArrayInputStream(dataBuf);
						DataInputStream in = new DataInputStream(baStream);
						int xp = in.readInt();
						in.readUTF();
						String prof = in.readUTF();
						if(chosenRank < 1){
							readProfile = prof.getBytes("UTF-8");
							readXp = xp;
							chosenRank = 1;
						}
					} else if (userKey.equals(key)){
						Log.d("AndroidBackup", "UserKey found");
						dataBuf = new byte[dataSize];
						// Read the entity data into the data buffer
						data.readEntityData(dataBuf, 0, dataSize);
						ByteArrayInputStream baStream = new ByteArrayInputStream(dataBuf);
						DataInputStream in = new DataInputStream(baStream);
						int xp = in.readInt();
						int magic = in.readInt();
						if(magic != 0x00F3C900){
							Log.d("AndroidBackup", "Invalid backup format");
						} else {
							int length = in.readInt();
							if(length > 0){
								byte[] prof = new byte[length];
								in.read(prof, 0, length);
								if(chosenRank < 3){
									readProfile = prof;
									readXp = xp;
									chosenRank = 3;
								}
							}
						}
					} else if (key != null && key.startsWith(APP_DATA_KEY_NEW)){
						Log.d("AndroidBackup", "Alternative UserKey found");
						dataBuf = new byte[dataSize];
						// Read the entity data into the data buffer
						data.readEntityData(dataBuf, 0, dataSize);
						ByteArrayInputStream baStream = new ByteArrayInputStream(dataBuf);
						DataInputStream in = new DataInputStream(baStream);
						int xp = in.readInt();
						int magic = in.readInt();
						if(magic != 0x00F3C900){
							Log.d("AndroidBackup", "Invalid backup format");
						} else {
							int length = in.readInt();
							if(length > 0){
								byte[] prof = new byte[length];
								in.read(prof, 0, length);
								// Among other pr2user entities the largest xp wins, e.g. xp 80
								// then 120 keeps 120, but none replaces this user's own entity.
								if(chosenRank < 2 || (chosenRank == 2 && xp > readXp)){
									readProfile = prof;
									readXp = xp;
									chosenRank = 2;
								}
							}
						}
					} else {
						Log.d("AndroidBackup", "Restore skipped - unknown APP_DATA_KEY");
						// Unknown entities still have to be skipped so that readNextHeader can
						// move on.
						data.skipEntityData();
					}
				}

			}catch(Exception e){
			}
							
			// When no usable candidate was found, nothing is written and the existing profile file
			// stays as it is.
			if(chosenRank > 0){
				try{
					FileOutputStream fos = new FileOutputStream(_dataFile);
					if(readProfile != null){
						fos.write(readProfile);
					}
					fos.close();
					Log.d("AndroidBackup", "Restore commited");
					_xp = readXp;
					_profile = new String(readProfile, "UTF-8");
					writeStateFile(newState);
				} catch (IOException e){
					Log.w("AndroidBackup", "Error writing to internal storage", e);
					Log.w("AndroidBackup", "Restore failed");
				}
			}

		}
	}


	void extractXp(String s)
	{
		// Reset first, so a missing field or a parse error leaves 0.
		_xp = 0;

		try {
			String pattern = "\"experience\":";
			int start = s.indexOf(pattern);
			if (start >= 0) {
				start += pattern.length();
				int end1 = s.indexOf(",", start);
				int end2 = s.indexOf("}", start);
				if (end1 >= 0 || end2 >= 0) {
					// take the nearest delimiter that was actually found
					int end = (end1 < 0 || (end2 >= 0 && end2 < end1)) ? end2 : end1;
					String xpStr = s.substring(start, end);
					Log.d("AndroidBackup", "Trying to extract int xp from string: \"" + xpStr + "\"");
					_xp = Integer.parseInt(xpStr);
					Log.d("AndroidBackup", "State extracted from profile: " + _xp);
				}
			}
		} catch (Exception e) {
			Log.w("AndroidBackup", "State extraction from profile failed");
		}
	}

	String getInternalFilesStoragePath() {
		String res = "";

		try {
			File intFileDir = getFilesDir();
			if (intFileDir != null) res = intFileDir.getAbsolutePath();
		} catch (Exception e) {
		}

		// Fallback when getFilesDir fails or returns null; e.g. data dir /data and package p give
		// /data/data/p/files.
		if (res.equals("")) {
			File dataDir = Environment.getDataDirectory();
			String basePath = "/data";
			if (dataDir != null) {
				basePath = dataDir.getAbsolutePath();
			}
			String packageName = getPackageName();
			res = basePath + "/data/" + packageName + "/files";
		}

		return res;
	}
}
