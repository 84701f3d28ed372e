/*
 * A mutable holder for two ints, two objects and a boolean result that defaults to false.
 */
package uc.ucdl.Common;

public class FuncParam {
	
	public int mParam1;
	public int mParam2;
	
	public Object mObj1;
	public Object mObj2;
	
	public boolean mRetVal = false;
	
}
