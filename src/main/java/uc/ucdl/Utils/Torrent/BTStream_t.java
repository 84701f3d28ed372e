/*
 * Holds a byte buffer and the read cursor that BTDecoder advances.
 */
package uc.ucdl.Utils.Torrent;

public class BTStream_t
{
	public byte [] mBuf = null;
	public int mCur = 0;
	public int mMax = 0;
}
