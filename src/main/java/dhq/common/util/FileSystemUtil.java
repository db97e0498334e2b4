/*
 * Maps server object paths onto a per-customer cache tree on external storage and maintains that
 * tree. GetCachedFilePath builds the local path and creates its folder. DeleteCachedFile and
 * RenameDirecotry call it first, so they also create that folder when it is missing. Sized
 * variants of a file live in a sibling folder named after the file plus "~". DeleteDirecotries and
 * getTotalSize walk a tree recursively.
 */
package dhq.common.util;

import java.io.File;

public class FileSystemUtil {
    public static String GetThisName(String path){
        // Backslashes count as slashes only for finding the index, so "a\\b/c.txt" gives "c.txt";
        // a path with no separator gives "".
        int i = path.replace("\\", "/").lastIndexOf("/");
        if(i<0)
            return "";
        else
            return path.substring(i+1);
    }
    public static String GetParentsFolder(String path){
        // The replacement keeps the length, so the index fits the original text: "a/b\\c" gives
        // "a/b", and no separator gives "".
        int i =path.replace("/", "\\").lastIndexOf("\\");
        if(i<0)
            return "";
        else
            return path.substring(0, i);
    }
    //递归创建文件夹
    public static boolean CreateDirectory(String path){
        File file = new File(path);
        if(!file.exists()){
            file.mkdirs();//创建文件夹
        }
        // Reports true whether or not mkdirs succeeded.
        return true;
    }
    public static String GetCachedFilePath(String filepath,String size){
        String s = filepath.replace("\\", "/");
        if(s.startsWith("//")){
            // For example "//x/a.jpg" becomes "/SharedToMe/x/a.jpg".
            s = "/SharedToMe".concat(s.substring(1));//共享给我的路径放在 SharedToMe 下
        }
        String cacheFile = StringUtil.GetTemporaryFolder();
        // GetTemporaryFolder's result ends in "/", so a slash always separates the root from s.
        cacheFile += (s.startsWith("/")?"":"/").concat(s);//缓存文件绝对路径
        String cacheFolder = cacheFile;
        int i = s.lastIndexOf("/");
        String fileName = s.substring(i + 1);
        // With size "200", "/d/a.jpg" maps to "<cache>/d/a.jpg~/200a.jpg.cache", and the folder to
        // create is "<cache>/d/a.jpg~".
        if(size != "" && !size.equalsIgnoreCase("")){//指定了尺寸
            cacheFolder = cacheFolder.concat("~");//文件尺寸缓冲区文件夹
            cacheFile = cacheFolder.concat("/").concat(size).concat(fileName + ".cache");
        }
        else{
           // Unsized: the file itself is the cache entry, so only its parent folder is created.
           int j = cacheFolder.lastIndexOf("/");
           cacheFolder = cacheFolder.substring(0 , j);//缓存文件所在的上级文件夹
        }
        File folder = new File(cacheFolder);
        if(!folder.exists()){//文件夹不存在时创建，创建失败则返回空
            if(!folder.mkdirs())
                cacheFile="";
        }
        return cacheFile;//返回文件绝对路径
    }
    //删除缓存文件
    public static boolean DeleteCachedFile(String objPath,String size){
        boolean ret = false;
        // GetCachedFilePath creates the cache folder as a side effect, even though the entry is
        // about to be deleted.
        String filepath = GetCachedFilePath(objPath,size);
        if(!filepath.equalsIgnoreCase("")){
            File file = new File(filepath);
            DeleteDirecotries(file);//删除指定的文件夹
            if(size.equalsIgnoreCase("") || size == null){//尺寸为空时同时删除尺寸缓冲区文件夹
                File file1 = new File(filepath + "~");
                if(file1.exists()){
                    DeleteDirecotries(file1);//删除指定的文件夹
                }
            }
            // True once a path was obtained, whatever the deletions returned.
            ret = true;//删除成功
        }
        return ret;
    }
    //删除文件夹
    public static boolean DeleteDirecotries(File file){
        // Children go first because File.delete fails on a non-empty directory.
        if(file.isDirectory()){//如果是文件夹
            File[] files = file.listFiles();//获取该文件夹下的所有文件
            for (int i = 0; files!=null && i < files.length; i++) {
                DeleteDirecotries(files[i]);//删除文件夹下的所有文件
            }
        }
        // The result reflects only this top entry.
        return file.delete();//删除文件夹
    }
    public static long getTotalSize(File f)//计算文件的大小并累加
    {
        long size = 0;
        // A path that is neither a file nor a listable folder adds 0.
        if (f.isFile()) {
            size = f.length();
        } else {
            long l = 0;
            File flist[] = f.listFiles();
            if (flist != null) {//能列出子项时累加
                for (int i = 0; i < flist.length; i++) {
                    if (flist[i].isDirectory()) {//如果 flist[i] 是文件夹
                        l = getTotalSize(flist[i]);//计算文件夹的容量
                    } else {//如果 flist[i] 是文件
                        l = flist[i].length();
                    }
                    size += l;
                }
            }
        }
        return size;
    }
    //重命名文件夹
    public static boolean RenameDirecotry(String objPath,String newName){
        boolean ret = false;
        // The unsized mapping, so the object's own cache file or folder is renamed, not a sized
        // variant.
        String filepath = GetCachedFilePath(objPath,"");
        if(!filepath.equalsIgnoreCase("")){
            File file = new File(filepath);
            if(file.exists()){
                int i = filepath.lastIndexOf("/");
                if(i>0){
                    String  parentPath = filepath.substring(0 , i);//取本地文件路径的上一级路径
                    String newPath = parentPath + "/" + newName;//根据上一级路径和新的文件名创建新的文件路径
                    File newFile = new File(newPath);
                    if(newFile.exists()){//如果该文件存在
                        // Clears the target first, since File.renameTo can fail when the
                        // destination exists.
                        DeleteDirecotries(newFile);//删除文件夹
                    }
                    ret = file.renameTo(newFile);//重命名为新的地址
                }
            }
        }
        return ret;
    }
}
