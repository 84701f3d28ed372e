/*
 * Defines the node types of a decoded bencode tree and static helpers to create, type-check and
 * navigate them. Each node carries an mType tag, and the Cast helpers return null unless the tag
 * matches, so callers can chain lookups and test once for null. Dictionaries hold parallel key and
 * value lists kept sorted in byte order: btDict_Add inserts by binary search and btDict_Find
 * searches the same way. btObject_Val walks a slash-separated path through nested dictionaries and
 * lists.
 */
package uc.ucdl.Utils.Torrent;

import java.util.ArrayList;
import java.util.List;

public class BTParserType
{
	/**
	 * Type tags stored in mType; the Cast helpers compare against these values.
	 */
	public static final int   BT_STRING  = 0;
	public static final int   BT_INTEGER = 1;
	public static final int   BT_LIST    = 2;
	public static final int   BT_DICT    = 3;
	
	public static abstract class BTObject { public int mType = 0; }
	public static class BTString extends BTObject
	{
		int bufsize = 0;
		byte []mBuf = null;
		
		public BTString()
		{
			mType = BT_STRING;
		}
	};
	
	public static class BTInteger extends BTObject
	{
		long mVal = 0;
		
		public BTInteger()
		{
			mType = BT_INTEGER;
		}
	};
	
	public static class BTList extends BTObject 
	{
		List<BTObject> mObjArr = new ArrayList<BTObject> ();
		
		public BTList()
		{
			mType = BT_LIST;
		}
	};
	
	public static class BTDict extends BTObject 
	{
		/**
		 * Entry count used as the search bound; after each successful add it equals the size of
		 * both lists.
		 */
		int mlen = 0;
		int mDictsize = 0;
		/**
		 * Kept in ascending btString_cmp order, with each value at the same index in mValueArr.
		 */
		List<BTString> mKeyArr  = new ArrayList<BTString> ();
		List<BTObject> mValueArr = new ArrayList<BTObject> ();

		public BTDict()
		{
			mType = BT_DICT;
		}
	};
	
	/* cast base type */
	public static BTInteger btInteger_Cast(BTObject btobj)
	{
		return (btobj == null) ? null : (btobj.mType != BT_INTEGER) ? null : (BTInteger) btobj;
	}
	public BTInteger btInteger_Create(BTInteger i)
	{
		return (i==null) ? new BTInteger() : i;
	}
	public static void btInteger_Destroy(BTInteger i)
	{
	}

	public static BTString btString_Cast(BTObject btobj)
	{
		return (btobj == null) ? null : (btobj.mType != BT_STRING) ? null : (BTString) btobj;
	}

	public static BTString btString_Create()
	{
		BTString btStr = new BTString();
		btStr.mType = BT_STRING;
		return btStr;
	}

	public static BTString btString_Create_Str(byte []str)
	{
		BTString btStr = btString_Create();
		btStr.mBuf = str;
		return btStr;
	}

	public static void btString_destroy(BTString btStr)
	{
	}
	
	public char [] btString_Buf(BTString btStr)
	{
		return null;
	}

	/**
	 * Compares bytes as signed Java values; when one string is a prefix of the other, the shorter
	 * one sorts first. Example: ab against abc compares two equal bytes, then returns along, which
	 * is -1.
	 */
	public static int btString_cmp(BTString str1, BTString str2)
	{
		int len = str1.mBuf.length;
		int ret = 0;
		int along = 0;

		if (str1.mBuf.length > str2.mBuf.length)
		{
			len = str2.mBuf.length;
			along = 1;
		}
		else
		{
			len = str1.mBuf.length;
			along = (str1.mBuf.length < str2.mBuf.length) ? -1 : 0;
		}

		int i;
		for (i=0; i<len; i++)
		{
			if (str1.mBuf[i] > str2.mBuf[i])
			{
				ret = 1;
				break;
			}
			else if (str1.mBuf[i] < str2.mBuf[i])
			{
				ret = -1;
				break;
			}
		}

		return (i == len) ? along : ret;
	}

	public static void btString_SetBuf(BTString btStr, byte [] buf)
	{
		btStr.mBuf = buf;
	}
	
	public static BTList btList_Cast(BTObject btobj)
	{
		return (btobj == null) ? null : (btobj.mType != BT_LIST) ? null : (BTList) btobj;
	}

	public static BTList btList_Create()
	{
		BTList btList = new BTList();
		btList.mType = BT_LIST;
		return btList;
	}

	public static int btList_Add(BTList btObjArr, BTObject object)
	{
		if (btObjArr.mType != BT_LIST)
			return -1;

		btObjArr.mObjArr.add(object);
		
		return 0;
	}

	public static BTDict btDict_Cast(BTObject btobj)
	{
		return (btobj == null) ? null : (btobj.mType != BT_DICT) ? null : (BTDict) btobj;
	}

	public static BTDict btDict_Create()
	{
		BTDict btDict = new BTDict();
		btDict.mType = BT_DICT;
		return btDict;
	}

	public static void btDict_Destroy(BTDict btDict)
	{
	}

	// keeps keys sorted; len is the insertion position, ipos the old entry count
	public static int btDict_Add (BTDict btDict, BTString pKey, BTObject pVal)
	{
		int len = 0;
		int ipos = 0;

		ipos = btDict.mlen;
		btDict.mlen++;

		if (btDict.mKeyArr.size() > 0)
		{
			int lo = 0;
			int hi = ipos;
			len = ipos;
			// Binary search in which len tracks the smallest index whose key is greater than pKey,
			// or ipos if none is. Example: with keys a and c, adding b gives ipos 2; the middle
			// index 1 compares b<c, so len becomes 1; then index 0 compares b>a, so lo becomes 1,
			// b goes in at 1, and c shifts to 2.
			while (lo < hi)
			{
				int i = (lo+hi) / 2;
				int ret = btString_cmp(pKey, btDict.mKeyArr.get(i));
				if (ret == 0)
				{
					//Found key, return failed
					btDict.mlen--;
					return -1;
				}
				else if (ret < 0)
				{
					len = i; 
					hi = i;
				}
				if (ret > 0)
				{
					lo = i+1;
				}
			}

			// Grows both lists by one, then shifts the entries from len upward to open the slot.
			btDict.mKeyArr.add(null);
			btDict.mValueArr.add(null);
			for (int i=ipos-1; i>=len; i--)
			{
				btDict.mKeyArr.set(i+1, btDict.mKeyArr.get(i));
				btDict.mValueArr.set(i+1, btDict.mValueArr.get(i));
			}
			btDict.mKeyArr.set(len, pKey);
			btDict.mValueArr.set(len, pVal);
		}
		else
		{
			btDict.mKeyArr.add(pKey);
			btDict.mValueArr.add(pVal);
		}

		return 0;
	}
	
	public static BTObject btDict_Find (BTDict btDict, BTString pKey)
	{
		int lo = 0;
		int hi = btDict.mlen;
		// Relies on the sorted order and on the mlen count that btDict_Add maintains.
		while (lo < hi)
		{
			int i = (lo+hi) / 2;
			int ret = btString_cmp(pKey, btDict.mKeyArr.get(i));
			if (ret == 0)
			{
				return btDict.mValueArr.get(i);
			}
			if (ret < 0) 
				hi = i;
			if (ret > 0)
				lo = i+1;
		}
		return null;
	}
	
	// index is a '/'-separated path of dictionary keys and list positions
	public static BTObject btObject_Val(BTObject btObj, byte []index)
	{
		BTObject esenval = null;
		int j = 0;
		// i runs one past the end so that the last segment is handled like one ending in '/'.
		// Example: info/piece length looks up info in the root dictionary, then piece length in
		// that result.
		for (int i=0; i<=index.length; i++)
		{
			if (i >= index.length || index[i] == '/')
			{
				int len = i-j;
				byte []buf = new byte[len];
				System.arraycopy(index, j, buf, 0, len);
			
				if (btObj.mType == BT_LIST )
				{
					String tmp = new String(buf);
					// A segment applied to a list must be a decimal index; any other text makes
					// parseInt throw.
					int n = Integer.parseInt(tmp);
					BTList btList = btList_Cast(btObj);
	
					if (n < 0 || n >= btList.mObjArr.size())
						return null;

					esenval = btList.mObjArr.get(n);
				}
				else if (btObj.mType != BT_DICT)
				{
					return null;
				}  
				else
				{
					BTDict btDict = btDict_Cast(btObj);
					BTString btStr = btString_Create();
					btString_SetBuf(btStr, buf);
					esenval = btDict_Find(btDict, btStr);
				}

				// Stops on a missing key or at the last segment; a scalar reached partway through
				// the path returns null on the next segment.
				if ((esenval == null) || (i == index.length)) 
					break;
				btObj = esenval;
				j = i+1;
			}
		}
		return esenval;
	}

	public static class BTDictIt
	{
		BTDict mBTDict = null;
		int mIndex = 0;
	}
};
