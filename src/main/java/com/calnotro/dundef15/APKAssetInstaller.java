/*
 * Copies the asset tree under AssetPathRoot out of the APK into external storage, keeping the same
 * directory layout, and then writes a marker file so later launches can skip the copy.
 * InstallFiles drives it. It checks the marker, walks the tree once in counting mode to size a
 * progress dialog, walks it again to copy, hides the dialog, and writes the marker only if
 * bInstallFailed stayed false. Names that contain a dot are treated as files and all other names
 * as directories. Dialog work is posted to the calling activity's handler, while the copying runs
 * on the caller's own thread.
 */
package com.calnotro.dundef15;

import android.app.ProgressDialog;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class APKAssetInstaller {
    private AssetManager assetManager  = null;
    private String ExternalStoragePath;
    private String AssetPathRoot;
    private static boolean bAllowMessageOuput = true;
    private ddapp CallingActivity = null;
    public ProgressDialog ProgressBar;
    /**
     * Running total of copied files across all recursion levels and root entries, passed to
     * UpdateProgress so the dialog shows files copied so far against the counted total; it is not
     * reset between calls.
     */
    private int CurrentInstalledFiles = 0;
    /**
     * Set by either tree walker on any caught exception and never cleared, so a single failure
     * anywhere keeps InstallFiles from writing the marker.
     */
    private boolean bInstallFailed = false;
    
	public APKAssetInstaller( ddapp InCallingActivity, AssetManager InAssetManager, String InAssetPathRoot, String InExternalStoragePath )
	{
	    CallingActivity = InCallingActivity;
		assetManager = InAssetManager;
		AssetPathRoot = InAssetPathRoot;
		ExternalStoragePath = InExternalStoragePath;
	}
    
    public static void OutputMessage( String MessageOut )
    {
        if( bAllowMessageOuput ) 
        {
            System.out.println( MessageOut );
        }
    }
    
    /**
     * Read errors and write errors are logged and passed on, and a partial file may be left behind;
     * the output stream is closed either way.
     */
    private static void CopyStreamToFile(InputStream InInputStream, String dtFile) throws IOException
    {
        //copy stream
        OutputStream out = null;
        try 
        {
            File outputFile = new File( dtFile );
            
            out = new FileOutputStream( outputFile );
            byte buf[] = new byte[1024];
            int len;
            
            // read returns -1 at end of stream, which ends the loop; with the 1024-byte buffer a
            // 2500-byte asset is written as 1024, 1024 and 452 bytes.
            while((len = InInputStream.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
              
    	    out.close();
    	    OutputMessage("File copied.");
    	} 
    	catch(Exception e) 
    	{
    	    OutputMessage(e.getMessage());
    	    if( out != null ) out.close();
    	    // Rethrown so InstallDirectory's catch sets bInstallFailed.
    	    throw e;
    	} 
    }
    
    /**
     * Returns how many dot-named files lie beneath InAPKPath, recursing into dot-less names; with
     * bCountFiles true it only counts, with false it also copies each file and reports progress.
     */
    public int InstallDirectory( String InAPKPath, boolean bCountFiles )
    {
        OutputMessage( "InstallDirectory: " + InAPKPath );
        int TotalFiles = 0;
        
        // make sure the directory exists
        try 
        {
            String AssetPath = ExternalStoragePath + InAPKPath;
            File InstallDirectory = new File( AssetPath );
            // Runs in both modes, so the counting pass already creates the output directories; the
            // mkdirs result is ignored, and a missing directory shows up later as a copy failure.
            InstallDirectory.mkdirs();
        }
        catch( Exception e)
        {
            OutputMessage( "InstallDirectory '" + e.getMessage() + "'!" );
        }
        
        // install all files / directorys
        try 
        {
            String[] ListFiles;
                        
            ListFiles = assetManager.list( InAPKPath );

            for( int FileIter=0; FileIter<ListFiles.length; FileIter++ )
            {
                // A dot anywhere counts: "data.pak" is copied, "maps" is recursed into.
                if( ListFiles[FileIter].indexOf( '.' ) >= 0 )
                {
                    if( bCountFiles == false )
                    {
                        // file extention found
                        String AssetPath = InAPKPath + "/" + ListFiles[FileIter];
                        String OutPutPath = ExternalStoragePath + AssetPath;
                        
                        OutputMessage( "Installing File: " + AssetPath );
                        InputStream DownloadStream = assetManager.open( AssetPath );
                        CopyStreamToFile( DownloadStream, OutPutPath );
                        DownloadStream.close();
                        CurrentInstalledFiles++;
                        UpdateProgress( CurrentInstalledFiles );
                    }
                    // Counted in both modes, so the copying pass returns the same total as the
                    // counting pass when nothing fails.
                    TotalFiles++;
                }
                else
                {
                    // no extention, so try again
                    TotalFiles += InstallDirectory( InAPKPath + "/" + ListFiles[FileIter], bCountFiles );
                }
            }
        }
        catch( Exception e )
        {
            // A failure stops the rest of this directory's listing only; the parent loop goes on
            // with its siblings and adds this partial count.
            OutputMessage( "InstallDirectory '" + e.getMessage() + "'!" );
            bInstallFailed = true;
        }
        
        return TotalFiles;
    }
    
    /**
     * Every entry directly under AssetPathRoot is passed to InstallDirectory as a directory,
     * whether or not it has a dot, so the file test applies only from the next level down.
     */
    public int CheckForAPKInstall( boolean bCountFiles )
    {
        int TotalFiles = 0;

        // Install data path and recursive data paths
        try 
        {
            String[] ListFiles;
                        
            // start by grabbing the file list
            ListFiles = assetManager.list( AssetPathRoot );

            // For each listed file / directory try to install the data
            for( int FileIter=0; FileIter<ListFiles.length; FileIter++ )
            {
                // For AssetPathRoot "Data" and entry "maps" this passes "Data/maps", written under
                // ExternalStoragePath + "Data/maps"; no separator is added after
                // ExternalStoragePath, so it needs its own trailing one.
                TotalFiles += InstallDirectory( AssetPathRoot + "/" + ListFiles[FileIter], bCountFiles );
            }
        }
        catch( IOException e ) 
        {
        	OutputMessage( "Could not load '" + e.getMessage() + "'!" );
        	bInstallFailed = true;
        }
        
        return TotalFiles;
    }
    
    public void ShowProgress( final int MaxCount )
    {
        final int FinalMaxCount = MaxCount;
        
        // The dialog is created later on the handler's thread; UpdateProgress and HideProgress
        // post to the same handler, so they run after it in queue order.
        CallingActivity.GetHandler().post(new Runnable() {
            public void run() {
            	ProgressBar = new ProgressDialog( CallingActivity );
            	ProgressBar.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
            	ProgressBar.setMessage( "Installing Files" );
            	ProgressBar.setCancelable( false );
            	ProgressBar.setMax( FinalMaxCount );
            	ProgressBar.show();
            }
        }); 
    }
    
    public void UpdateProgress( final int Count )
    {
        final int FinalCount = Count;
        
        CallingActivity.GetHandler().post(new Runnable() {
            public void run() {
            	// Skips updates that run before ShowProgress's runnable or after HideProgress has
            	// cleared the dialog.
            	if( ProgressBar != null )
            	{
            		ProgressBar.setProgress( FinalCount );
            	}
            }
        }); 
    }
    
    public void HideProgress()
    {
        CallingActivity.GetHandler().post(new Runnable() {
            public void run() {
            	if( ProgressBar != null )
            	{
            		ProgressBar.dismiss();
            		ProgressBar = null;
            	}
            }
        }); 
    }

    /**
     * Only existence is checked, not content; any exception yields false, so the install runs
     * again.
     */
    public boolean IsGameInstalled( String CompletenessPath )
    {
        boolean InstallComplete = false;
        
        try
        {
        	File CheckingFile = new File( CompletenessPath );
        	if( CheckingFile.exists() )
            {
                // file exists, we are installed
        		InstallComplete = true;
            }
        }
        catch( Exception e )
        {
        	OutputMessage( "Failed IsGameInstalled" );
        }
        
        return InstallComplete;
    }
    
    public void CompleteGameInstall( String CompletenessPath )
    {
    	OutputMessage( "CompleteGameInstall" );
    	
        try
        {            
            File WritingFile = new File( CompletenessPath );            
            OutputStream WritingFileOut = new FileOutputStream( WritingFile );
            
            // The byte's value is never read back; failures are only logged, which leaves the
            // install to repeat on the next launch.
            WritingFileOut.write( 1 );
            WritingFileOut.close();
        }
        catch( Exception e )
        {
        	OutputMessage( "Failed CompleteGameInstall" );
        }
    }

    /**
     * Counts first, then copies, then writes the marker only if nothing failed, so an interrupted
     * or failed install runs again on the next launch.
     */
    public void InstallFiles()
    {
        int TotalFiles = 0;
        // With ExternalStoragePath "S/" and AssetPathRoot "Data" this gives "S/Data/.complete".
        String CompletePath = ExternalStoragePath + AssetPathRoot + "/.complete";
        
        // check if our game is already installed
        if( !IsGameInstalled( CompletePath ) )
        {
            // we need to install, lets start by getting totals
            CallingActivity.MessageUpdate( "Installing from APK" );
            TotalFiles = CheckForAPKInstall( true );
            ShowProgress( TotalFiles );
            
            // install data
            CheckForAPKInstall( false );
            HideProgress();
            if( !bInstallFailed )
            {
                CompleteGameInstall( CompletePath );
            }
        }    
    }

}
