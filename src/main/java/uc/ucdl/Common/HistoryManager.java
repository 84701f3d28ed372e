/*
 * Keeps a most-recent-first list of strings and stores it in an app-private file. The file holds a
 * varint count followed by that many length-prefixed strings, written and read with protobuf coded
 * streams. The constructor loads the file once, and every change rewrites the whole file.
 */
package uc.ucdl.Common;

import android.content.Context;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HistoryManager {

	private Context mContext;
	private List<String> mHistory = new ArrayList<String>();
	private static final String HISTORY_FILE = "ucdl_history.data";
	
	public HistoryManager(Context context) {
		mContext = context;
		readHistory();
	}
	
	/**
	 * Puts newItem at index 0 and saves; it returns false, without writing, only when the item is
	 * already first. For example, [b, a] plus a gives [a, b], and a new item c gives [c, b, a].
	 */
	public boolean addNewItem(String newItem){
		boolean modified = false;
		if(mHistory.contains(newItem)){
			int index = mHistory.indexOf(newItem);
			if(index!=0){
				modified = true;
				mHistory.remove(index);
				mHistory.add(0, newItem);
				writeHistory();
			}
		}else{
			modified = true;
			mHistory.add(0, newItem);
			writeHistory();
		}
		return modified;
	}
	
	public void clearHistory() {
		mHistory.clear();
		writeHistory();
	}
	
	public String[] getHistoryStrings(){
		int hisListLen = mHistory.size();
		// Returns null, not an empty array, when there is no history.
		return hisListLen == 0?null:mHistory.toArray(new String[hisListLen]);
	}
	
	private void readHistory(){
		try {
			// On first run the file does not exist yet, so the exception is printed and the list
			// stays empty.
			FileInputStream fis = mContext.openFileInput(HISTORY_FILE);
			try {
				CodedInputStream cis = CodedInputStream.newInstance(fis);
				// Reads in the same untagged order that writeHistory writes: the count first, then
				// the strings.
				int hisLen = cis.readInt32();
				for(int i=0; i<hisLen; i++){
					mHistory.add(cis.readString());
				}
			} finally {
				fis.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void writeHistory(){
		int hisListLen = mHistory.size();
		try {
			// MODE_PRIVATE replaces the file's contents, so the stored list always matches
			// mHistory.
			FileOutputStream fos = mContext.openFileOutput(HISTORY_FILE, Context.MODE_PRIVATE);
			try {
				CodedOutputStream cos = CodedOutputStream.newInstance(fos);
				cos.writeInt32NoTag(hisListLen);
				if(hisListLen>0){
					String[] his = mHistory.toArray(new String[hisListLen]);
					mHistory = new ArrayList<String>(Arrays.asList(his));
					for(int i=0; i<hisListLen; i++){
						cos.writeStringNoTag(his[i]);
					}
				}
				// CodedOutputStream buffers its output, so it must be flushed before the file
				// stream is closed or the tail of the data is lost.
				cos.flush();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
