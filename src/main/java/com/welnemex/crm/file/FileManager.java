/*
 * Resolves app storage paths under the external files directory. getDirMrcrm creates the mrcrm
 * folder on every call, getDirEnterprise only names a subfolder without creating it, and getFile
 * treats a leading slash as absolute and anything else as relative to the external files root, not
 * to mrcrm.
 */
package com.welnemex.crm.file;

import android.content.Context;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileManager {

    private static final Logger log = LoggerFactory.getLogger(FileManager.class);

    public static File getDirMrcrm(Context context){
        File dir = new File(context.getExternalFilesDir(null), "mrcrm");
        dir.mkdirs();
        return dir;
    }

    public static File getDirEnterprise(Context context){
        File dir = new File(getDirMrcrm(context), "enterprise");
        return dir;
    }

    public static File getFile(Context context, String filepath){
        if(filepath.startsWith("/")){
            return new File(filepath);
        }else{
            return new File(context.getExternalFilesDir(null), filepath);
        }
    }
}
