/*
 * Packs a single file or a whole folder into a zip archive with the zip4j library, using normal
 * deflate compression and, for a non-empty password, encryption.
 */
package com.soltenix.ameenstock_taking.common;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.File;

public class ZipHelper {


    /**
     * An empty password applies no encryption settings. Returns false when the archive could not
     * be written, a null password included.
     */
    public static boolean compress(String sourcePath,String outputPath,String password){
        try{
            ZipParameters parameters=new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            if(password.length()>0){
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
                parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                parameters.setPassword(password);
            }
            ZipFile zipFile=new ZipFile(outputPath);
            File file=new File(sourcePath);
            // A source path that is neither a file nor a directory adds nothing, and the method
            // still returns true.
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
