package de.obvetec.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Files {

    /**
     * Copies a file.
     * 
     * @param srcFile source file
     * @param targetFile target file
     * @throws IOException
     */
    public static void copyFile(File srcFile, File targetFile) throws IOException {
        // FileOutputStream truncates an existing target file, so the target is overwritten.
        try (FileInputStream in = new FileInputStream( srcFile )) {
            Streams.copyAndClose( in, new FileOutputStream( targetFile ) );
        }
    }
    
    /**
     * Copies a file into a target directory.
     * 
     * @param srcFile source file
     * @param targetDir target directory
     * @throws IOException
     */
    public static void copyFileToDir(File srcFile, File targetDir) throws IOException {
        File targetFile = new File( targetDir, srcFile.getName() );
        copyFile( srcFile, targetFile );
    }
    
    /**
     * Copies a given set of files or in case of an empty file name list, copies all
     * files in the source directory into the traget directory.
     * 
     * @param srcDir source directory
     * @param targetDir target directory
     * @param fileNames names of files to copy - if this list is empty - all files will be copied.
     * @throws IOException
     */
    public static void copyFiles(File srcDir, File targetDir, String... fileNames) throws IOException {
        // An empty name list copies only the regular files directly in srcDir. Subdirectories are
        // skipped.
        if(fileNames.length == 0) {
            File[] srcFiles = srcDir.listFiles();
            for (File srcFile : srcFiles) {
                if(srcFile.isFile()) {
                    copyFileToDir( srcFile, targetDir );                    
                }
            }
        }else {
            // Each name keeps the same name in targetDir. A missing source throws on that name,
            // and files copied earlier stay in place.
            for (String fileName : fileNames) {
                copyFile( new File(srcDir, fileName), new File( targetDir, fileName ) );            
            }
        }
    }
    
    /**
     * Lists all files beginning with a root directory.
     * 
     * @param dir the root directory.
     * @param fileFilter the file filter - may be <code>null</code>.
     * @return a list of all files to be accepted by the file filter and all files in subdirectories.
     */
    public static List<File> listFilesRecursive(File dir, FileFilter fileFilter) {
        // The filter is also applied to directories, so a directory it rejects is not descended
        // into. The result never contains directories.
        File[] files = dir.listFiles( fileFilter );
        List<File> result = new ArrayList<File>(files.length);
        for (File file : files) {
            if(file.isDirectory()) {
                result.addAll( listFilesRecursive( file, fileFilter ) );
            }else {
                result.add( file );
            }
        }
        return result;
    }
    
    /**
     * Deletes a file-resource (in case of a directory it will delete all subfolders with their files.)
     * @param file
     * @return <code>true</code> if the file could be deleted, otherwise <code>false</code>.
     */
    public static boolean fullDelete(File file) {
        // A plain delete is tried first. Only when that fails on a directory are the children
        // removed, then the delete is retried. Failures on children are ignored, and the final
        // delete decides the result. A path that does not exist counts as deleted and returns
        // true.
        if (file.exists() && file.delete() == false) {
           if (file.isDirectory()){
               for (File fileSub : file.listFiles()) {
                   fullDelete(fileSub);
               }
               return file.delete();
           }else {
               return false;
           }
        }else {
            return true;
        }
    }
    
    public static void fullCopy(File srcFile, File targetFile) throws IOException {
        // A missing source is silently ignored and nothing is copied.
        if(! srcFile.exists()) {
            return;
        }
        // An existing target file is removed first, so a directory can replace it. An existing
        // target directory is kept, and the source's contents are merged into it.
        if(targetFile.isFile()) {
            if(! targetFile.delete()) {
                throw new IOException( "Could not copy source file, because target file already exists and could not be deleted " + targetFile );
            }
        }
        
        if(srcFile.isDirectory()) {
            if(! targetFile.exists() && ! targetFile.mkdirs()) {
                throw new IOException( "Could not create target directory " + targetFile + " to copy source directory." );
            }
            for (File fileSub : srcFile.listFiles()) {
                fullCopy( fileSub, new File(targetFile, fileSub.getName()) );                               
            }
        }else {
            copyFile( srcFile, targetFile );            
        }    
    }
    
    public static File getAbsoluteFileWithRelativePath(File parentDir, String relativePath) {        
        // An existing file is replaced by its folder. A path that does not exist is taken as a
        // directory.
        if(parentDir.isFile()) {
            parentDir = parentDir.getParentFile();
        }
        // Only leading "../" segments are resolved, and each one climbs one parent. For example,
        // parent /a/b/c with "../../x" gives count 2 and /a/x. Any "../" later in the path is left
        // to File.
        if(relativePath.startsWith( "../" )) {
            int count = 0, index = 0;
            // count the leading "../" segments
            while(relativePath.startsWith( "../", index )) {
                count++;
                index += 3;
                if(index >= relativePath.length()) {
                    break;
                }
            }          
            if(count > 0) {
                for(int i = count - 1; i >= 0; i--) {
                    parentDir = parentDir.getParentFile();
                }            
                relativePath = relativePath.substring( count * 3 );
            }
        }
        
        return new File(parentDir, relativePath);
    }
}
