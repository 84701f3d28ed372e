/*
 * Static helpers for a download manager: storage space queries, whole-file reads, MD5 hashing,
 * copying and deleting files, name and extension handling, file-type grouping, opening a file
 * through an Intent, and formatting sizes and times. Several helpers call each other:
 * getFileMD5String hashes the bytes that getFileMD5Bytes reads through getFileContent, openFile
 * picks a handler from getFileExtension, getFileCatalog turns an extension into an ID and then a
 * label, and deleteDir and deleteDirFiles recurse into each other. Many methods report failure by
 * returning null, false, zero or an empty string instead of throwing, and log through UCDLData
 * with text from getExceptionMsg. The class keeps no state; its only fields are the two query-type
 * constants.
 */
package uc.ucdl.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.DateFormat;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class CommonUtils {
    /* 磁盘空间查询类型:总空间、剩余空间 */
    public static final int QUERY_TOTAL = 0;
    public static final int QUERY_LEFT = 1;

    /**
     * A storageType equal to UCDLData.STORAGE_EXTERNAL queries external storage, and any other
     * value queries the data partition. QUERY_LEFT counts available blocks, and any other
     * queryType counts all blocks. An unmounted external store reports 0.
     */
    public static long getSpace(int storageType, int queryType) {
        long space;

        // 1 表示外置存储
        if (storageType == UCDLData.STORAGE_EXTERNAL) {
            if (IsExternalAvailable() == false) {
                space = 0;
            } else {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long v = 0;

                if (queryType == QUERY_LEFT)
                    v = stat.getAvailableBlocks();
                else
                    v = stat.getBlockCount();

                // Bytes are block size times block count, computed in long. For example, 4096-byte
                // blocks times 1000 available blocks gives 4096000.
                space = blockSize * v;
            }
        } else {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long v = 0;

            if (queryType == QUERY_LEFT)
                v = stat.getAvailableBlocks();
            else
                v = stat.getBlockCount();

            space = blockSize * v;
        }

        return space;
    }

    public static boolean IsExternalAvailable() {
        String status = Environment.getExternalStorageState();
        // Only the fully mounted state counts as available; any other state, including a read-only
        // mount, returns false.
        return status.equals(Environment.MEDIA_MOUNTED);
    }

    public static byte[] getFileContent(String path) {
        byte[] buf = null;
        File file = new File(path);
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                // The buffer is sized from available() and filled by one read. The result is null
                // for a missing file, for any exception, or when read reports end of stream. An
                // empty file reads 0 bytes and yields an empty array.
                int size = fis.available();
                buf = new byte[size];
                int len = fis.read(buf, 0, size);
                fis.close();
                if (-1 == len) {
                    buf = null;
                }
            } catch (Exception e) {
                String err = getExceptionMsg(e);
                UCDLData.e("read file error:" + err);
                buf = null;
            }
        }

        return buf;
    }

    public static String getFileMD5String(String path) {
        String md5 = null;
        byte[] md5Bytes = getFileMD5Bytes(path);
        if (md5Bytes != null) {
            // Signum 1 makes the digest a positive number. Hex digits are uppercased, and leading
            // zero digits are not kept, so the string can be shorter than 32 characters.
            BigInteger bigInt = new BigInteger(1, md5Bytes);
            md5 = bigInt.toString(16);
            md5 = md5.toUpperCase();
        }
        return md5;
    }

    public static byte[] getFileMD5Bytes(String path) {
        byte[] md5Bytes = null;
        try {
            MessageDigest message = MessageDigest.getInstance("MD5");
            // The whole file is held in memory before hashing. A missing or unreadable file leaves
            // the result null.
            byte[] bytes = getFileContent(path);
            if (bytes != null) {
                message.update(bytes, 0, bytes.length);
                md5Bytes = message.digest();
            }
        } catch (Exception e) {
            String err = getExceptionMsg(e);
            UCDLData.e("getBTFileUrl() error:" + err);
            md5Bytes = null;
        }

        return md5Bytes;
    }

    public static String getMD5String(String src, String enCoding) {
        String md5 = null;
        byte[] md5Bytes = getMD5Bytes(src, enCoding);
        if (md5Bytes != null) {
            BigInteger bigInt = new BigInteger(1, md5Bytes);
            md5 = bigInt.toString(16);
            md5 = md5.toUpperCase();
        }
        return md5;
    }

    public static byte[] getMD5Bytes(String src, String enCoding) {
        byte[] md5Bytes = null;
        try {
            // A null or empty source returns null without hashing. A null or empty encoding uses
            // the platform default charset, and an unknown encoding name is caught and returns
            // null.
            if (src != null && src.length() > 0) {
                MessageDigest message = MessageDigest.getInstance("MD5");
                byte[] bytes = null;
                if (enCoding != null && enCoding.length() > 0) {
                    bytes = src.getBytes(enCoding);
                } else {
                    bytes = src.getBytes();
                }
                message.update(bytes, 0, bytes.length);
                md5Bytes = message.digest();
            }
        } catch (Exception e) {
            md5Bytes = null;
        }

        return md5Bytes;
    }

    public static String unicode2Utf8(String text) {
        String newText = null;
        try {
            // The text is encoded with the platform default charset and decoded as UTF-8, so it
            // only comes back unchanged when the default is UTF-8. An unsupported encoding yields
            // null.
            newText = new String(text.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            newText = null;

            String err = CommonUtils.getExceptionMsg(e);
            UCDLData.e("unicode2Utf8(): " + err);
        }
        return newText;
    }

    public static String getStringByByte(byte[] bytes, String enCoding) {
        String text = null;
        if (bytes == null) {
            text = null;
        } else if (enCoding == null) {
            // A null encoding uses the platform default charset, and an unknown encoding name
            // returns null instead of throwing.
            text = new String(bytes);
        } else {
            try {
                text = new String(bytes, enCoding);
            } catch (UnsupportedEncodingException e) {
                text = null;
            }
        }
        return text;
    }

    public static String getSizeString(long size) {
        String sizeStr = "";
        // The thresholds are binary multiples. For example, 1536 gives "1.5 K" and 1048576 gives
        // "1.0 M". Zero prints "0.0 K", and any other value below 1024, negatives included, prints
        // as a count of Bytes.
        if (size >= 1024 * 1024 * 1024) {
            sizeStr = String.format("%.1f G", (1.0 * size / (1024 * 1024 * 1024)));
        } else if (size >= 1024 * 1024) {
            sizeStr = String.format("%.1f M", (1.0 * size / (1024 * 1024)));
        } else if (size >= 1024) {
            sizeStr = String.format("%.1f K", (1.0 * size / 1024));
        } else {
            if (size == 0) {
                sizeStr = "0.0 K";
            } else {
                sizeStr = new StringBuilder(String.valueOf(size)).append(" Bytes").toString();
            }
        }

        return sizeStr;
    }

    public static String getFileCatalog(String extension) {
        // Extension to number to label. The numbers from getFileCatalogID are matched against the
        // UCDLData file-type constants in getFileCatalogByID.
        int catId = CommonUtils.getFileCatalogID(extension);

        return getFileCatalogByID(catId);
    }

    public static int getFileCatalogID(String extensionName) {
        // 999 表示其他类型
        int catId = 999;
        if (extensionName == null || extensionName.length() <= 0) {
            return catId;
        }

        String[] ApkType = { "apk" };
        String[] MusicType = { "mp3", "wma", "wav", "mid", "midi", "ram", "aac", "ape", "flc", "au", "aif", "aiff",
                "mp2", "rpm", "snd", "es", "voi" };
        String[] VideoType = { "mp4", "3gp", "wmv", "asf", "ra", "rm", "rmvb", "mpg", "mpeg", "mpe", "avi", "mov",
                "flv", "mkv", "vob", "qt", "viv", "vivo", "movie" };
        String[] NovelType = { "txt", "umd", "pdf", "doc", "docx", "dot" };
        String[] PicType = { "jpg", "jpeg", "png", "bmp", "gif", "psd", "svg", "raw" };

        int count = ApkType.length;
        for (int i = 0; i < count; i++) {
            if (extensionName.equalsIgnoreCase(ApkType[i])) {
                return 0;
            }
        }

        count = MusicType.length;
        for (int i = 0; i < count; i++) {
            if (extensionName.equalsIgnoreCase(MusicType[i])) {
                return 1;
            }
        }

        count = VideoType.length;
        for (int i = 0; i < count; i++) {
            if (extensionName.equalsIgnoreCase(VideoType[i])) {
                return 2;
            }
        }

        count = NovelType.length;
        for (int i = 0; i < count; i++) {
            if (extensionName.equalsIgnoreCase(NovelType[i])) {
                return 3;
            }
        }

        count = PicType.length;
        for (int i = 0; i < count; i++) {
            if (extensionName.equalsIgnoreCase(PicType[i])) {
                return 4;
            }
        }

        return catId;
    }

    /**
     * FILE_TYPE_LATEST has its own label, and any unlisted ID shares the label of FILE_TYPE_OTHER.
     */
    public static String getFileCatalogByID(int catalogID) {
        String ret = "";
        switch (catalogID) {
        case UCDLData.FILE_TYPE_LATEST:
            ret = "最新下载";
            break;
        case UCDLData.FILE_TYPE_SOFTWARE:
            ret = "软件";
            break;
        case UCDLData.FILE_TYPE_MUSIC:
            ret = "音乐";
            break;
        case UCDLData.FILE_TYPE_VIDEO:
            ret = "视频";
            break;
        case UCDLData.FILE_TYPE_NOVEL:
            ret = "小说";
            break;
        case UCDLData.FILE_TYPE_IMG:
            ret = "图片";
            break;
        case UCDLData.FILE_TYPE_OTHER:
            ret = "其他";
            break;
        default:
            ret = "其他";
            break;
        }

        return ret;
    }

    /*
     * 判断手机上有浏览器信息
     * 
     * @param context
     * 
     * @return 1 :包含有 com.UCMobile 2 :包含有 com.uc.browser 3 :两者都有 0 :都没有
     */
    public static int hasUCBrowser(Context context) {
        // HAS_UCMOBILE or HAS_UCWEB records which of the two packages was seen, and finding the
        // other raises it to HAS_UCMOBILE_AND_UCWEB. A repeated package leaves the value unchanged.
        int installed = UCDLData.HAS_NO_UCBROWSER;
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo p = packages.get(i);
            if (p.packageName.equals(UCDLData.UCMOBILE_PACKAGE_NAME)) {
                if (installed == UCDLData.HAS_UCWEB) {
                    installed = UCDLData.HAS_UCMOBILE_AND_UCWEB;
                } else if (installed == UCDLData.HAS_NO_UCBROWSER) {
                    installed = UCDLData.HAS_UCMOBILE;
                }
            } else if (p.packageName.equals(UCDLData.UCWEB_PACKAGE_NAME)) {
                if (installed == UCDLData.HAS_UCMOBILE) {
                    installed = UCDLData.HAS_UCMOBILE_AND_UCWEB;
                } else if (installed == UCDLData.HAS_NO_UCBROWSER) {
                    installed = UCDLData.HAS_UCWEB;
                }
            }
        }
        return installed;
    }

    /**
     * 返回关于一个已安装包的信息
     * 
     * @param context
     * @param packageName
     *            包名
     * @return PackageInfo 失败则返回null
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;

        try {
            // GET_ACTIVITIES asks for the activity list as well. An unknown package name is caught
            // and returns null.
            info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            info = null;
        }

        return info;
    }

    /**
     * 判断apk是否已经安装
     * 
     * @param context
     * @param packageName
     * @return boolean
     */
    public static boolean checkApkIsInstall(Context context, String packageName) {
        boolean installed = false;

        PackageManager pm = context.getPackageManager();
        try {
            // Only the absence of NameNotFoundException matters here; the returned info is
            // discarded.
            pm.getApplicationInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * 文件名合法性检查
     * 
     * @param shortFileName
     * @param illegalChar
     * @return position (不合法的字符位置), 合法则返回 -1
     */
    public static final int checkFileName(String shortFileName, String illegalChar) {
        if (illegalChar != null && illegalChar.length() != 0) {
            // Illegal characters are checked in the order they appear in illegalChar, and the
            // first one found anywhere returns its position. This is not always the leftmost bad
            // character. For example, the name "a:b*c" with illegal set "*:" returns 3, for '*',
            // not 1. A null or empty set returns -1.
            for (int i = 0, count = illegalChar.length(); i < count; ++i) {
                char c = illegalChar.charAt(i);
                int index = shortFileName.indexOf(c);
                if (index >= 0) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * 获取文件扩展名
     * 
     * @param filePath
     * @return string (文件的扩展名)
     */
    public static String getFileExtension(String filePath) {
        String extension = "";

        if (filePath == null || filePath.length() <= 0) {
            return extension;
        }

        // 获取文件扩展名
        int pos = filePath.lastIndexOf('.');
        if (pos < 0) {
            extension = "";
        } else {
            extension = filePath.substring(pos + 1);
        }

        return extension;
    }

    /**
     * 如果存在文件扩展名,则返回除扩展名以外文件名
     * 
     * @param filePath
     * @return 有扩展名,则去除扩展名；无扩展名,则返回 filePath
     */
    public static String getFileNameForNoExtension(String filePath) {
        String fileNameWithOutExt = "";

        if (filePath == null || filePath.length() <= 0) {
            return fileNameWithOutExt;
        }

        // 获取文件扩展名
        int pos = filePath.lastIndexOf('.');
        if (pos < 0) {
            fileNameWithOutExt = filePath;
        } else {
            fileNameWithOutExt = filePath.substring(0, pos);
        }

        return fileNameWithOutExt;
    }

    /**
     * 根据文件路径选择用何种方式打开文件
     * 
     * @param context
     * @param filePah
     *            文件绝对路径
     */
    public static void openFile(Context context, String filePah) {
        if (context == null) {
            return;
        }

        File file = new File(filePah);
        if (file.exists()) {
            String ext = CommonUtils.getFileExtension(filePah);
            // Extensions are compared ignoring case. Torrent and ucdllink files go to the app's
            // own actions with the path and fromType 0, and every other type goes through
            // ACTION_VIEW.
            if (ext.equalsIgnoreCase("torrent")) {
                Intent intent = new Intent("uc.ucdl.OPEN_BT_FILE");
                intent.putExtra("path", filePah);
                intent.putExtra("fromType", 0);
                context.startActivity(intent);
                UCDLData.v("Open torrent file...");
            } else if (ext.equalsIgnoreCase("ucdllink")) {
                Intent intent = new Intent("uc.ucdl.OPEN_UCDLLINK_FILE");
                intent.putExtra("path", filePah);
                intent.putExtra("fromType", 0);
                context.startActivity(intent);
                UCDLData.v("Open UCDLLink file...");
            } else {

                Uri uri = Uri.fromFile(file);

                // The platform MIME table is tried first and MimeType.getMIMEType second. When
                // both give null, a toast is shown and no Intent is sent.
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (type == null) {
                    type = MimeType.getMIMEType(ext);
                    if (type == null) {
                        Toast.makeText(context, "系统不能识别的文件类型", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                try {
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setDataAndType(uri, type);
                    context.startActivity(it);
                } catch (Exception e) {
                    Toast.makeText(context, "没有找到能打开此格式的应用", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(context, "文件不存在", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false for a null or empty path, a missing file or any exception; otherwise it
     * returns the result of File.delete.
     */
    public static boolean deleteFile(String filePath) {
        if (filePath == null || filePath.length() <= 0) {
            return false;
        }

        boolean ret = false;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            }

            ret = file.delete();
        } catch (Exception e) {
        }

        return ret;
    }

    public static void deleteDirFiles(String path) throws IOException {
        File file = new File(path);
        if (file.exists()) {
            if (file.isDirectory()) {
                // Only the contents are removed and the directory itself is kept. Each
                // subdirectory is emptied and removed through deleteDir before its own delete
                // call. The result of each delete is not checked, and a missing path or a plain
                // file is left untouched.
                int len = file.listFiles().length;
                if (len == 0) {
                } else {
                    File dfiles[] = file.listFiles();
                    for (int j = 0; j < len; j++) {
                        if (dfiles[j].isDirectory()) {
                            deleteDir(dfiles[j].getAbsolutePath());
                        }
                        dfiles[j].delete();
                    }
                }
            }
        }
    }

    public static boolean deleteDir(String path) {
        boolean ret = false;
        try {
            // The contents go first because File.delete does not remove a directory that still
            // holds entries. For a plain file, deleteDirFiles does nothing and the file itself is
            // deleted. Any exception gives false.
            deleteDirFiles(path);
            File file = new File(path);
            ret = file.delete();
        } catch (IOException e) {
            ret = false;
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    /**
     * 拷贝单个文件,失败不提示
     * 
     * @param srcPath
     * @param desDir
     * @param newFileName
     *            新文件名,为空则使用原文件名
     */
    public static boolean copyFile(String srcPath, String desDir, String newFileName) {
        try {
            File srcFile = new File(srcPath);
            if (!srcFile.exists()) {
                return false;
            }

            // The file name is taken after the last '/'. desDir must be non-empty because its last
            // character is read, and a slash is added when missing. For example, "/sdcard/a.txt"
            // copied to "/sdcard/bak" with no new name becomes "/sdcard/bak/a.txt".
            int pos = srcPath.lastIndexOf('/');
            String fileName = srcPath.substring(pos + 1);

            char srcChar = desDir.charAt(desDir.length() - 1);
            if (srcChar != '/') {
                desDir += "/";
            }

            String desPath;
            if (newFileName != null && newFileName.length() > 0) {
                desPath = desDir + newFileName;
            } else {
                desPath = desDir + fileName;
            }

            // 源文件路径与目标路径相同时,不进行拷贝操作
            if (srcPath.equalsIgnoreCase(desPath)) {
                return false;
            } else {
                // 创建新文件
                File desFile = new File(desPath);

                // 指定文件拷贝
                FileInputStream fis = new FileInputStream(srcFile);
                FileOutputStream fos = new FileOutputStream(desFile);

                // The copy runs in 1 KB chunks until read returns -1. FileOutputStream replaces
                // any existing destination content. Any exception returns false.
                byte[] buf = new byte[1024];
                for (;;) {
                    int count = fis.read(buf);
                    if (count == -1) {
                        break;
                    }

                    fos.write(buf, 0, count);
                }

                fis.close();
                fos.close();
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /*
     * 计算两个日期相差的天数
     */
    public static int dateDiffer(long date1, long date2) {
        int differ = 0;
        try {
            // Formatting each timestamp as a date in the local time zone and parsing it back drops
            // the time of day. The absolute difference is then counted in whole days. For example,
            // 23:00 on one day and 01:00 on the next give 1. A parse failure leaves 0.
            String strDate1 = "" + DateFormat.format("yyyy-MM-dd", date1);
            String strDate2 = "" + DateFormat.format("yyyy-MM-dd", date2);
            SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");

            Date d1 = myFormatter.parse(strDate1);
            Date d2 = myFormatter.parse(strDate2);

            long diff = d1.getTime() - d2.getTime();

            if (diff < 0) {
                diff = -diff;
            }
            differ = (int) (diff / (1000 * 60 * 60 * 24));
        } catch (Exception ex) {
        }
        return differ;
    }

    /*
     * 判断一个字符串的字符编码是何种格式
     */
    public static String judgeEncoding(byte[] charBuf) {
        String guessEncoding = null;
        if (charBuf == null || charBuf.length <= 0) {
            return guessEncoding;
        }

        // Encodings are tried in order, and the first whose decode and re-encode reproduces the
        // input bytes exactly is returned. Plain ASCII survives the GBK round trip, so ASCII input
        // returns "GBK". A null or empty input, or no match, returns null.
        String[] encodingArray = { "GBK", "UTF-8", "BIG5" };
        try {
            for (int i = 0; i < encodingArray.length; i++) {

                String tmp = new String(charBuf, encodingArray[i]);
                byte[] tmpBuf = tmp.getBytes(encodingArray[i]);

                if (tmpBuf.length == charBuf.length && Arrays.equals(tmpBuf, charBuf)) {
                    guessEncoding = encodingArray[i];
                    break;
                }
            }
        } catch (UnsupportedEncodingException e) {
            guessEncoding = null;
        }

        return guessEncoding;
    }

    /**
     * A null exception, or one without a message, yields the fixed text "unknowned", so callers
     * always get a non-null string to log.
     */
    public static String getExceptionMsg(Throwable e) {
        String errMsg = null;
        if (e != null) {
            errMsg = e.getMessage();
        }

        if (errMsg == null) {
            errMsg = "unknowned";
        }

        return errMsg;
    }

    /**
     * 解压缩单个文件
     * 
     * @param gzipfile
     *            解压前文件
     * @param saveFile
     *            解压后文件
     */
    public static boolean unzipSingleFile(File gzipfile, File saveFile) {
        boolean ret = false;

        // A null source or destination returns false before any stream is opened.
        if (gzipfile == null || saveFile == null) {
            return ret;
        }

        try {
            FileInputStream fis = new FileInputStream(gzipfile);
            FileOutputStream fos = new FileOutputStream(saveFile);

            GZIPInputStream gzip = new GZIPInputStream(fis);

            byte[] buf = new byte[1024];
            int num;
            try {
                // Decompressed data is written in 1 KB chunks. An EOFException only ends the loop,
                // so the bytes written so far are kept and the method still returns true.
                while ((num = gzip.read(buf, 0, buf.length)) != -1) {
                    fos.write(buf, 0, num);
                }
            } catch (EOFException eofEx) {
                // 到达文件尾
            }

            fos.flush();
            fos.close();
            fis.close();
            gzip.close();

            ret = true;
        } catch (Exception e) {
            ret = false;
            String errMsg = CommonUtils.getExceptionMsg(e);
            UCDLData.e("unzipBytes() exception:" + errMsg);
        }

        return ret;
    }

    public static String formatTimeForSecond(int timeSecond) {
        String retString = "";
        // Zero prints "00:00:00" and any negative value prints "--:--:--".
        if (timeSecond == 0) {
            retString = "00:00:00";
        } else if (timeSecond < 0) {
            retString = "--:--:--";
        } else {
            // Hours come from dividing by UCDLData.SECONDS_1_HOUR, and the remainder is split into
            // minutes and seconds by 60. For example, a remainder of 125 gives "02:05". "%02d"
            // only sets a minimum width, so hours above 99 print with more digits.
            int hour = timeSecond / UCDLData.SECONDS_1_HOUR;
            timeSecond = timeSecond % UCDLData.SECONDS_1_HOUR;
            int minute = timeSecond / 60;
            int second = timeSecond % 60;
            String sHour = String.format("%02d", hour);
            String sMinute = String.format("%02d", minute);
            String sSecond = String.format("%02d", second);
            retString = new StringBuilder(sHour).append(":").append(sMinute).append(":").append(sSecond).toString();
        }
        return retString;
    }
}
