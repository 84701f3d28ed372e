/*
 * Static helpers for a download client that classify download links by scheme (http, ucbt,
 * thunder, ftp, ed2k, flashget), unwrap Base64-wrapped thunder and flashget links into plain URLs,
 * derive a file name and size from them, and slice URLs into host, path and query parts. A second
 * group reads the active Android connection through ConnectivityManager to report connectivity, an
 * APN name or id, and a coarse net type. The protocol codes returned by getProtocolType are the
 * same integers that getFileNameFromUrl(int, ...), getProtocolHeaderLen and getProtocolTypeDesc
 * switch on, so the four must stay in step. Only constants are held, so calls share no state; many
 * methods catch exceptions and return an empty string, null, zero or an unknown code instead.
 */
package uc.ucdl.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import uc.ucdl.Common.FuncParam;

/**
 * Final holder of static methods and constants; nothing in it is instantiated.
 */
public final class NetUtils
{
    // 2G，3G网络(APN_UNINET,APN_CMNET,APN_3GNET,APN_CTNET,APN_CTC),WIFI
    public static final int NET_TYPE_WIFI = 2;
    /**
     * Net type codes returned by getApnNetType: WAP, direct net, WIFI, or -1 when the APN code is
     * not recognised.
     */
    public static final int NET_TYPE_NET = 1;
    public static final int NET_TYPE_WAP = 0;
    public static final int NET_TYPE_UNKNOWNED = -1;

    // APN_CTNET,APN_CTWAP,APN_CTC: China Telecom
    public static final int APN_CMWAP = 1;
    /**
     * APN codes produced by getApnID from the APN name of the active mobile network; 0 stands for
     * WIFI and -1 for any name that is not matched.
     */
    public static final int APN_CMNET = 2;
    public static final int APN_UNIWAP = 3;
    public static final int APN_UNINET = 4;
    public static final int APN_3GWAP = 5;
    public static final int APN_3GNET = 6;
    public static final int APN_CTC = 7;
    public static final int APN_CTWAP = 8;                    // 中国电信手机wap
    public static final int APN_CTNET = 9;                    // 中国电信上网卡net
    public static final int APN_WIFI = 0;                   // WIFI
    public static final int APN_UNKNOWNED = -1;             // 未知APN

    // 每个URL解析最多读取的内容长度，必须限制，否则错误的页面会导致内存溢出
    public static final int CONST_MAX_CONTENT_LEN = (1024*1024); // 1MB

    /**
     * Decimal, not 1024-based, thresholds: 1000 and 1000000.
     */
    public static final int CONST_READABLE_KB_SIZE = 1000;
    public static final int CONST_READABLE_MB_SIZE = 1000000;

    // 从URL中提取文件名
    // 提取文件名的功能看起来简单，但其实很复杂，要考虑各种协议的url
    // flag: 协议类型
    public static String getFileNameFromUrl(int flag, String sUrl, int maxLen)
    {
        // Dispatches on the protocol code from getProtocolType: 4 reads the ed2k |file| field, 0
        // and 3 parse the URL path directly, and 2 and 6 first unwrap the Base64 payload into a
        // plain URL and then parse that. Code 1 and any unknown code give an empty string.
        String result;

        if (flag == 4)  // ed2k
        {
            result = getFileNameFromED2K(sUrl, maxLen);
        }
        else if (flag == 0 || flag == 3)  // http, ftp
        {
            result = getFileNameFromUrl(sUrl, maxLen);
        }
        else if (flag == 2 || flag == 6)  // thunder, flashget
        {
            String tmpUrl;

            // The flashget unwrap is asked to URL-decode the inner address as well, so its percent
            // escapes are resolved before the name is taken.
            if (flag == 2)
                tmpUrl = getUrlFromThunder(sUrl);
            else
                tmpUrl = getUrlFromFlashGet(sUrl, true);

            // An empty result means the link did not unwrap, and it is passed on as an empty name
            // rather than parsed.
            if (tmpUrl != null && tmpUrl.length() > 0)
                result = getFileNameFromUrl(tmpUrl, maxLen);
            else
                result = "";
        }
        else
            result = "";

        return result;
    }

    // 从URL中提取文件名功能实现
    public static String getFileNameFromUrl(String sUrl, int maxLen)
    {
        // Takes the last path segment as the name and ignores any query; a URL ending in '/' gives
        // index.html. Null or empty input (charAt(-1)) and any other exception are logged and give
        // an empty string. The name is then shortened to maxLen, keeping the extension when there
        // is room; maxLen <= 0 means no limit.
        String fileName = "";
        int l=0, r=0;
        int tmpPos, thePos;
        int pos1;

        try
        {
            // 1. 两种情况需要分别处理：
            //   http://www.aaa.com/test/test.asp?==1#&&a=0
            // 或者 http://www.aaa.com/test/?==1#&&a=0，对于这种情形则忽略参数值


            // 先对UTF-8或者ASCII编码进行转换
            String tmp = URLDecoder.decode(sUrl.trim());

            // The trailing-slash test runs on the decoded, trimmed text, while the '?' and '/'
            // searches that follow run on the raw sUrl, so their indices refer to the undecoded
            // string.
            if (tmp.charAt(tmp.length()-1) == '/')  // 检查是不是以/结尾
                return "index.html";  // 的确没有文件名，则返回index.html

            // 找到?号, 如果存在
            thePos = sUrl.indexOf('?');  // 只有找到了?号才处理
            if (thePos > 0)
            {
                // 寻找离?最近的左边的/号
                tmpPos = sUrl.indexOf('/');
                // indexOf gives -1 when there is no '/' and 0 when the string starts with one;
                // both cases return the default name.
                if (tmpPos <= 0)  // 该情况不可能出现，严重错误
                    return "index.html";
                l = tmpPos;
                r = l;

                // 寻找?左边最近的/号，不能是没有任何/号
                while (thePos > l && l > 0)
                {
                    // r only takes values of l that were left of '?', so after the loop r < thePos
                    // unless the first '/' already lies past '?'; then the loop never runs and the
                    // name is everything after that '/'.
                    r = l;
                    l = sUrl.indexOf('/', l + 1);
                }

                // 如果处于情形一，则取/和到?号之间的子串
                if (thePos > r)
                    fileName = sUrl.substring(r + 1, thePos);
                else
                    fileName = sUrl.substring(r + 1);  // 取/到结尾（尾巴上是?号）
            }
            else  // 处于情形二：则取最后一个/后面的字符串
            {
                // Without a query the name is the decoded text after the last '/'; a '/' only at
                // index 0, or none at all, leaves the name empty.
                pos1 = sUrl.lastIndexOf('/');
                if (pos1 > 0)
                {
                    fileName = URLDecoder.decode(sUrl.substring(pos1 + 1));
                }
            }
        }
        catch(Exception e)
        {
            String err = CommonUtils.getExceptionMsg(e);
            UCDLData.e("getFileNameFromUrl() exception:" + err);
            return "";
        }

        // 检查文件名的长度，如果超过最大长度，则对长度进行缩减
        int len = fileName.length();

        // A name already within maxLen, or any name when maxLen <= 0, is returned as it is.
        if (maxLen <= 0 || len <= maxLen)
            return fileName;

        // 保留文件的后缀名
        int lastPoint = fileName.lastIndexOf('.');
        // With no dot, or a dot too early to keep the extension, the name is simply cut.
        if (lastPoint < 0 || lastPoint <= len - maxLen)  // 如果压根就没有.号直接为文件名，则直接取前面的子串
            fileName = fileName.substring(0, maxLen);
        else
        {
            // Reached only when the dot lies past index len - maxLen, which keeps lastPoint -
            // overChars - 1 from going negative. Example: a 20-character name with ".txt" at index
            // 16 and maxLen 15 has overChars 5, so the first 10 characters are kept and ".txt" is
            // appended, giving 14 characters.
            String mFormat = fileName.substring(lastPoint);
            int overChars = len - maxLen;  // 要减扣的多余字符
            fileName = fileName.substring(0, lastPoint-overChars-1) + mFormat;
        }

        return fileName;
    }

    /*
     * ED2K文件下载说明
     * -------------------------------
     * 假定提供一个ED2K地址为:
     * ed2k://|file|广告%20%20ATV-500Plus【大机】3级RS-500S倒车配合引角.JPG|258236|F5F49A213642F705F1FE8E290E4D1A65|/
     * 1. ED2K地址可以分为5部分：
     *   1.1 协议标识：ed2k://
     *   1.2 文件标识：|file|
     *   1.3 文件名: 广告%20%20ATV-500Plus【大机】3级RS-500S倒车配合引角.JPG
     *   1.4 文件大小：258236
     *   1.5 文件HASH值：F5F49A213642F705F1FE8E290E4D1A65
     */

    // 从ED2K URL中提取出文件名
    public static String getFileNameFromED2K(String sUrl, int maxLen)
    {
        // Returns the decoded text between "|file|" and the next '|', so the layout above gives
        // the name with each %20 turned into a space. A missing marker or closing bar returns an
        // empty string at once; an exception is logged and leaves the name empty. The same
        // extension-keeping cut as in getFileNameFromUrl follows.
        String fileName = "";
        int pos1, pos2;
        int len;

        try
        {
            // 先对UTF-8或者ASCII编码进行转换
            String tmp = URLDecoder.decode(sUrl.trim());

            pos1 = tmp.indexOf("|file|");
            if (pos1 < 0)
                return fileName;
            // Searching from pos1 + 6 skips the six characters of "|file|", so that marker's own
            // closing bar is not found.
            pos2 = tmp.indexOf('|', pos1 + 6);
            if (pos2 < 0)
                return fileName;

            fileName = tmp.substring(pos1 + 6, pos2);  // 6 => |file|
        }
        catch(Exception e)
        {
            String err = CommonUtils.getExceptionMsg(e);
            UCDLData.e("getFileNameFromED2K() exception:" + err);
        }

        // 检查文件名的长度，如果超过最大长度，则对长度进行缩减
        len = fileName.length();

        // As in the URL variant, maxLen <= 0 means no limit.
        if (maxLen <= 0 || len <= maxLen)
            return fileName;

        // 保留文件的后缀名
        int lastPoint = fileName.lastIndexOf('.');
        // With no dot, or a dot too early to keep the extension, the name is simply cut.
        if (lastPoint < 0 || lastPoint <= len - maxLen)  // 如果压根就没有.号直接为文件名，则直接取前面的子串
            fileName = fileName.substring(0, maxLen);
        else
        {
            // This branch only runs when the dot lies beyond len - maxLen, so the end index of the
            // kept prefix is not negative.
            String mFormat = fileName.substring(lastPoint);
            int overChars = len - maxLen;  // 要减扣的多余字符
            fileName = fileName.substring(0, lastPoint-overChars-1) + mFormat;
        }

        return fileName;
    }

    // 从ED2K URL中提取出文件大小
    public static long getFileSizeFromED2K(String sUrl)
    {
        // The size is the field after the name: in the example link pos2 is the bar that closes
        // the name and pos3 the next one, so "258236" is parsed to 258236. Any missing bar returns
        // 0; a non-numeric or overflowing field throws NumberFormatException, which is logged and
        // also gives 0.
        long ret = 0;
        int pos1, pos2, pos3;
        String tmp;
        String sizeTxt;

        try
        {
            // 先对UTF-8或者ASCII编码进行转换
            tmp = URLDecoder.decode(sUrl.trim());

            pos1 = tmp.indexOf("|file|");
            if (pos1 < 0)
                return 0;
            pos2 = tmp.indexOf('|', pos1 + 6);
            if (pos2 < 0)
                return 0;
            pos3 = tmp.indexOf('|', pos2 + 1);
            if (pos3 < 0)
                return 0;
            sizeTxt = tmp.substring(pos2 + 1, pos3);
            ret = Long.parseLong(sizeTxt);
        }
        catch (Exception e)
        {
            String err = CommonUtils.getExceptionMsg(e);
            UCDLData.e("getFileSizeFromED2K() exception:" + err);
        }

        return ret;
    }

    public static String getUrlFromThunder(String thunderUrl)
    {
        String result = "";
        byte[] tmpResult;
        String Content = "";
        String encoding = "";

        try
        {
            if (thunderUrl.regionMatches(true, 0, "thunder://", 0, 10))  // thunder://
            {
                Content = thunderUrl.substring(10);
                if (Content.length() > 4)
                {
                    tmpResult = Base64.decode(Content);

                    encoding = CommonUtils.judgeEncoding(tmpResult);

                    if (encoding != null)
                        result = new String(tmpResult, encoding);
                    else
                        result = new String(tmpResult, "GB2312");

                    // 解码后的内容形如 AA<url>ZZ
                    if (result.substring(result.length() - 2).equals("ZZ"))
                        result = result.substring(2, result.length() - 2);
                    else
                    {
                        // Only the trailing ZZ is checked; the two leading characters are dropped
                        // whatever they are.
                        UCDLData.e("getUrlFromThunder(): incorrect thnunder url");
                        result = "";
                    }
                }
            }
        }
        catch (Exception e)
        {
            result = "";
        }

        return result;
    }

    public static String getUrlFromFlashGet(String flashgetUrl, boolean whetherDecode)
    {
        String result = "";
        byte[] tmpResult;
        String Content = "";
        String encoding = "";
        int end;

        try
        {
            if (flashgetUrl.regionMatches(true, 0, "flashget://", 0, 11))  // flashget://
            {
                Content = flashgetUrl.substring(11);
                if (Content.length() > 20)
                {
                    tmpResult = Base64.decode(Content);

                    encoding = CommonUtils.judgeEncoding(tmpResult);

                    if (encoding != null && encoding.length() > 0)
                        result = new String(tmpResult, encoding);
                    else
                        result = new String(tmpResult, "GB2312");

                    end = result.lastIndexOf("[FLASHGET]");
                    if (end > 0)
                    {
                        result = result.substring(10, end); // 10 => [FLASHGET]
                        // The optional URL decode reuses the detected charset and is skipped when
                        // only the GB2312 fallback was used.
                        if (whetherDecode && encoding != null && encoding.length() > 0)
                            result = URLDecoder.decode(result, encoding);
                    }
                    else
                    {
                        UCDLData.w("getUrlFromFlashGet(): incorrect flashgget url");
                        result = "";
                    }
                }
            }
        }
        catch (Exception e)
        {
            String err = CommonUtils.getExceptionMsg(e);
            UCDLData.e("getUrlFromFlashGet() exception:" + err);
            result = "";
        }

        return result;
    }

    /**
     * url编码处理, 将字符串进行UTF-8编码
     * @param url String 要编码的url
     * @return 编码后的字符串
     */
    public static String urlEncode(String url)
    {
        // Copies ASCII letters, digits and the characters . - * _ \ / : ? & = @ # % unchanged and
        // percent-encodes every other char as UTF-8 through URLEncoder, so URL punctuation and
        // existing %XX escapes survive. Example: "a b/é" becomes "a+b/%C3%A9", since URLEncoder
        // writes a space as '+'. Null or empty input returns null, as does an unsupported charset.
        String tmp = null;
        StringBuilder newUrl = new StringBuilder("");

        if (url == null || url.length() <= 0)
            return tmp;

        try{
            int len = url.length();

            for (int i = 0; i < len; i++)
            {
                char c = url.charAt(i);

                if ((c >= 'a' && c <= 'z')
                        || (c >= 'A' && c <= 'Z')
                        || (c >= '0' && c <= '9')
                        || (".-*_\\/:?&=@#%".indexOf(c) >= 0))
                {
                    newUrl.append(c);
                }
                else
                {
                    tmp = URLEncoder.encode(String.valueOf(c), "UTF-8");
                    newUrl.append(tmp);
                }
            }

            tmp = newUrl.toString();

        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
            return null;
        }

        return tmp;
    }

    /** 判断当前网络是否已连接 */
    public static boolean isNetworkOk(Context ctx)
    {
        // True only when the active network reports isConnected. When there is no active network
        // the chained call throws and the catch turns that into false, as it does for a null
        // Context.
        boolean isOk = false;

        try
        {
            ConnectivityManager ConnMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (ConnMan == null)
                isOk = false;
            else
            {
                boolean result = ConnMan.getActiveNetworkInfo().isConnected();
                if (result)
                    isOk = true;
                else
                    isOk = false;
            }
        }
        catch (Exception e)
        {
            isOk = false;
        }
        return isOk;
    }

    /** 判断当前网络是否可用 */
    public static boolean isNetworkAvailable(Context ctx)
    {
        // Same pattern as isNetworkOk, but asks isAvailable instead of isConnected; no active
        // network also ends in false.
        boolean isAvailable = false;

        try
        {
            ConnectivityManager ConnMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (ConnMan == null)
                isAvailable = false;
            else
            {
                boolean result = ConnMan.getActiveNetworkInfo().isAvailable();
                if (result)
                    isAvailable = true;
                else
                    isAvailable = false;
            }
        }
        catch (Exception e)
        {
            isAvailable = false;
        }
        return isAvailable;
    }

    // 根据apn类型获取网络类型
    public static int getApnNetType(int apnInt)
    {
        // Groups the APN codes from getApnID: the five net APNs (CTC among them) become
        // NET_TYPE_NET, the four wap APNs NET_TYPE_WAP, and APN_WIFI NET_TYPE_WIFI; APN_UNKNOWNED
        // and any other value become NET_TYPE_UNKNOWNED.
        int result;

        switch (apnInt)
        {
            case NetUtils.APN_CMNET:
            case NetUtils.APN_UNINET:
            case NetUtils.APN_3GNET:
            case NetUtils.APN_CTC:
            case NetUtils.APN_CTNET:
                result = NET_TYPE_NET;
                break;
            case NetUtils.APN_CMWAP:
            case NetUtils.APN_UNIWAP:
            case NetUtils.APN_3GWAP:
            case NetUtils.APN_CTWAP:
                result = NET_TYPE_WAP;
                break;
            case NetUtils.APN_WIFI:
                result = NET_TYPE_WIFI;
                break;
            default:
                result = NET_TYPE_UNKNOWNED;
                break;
        }
        return result;
    }


    public static String getApnName(Context ctx)
    {
        // Gives a wifi type name or the raw mobile APN name, and falls back to "unknowned" when
        // there is no manager, no active network, no extra info, or an exception.
        String apnName = "";

        try
        {
            ConnectivityManager ConnMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (ConnMan == null)
                return "unknowned";  // 如果连ConnectivityManager对象都获取不了，则返回unknowned,待定

            NetworkInfo info = ConnMan.getActiveNetworkInfo();
            if (info == null)
                return "unknowned";

            // When the active network is not wifi, any connected WIFI network still wins and
            // returns "WIFI"; otherwise the active network's extra info is taken as the APN name.
            // When the active network is wifi, its type name is returned as reported.
            if (!info.getTypeName().equalsIgnoreCase("Wifi"))
            {
                NetworkInfo[] networkinfo = ConnMan.getAllNetworkInfo();
                for (int i = 0; i < networkinfo.length; i++)
                {
                    if (networkinfo[i].getTypeName().equalsIgnoreCase("WIFI")
                        && networkinfo[i].isConnected())
                    {
                        return "WIFI";
                    }
                }

                apnName = info.getExtraInfo();
                if (apnName == null)
                    return "unknowned";
                return apnName;
            }
            else
                apnName = info.getTypeName();
        }
        catch (Exception e)
        {
            String err = CommonUtils.getExceptionMsg(e);
            UCDLData.e("getApnName() error:" + err);
            apnName = "unknowned";
        }

        return apnName;
    }

    // 获取当前APN类型，包括对Wifi类型的判断
    public static int getApnID(Context ctx)
    {
        // Follows the same steps as getApnName, but maps the result to an APN code. Wifi detection
        // comes first; the mobile APN name from getExtraInfo is then matched case-insensitively,
        // so "CMWAP" and "cmwap" both give APN_CMWAP.
        String apnName;
        int apnInt;

        try
        {
            ConnectivityManager ConnMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (ConnMan == null)
                return APN_UNKNOWNED;  // 如果连ConnectivityManager对象都获取不了，则返回unknowned,待定

            NetworkInfo info = ConnMan.getActiveNetworkInfo();
            if (info == null)
                return APN_UNKNOWNED;

            if (!info.getTypeName().equalsIgnoreCase("Wifi"))
            {
                NetworkInfo[] networkinfo = ConnMan.getAllNetworkInfo();
                for (int i = 0; i < networkinfo.length; i++)
                {
                    if (networkinfo[i].getTypeName().equalsIgnoreCase("WIFI")
                        && networkinfo[i].isConnected())
                    {
                        return APN_WIFI;
                    }
                }
                apnName = info.getExtraInfo();
                if (apnName == null)
                    return APN_UNKNOWNED;
                if (apnName.equalsIgnoreCase("cmwap"))
                    apnInt = APN_CMWAP;
                else if (apnName.equalsIgnoreCase("cmnet"))
                    apnInt = APN_CMNET;
                else if (apnName.equalsIgnoreCase("uniwap"))
                    apnInt = APN_UNIWAP;
                else if (apnName.equalsIgnoreCase("uninet"))
                    apnInt = APN_UNINET;
                else if (apnName.equalsIgnoreCase("3gwap"))
                    apnInt = APN_3GWAP;
                else if (apnName.equalsIgnoreCase("3gnet"))
                    apnInt = APN_3GNET;
                else if (apnName.equalsIgnoreCase("CTC"))
                    apnInt = APN_CTC;
                else if (apnName.equalsIgnoreCase("ctwap"))
                    apnInt = APN_CTWAP;
                else if (apnName.equalsIgnoreCase("ctnet"))
                    apnInt = APN_CTNET;
                else if (apnName.equalsIgnoreCase("internet"))
                    apnInt = APN_WIFI;
                else
                    apnInt = APN_UNKNOWNED;  // 获取结果不知道

                // The name "internet" maps to APN_WIFI, so getApnNetType reports it as
                // NET_TYPE_WIFI; names that are not matched give APN_UNKNOWNED.
                return apnInt;
            }
            else
                return APN_WIFI;
        }
        catch (Exception e)
        {
            String err = CommonUtils.getExceptionMsg(e);
            UCDLData.e("getApnID() error:" + err);
            return APN_UNKNOWNED;
        }
    }

    // 从url中提取域名
    public static String getDomainFromUrl(String url)
    {
        String ret;

        int pos1 = url.indexOf("://");
        if (pos1 < 0)
            return null;

        int pos2 = url.indexOf('/', pos1 + 3);
        if (pos2 < 0)
            return null;

        ret = url.substring(pos1 + 3, pos2);

        return ret;
    }

    // 从url中提取待请求的部分
    public static String getReqPartFromUrl(String url)
    {
        String ret;

        int pos1 = url.indexOf("://");
        if (pos1 < 0)
            return null;

        int pos2 = url.indexOf('/', pos1 + 3);
        if (pos2 < 0)
            return null;

        ret = url.substring(pos2);

        return ret;
    }

    /**根据协议类型获取协议头长度
     * @param protocal 协议类型
     * @return 协议头长度，未知协议返回0
     */
    public static int getProtocolHeaderLen(int protocal)
    {
        // Lengths of the scheme prefixes for the codes from getProtocolType; code 5 and unknown
        // codes give 0, so substring(len) on an unrecognised URL keeps it whole.
        int len=0;
        switch (protocal)
        {
        case 6:
            len= 11;//flashget://
            break;
        case 2:
            len= 10;//thunder://
            break;
        case 1:
        case 0:
        case 4:
            len= 7;//http:// ucbt:// ed2k://
            break;
        case 3:
            len= 6;//ftp://
            break;
        default:
            break;
        }
        return len;
    }


    // 获取URL的类型
    public static int getProtocolType(String url)
    {
        int result = -1;

        if (url != null && url.length() > 0)
        {
            if (url.regionMatches(true, 0, "http://", 0, 7))
                result = 0;
            else if (url.regionMatches(true, 0, "ucbt://", 0, 7))
                result = 1;
            else if (url.regionMatches(true, 0, "thunder://", 0, 10))
                result = 2;
            else if (url.regionMatches(true, 0, "ftp://", 0, 6))
                result = 3;
            else if (url.regionMatches(true, 0, "ed2k://", 0, 7))
                result = 4;
            else if (url.regionMatches(true, 0, "flashget://", 0, 11))
                result = 6;
        }

        return result;
    }

    // 获取URL类型的描述
    public static String getProtocolTypeDesc(int idx)
    {
        // Display labels for the protocol codes; codes 2, 4 and 6 get Chinese labels. Every
        // unknown code, -1 included, is labelled HTTP.
        String result;

        switch (idx)
        {
            case 1:
                result = "BT";
                break;
            case 2:
                result = "迅雷";
                break;
            case 4:
                result = "电驴";
                break;
            case 6:
                result = "快车";
                break;
            case 3:
                result = "FTP";
                break;
            case 0:
            	result = "HTTP";
            	break;
            default:
                result = "HTTP";
                break;
        }
        return result;
    }

    // 检查地址是否是一个界面的url地址，有的标志是只有域名，没有接口地址或网页地址

    // 是则返回true，否则返回false
    public static boolean isDomainAddr(String url)
    {
        int nPos;

        if (url == null)
            return false;

        if (!url.regionMatches(true, 0, "http://", 0, 7))
            return false;

        // 域名至少必须包含一个.,如sina.com.cn,这个简单的检查只为了提升一点点速度
        nPos = url.indexOf(".");
        if (nPos < 0)
            return false;

        // 这个恐怕是最重要的判断了，它的判断方法是直接找第8个字符以后的"/"位置，
        // 如果存在"/"，且不是url的最后一个字符，则返回false，否则返回true
        // 其中的原理是很简单的，有"/"而且不在最后，则说明一定不是域名
        nPos = url.indexOf('/', 8);
        if (nPos < 0)
            return true;

        return (nPos == (url.length() - 1));
    }

    // 判断url是否是合法的http地址
    public static boolean isValidHttpUrl(String url)
    {
        int nPos;

        if (url == null)
            return false;

        if (!url.regionMatches(true, 0, "http://", 0, 7))
            return false;

        // 域名至少必须包含一个.,如sina.com.cn,这个简单的检查只为了提升一点点速度
        nPos = url.indexOf(".");
        if (nPos < 0)
            return false;

        // 直接找第8个字符以后的"/"位置，
        // 如果存在"/"，且不是url的最后一个字符，则返回true，否则返回false
        nPos = url.indexOf('/', 8);
        if (nPos < 0)
            return false;

        return !(nPos == (url.length() - 1));
    }


    // 检查服务器给的数据是不是 WAP转发的提示数据，如果是，则需要获取真实数据
    public static boolean isNeedRequestAgain(String contentType)
    {
        // A WML content type marks a gateway page instead of the file. The lowercase contains test
        // matches it anywhere in the header, e.g. "text/vnd.wap.wml; charset=utf-8". Null or empty
        // input gives false.
        if (contentType == null || contentType.length() <= 0)
            return false;

        String s = contentType.toLowerCase();
        if (s.contains("vnd.wap.wml") || s.contains("vnd.wap.wmlc"))
        {
            UCDLData.v("need request again...");
            return true;
        }

        return false;
    }

    // 获取WAP转发的URL
    public static String getUrlByWapHoldUp(String content)
    {
        if (content == null)
            return null;

        // 确定是要求URL所在的位置
        int pos1 = content.indexOf("<go href=\"");
        if (pos1 < 0)
            return null;

        int pos2 = content.indexOf("\"></go>", pos1 + 5); // 5 => <go h
        if (pos2 < 0)
            return null;

        // The start offset of 10 is the length of <go href=", so the opening quote is left out;
        // pos2 points at the closing quote, which is also left out.
        content = content.substring(pos1 + 10, pos2); // 10 => <go href="
        return content;
    }

    // 获取Http服务器和端口地址(此语句仅处理http)
    public static String getHostFromUrl(String url, boolean withPortFlag)
    {
        String result = null;
        int pos1, pos2;
        String tmpUrl;

        if (url != null && url.length() > 10)
        {
            tmpUrl = url.toLowerCase();
            pos1 = tmpUrl.indexOf("http://");
            if (pos1 < 0)
                return null;

            if (!withPortFlag)
            {
                // Only a colon before the first '/' starts a port.
                pos2 = tmpUrl.indexOf(':', "http://".length());
                int slash = tmpUrl.indexOf('/', "http://".length());
                // Starting both searches at index 7 skips the scheme's own colon, and pos2 > 7
                // rejects an empty host.
                if (pos2 > "http://".length() && (slash < 0 || pos2 < slash))
                    return url.substring("http://".length(), pos2);
            }

            // 以第一个/为地址的结束符号
            pos2 = url.indexOf('/', "http://".length());
            if (pos2 < 0)
                return null;

            result = url.substring("http://".length(), pos2);
        }

        return result;
    }

    /** 是否是网页文件类型 */
    public static boolean isWebFileType(String type)
    {
        // Compares a bare extension, without the dot, case-insensitively against the list: "HTML"
        // gives true, while ".html", null and empty give false.
        if (type == null || type.length() <= 0)
            return false;

        String[] webTypeSet = {
                "htm", "html", "wml", "asp", "jsp", "php", "shtml", "aspx",
                "perl", "cgi", "xhtml", "xml", "css"
        };

        int len = webTypeSet.length;
        for (int i = 0; i < len; i++)
        {
            if (webTypeSet[i].equalsIgnoreCase(type))
                return true;
        }

        return false;
    }

    /**根据关键字从url中取值
     * url:用户接收url串
     * key:关键字，取=号后面的，&符号前面的值
     * funcParam:用来接收关键字在url中的位置
     * */
    public static String getValueByKeyFromUrl(String url, String key, FuncParam funcParam)
    {
        // 此函数的意思是从一个GET请求和POST请求中根据指定参数名取得参数的值

        int pos1, pos2, pos3;
        // Finds the first case-insensitive occurrence of key anywhere in url, then the first '='
        // after it, and takes the value up to the next '&' or the end. Example: "a.php?id=5&x=1"
        // with key "id" gives "5", mParam1 6 (start of the key) and mParam2 10 (the '&'). The
        // value keeps its original case because it is cut from url, not from the lowercased copy.
        // Null or empty url or key returns null.
        String ret;
        String v1, v2;

        if (url == null || url.length() <= 0 || key == null || key.length() <= 0)
            return null;

        ret = null;

        v2 = key.toLowerCase();

        // 获取大小写不敏感的关键字
        v1 = url.toLowerCase();
        pos1 = v1.indexOf(v2);
        if (pos1 < 0)  // 没找到
            return null;

        pos2 = v1.indexOf('=', pos1 + 1);
        if (pos2 < 0)
            return null;

        pos3 = v1.indexOf('&', pos2 + 1);

        if (pos3 < 0)  // 一直到结尾
        {
            ret = url.substring(pos2 + 1); // 直接取到串尾
            if (funcParam != null)
            {
                funcParam.mParam1 = pos1;
                // At the end of the string this equals url.length(), so mParam2 is always the
                // exclusive end of the value.
                funcParam.mParam2 = pos2 + 1 + ret.length();
            }
        }
        else  // 只取从pos2到pos3的中间不包括&的子串
        {
            ret = url.substring(pos2 + 1, pos3);
            if (funcParam != null)
            {
                funcParam.mParam1 = pos1;
                funcParam.mParam2 = pos3;
            }
        }

        return ret;
    }

    // 从URL中获取父路径
    // 找到最后一个/，然后用等于?号的先决条件为：?号不能在/号前面，其他情况无所谓
    // 如：http://a.b.com:8998/ 返回http://a.b.com:8998
    // http://a.b.com:8998/a.txt 返回http://a.b.com:8998
    public static String getUrlParentPath(String url)
    {
        try
        {
            if (url == null || url.length() <= 0)
                return null;

            int pos1 = url.lastIndexOf('/');
            if (pos1 < 0)
                return null;

            int pos2 = url.lastIndexOf('?');
            if (pos2 < 0)
                return url.substring(0, pos1); // 自url第1个字符到'/'，不包括/

            if (pos1 < pos2)
                return url.substring(0, pos1);
            else
            {
                pos1 = url.substring(0, pos2).lastIndexOf('/');
                if (pos1 < 0)
                    return null;
                else
                    return url.substring(0, pos1);
            }
        }
        catch(Exception e)
        {
            String errMsg = CommonUtils.getExceptionMsg(e);
            UCDLData.e("getUrlParentPath(), exception:" + errMsg);
        }

        return null;
    }

    /**
     * 从url中提取协议、主机和端口部分
     */
    public static String getUrlHostPath(String url)
    {
        try
        {
            if (url == null || url.length() <= 0)
                return null;

            int pos1 = url.indexOf("://");
            if (pos1 < 0)
                return null;

            int pos2 = url.indexOf('/', pos1+3);
            if (pos2 < 0)
                return null;

            return url.substring(0, pos2);
        }
        catch(Exception e)
        {
            String errMsg = CommonUtils.getExceptionMsg(e);
            UCDLData.e("getUrlParentPath(), exception:" + errMsg);
        }

        return null;
    }

    public static boolean checkCurApnIsWapType()
    {
        // Treats any non-empty default proxy host reported by android.net.Proxy as a WAP-type APN;
        // a null or empty host gives false.
        String proxyAddr;

        proxyAddr = Proxy.getDefaultHost();
        return (proxyAddr != null && proxyAddr.length() > 0);
    }
}
