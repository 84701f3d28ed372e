package uc.ucdl.Common;

/**
 * The one-argument openURL leaves the choice of tab to the implementation.
 */
public interface UCWebInvoker 
{
	/**
	 * 以公用的方式打开指定的URL
	 * @param url
	 */
	void openURL(String url);
	
	/**
	 * 以指定的方式打开URL
	 * @param url
	 * @param newTab 是否在新的标签页打开
	 */
	void openURL(String url, boolean newTab);
}
