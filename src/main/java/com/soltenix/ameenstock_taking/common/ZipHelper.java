package com.soltenix.ameenstock_taking.common;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import java.io.File;

public class ZipHelper {


    /**
     * An empty password applies no encryption settings. Returns false when the archive could not
     * be written, a null password included.
     */
    public static boolean compress(String sourcePath,String outputPath,String password){
        try{
            ZipParameters parameters=new ZipParameters();
            parameters.setCompressionMethod(8);
            parameters.setCompressionLevel(5);
            if(password.length()>0){
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(0);
                parameters.setAesKeyStrength(3);
                parameters.setPassword(password);
            }
            ZipFile zipFile=new ZipFile(outputPath);
            File file=new File(sourcePath);
            // A path that is neither a file nor a directory adds nothing.
            if(file.isFile())
                zipFile.addFile(file,parameters);
            else if(file.isDirectory())
                zipFile.addFolder(file,parameters);
            return true;
        }
        catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
    }
}
