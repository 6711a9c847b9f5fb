package com.soltenix.ameenstock_taking.common;

import b.a.a.a.c;
import b.a.a.e.l;

import java.io.File;

public class ZipHelper {


    /**
     * An empty password applies no encryption settings. A null password throws, and that is
     * swallowed like any other error.
     */
    public static void compress(String sourcePath,String outputPath,String password){
        try{
            l parameters=new l();
            parameters.a(8);
            parameters.c(5);
            if(password.length()>0){
                parameters.a(true);
                parameters.b(0);
                parameters.d(3);
                parameters.a(password);
            }
            c zipFile=new c(outputPath);
            File file=new File(sourcePath);
            // A path that is neither a file nor a directory adds nothing.
            if(file.isFile())
                zipFile.a(file,parameters);
            else if(file.isDirectory())
                zipFile.b(file,parameters);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
