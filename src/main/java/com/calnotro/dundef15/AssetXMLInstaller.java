/*
 * Installs the game's content files into a storage folder, either by downloading them over HTTP or
 * by copying them from packaged assets, and checks each file against an MD5 taken from an XML
 * list. InstallAssets drives the main path: LoadInformation picks the download info and server
 * list, UpdateAssetList fetches the asset list, and each Directory and File entry is then synced
 * through SyncFile, with split files joined from their parts. Each good file gets a sibling
 * "_check" file holding its MD5, so later runs skip files whose stored sum matches, and a
 * ".complete" marker records a finished install. When a file fails, the code moves to the next
 * server from ServerPrioritySystem and retries. Progress goes to a message updater and to a bar
 * posted through the activity's handler, and yes/no dialogs hold the calling thread until they are
 * answered. InstallRepoManagerAssets is a separate path that reads a FILETOC.XML table of contents
 * and syncs only its startup entries.
 */
package com.calnotro.dundef15;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * One instance holds the paths, server list, counters and dialog flags for a single install run.
 * Its long methods poll and sleep in loops, while every piece of UI work is posted to the
 * activity's handler as a runnable.
 */
public class AssetXMLInstaller {

	/**
	 * Static, so it is shared by every instance; when it is false, OutputMessage drops every log
	 * line.
	 */
	public static boolean bAllowMessageOuput = true; 
	
	//Resolves every external entity to empty input so parsed XML cannot pull in outside content.
	private static final EntityResolver EmptyEntityResolver = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};
	
	//Toc Table of contents that conatins the asset files names.
    public ArrayList<FFileTOC> TOCFiles = new ArrayList<FFileTOC>();
    /**
     * Running byte total of the files already handled, divided by TotalSize to get the percentage
     * shown. InstallRepoManagerAssets resets it to zero, while InstallAssets starts from whatever
     * value it holds.
     */
    public int CurrentSize;
	private ddapp CallingActivity;
	private BasicUpdateMessage MessageUpdater;
	private AssetManager OurAssets;
	private String InstallPath;
//	Whether installation progress messages are being reported
	private boolean bMessageReporting;
	/**
	 * Collects localized error text; GotError appends to it rather than replacing it, so several
	 * failures in one run all show up in GetError.
	 */
	private String ErrorMessage;
//	Prioritized list of the servers to download from
	private ServerPrioritySystem DownloadServers = new ServerPrioritySystem();
	/**
	 * Base server URL used to build every download path. UpdateDownloadURLS and SyncFailure set it
	 * from DownloadServers, and InstallRepoManagerAssets overwrites it with a fixed address.
	 */
	private String DownloadUrl;
	public int CurrentDownloadURLIndex;
	private String AssetDownloadUrl;
	/**
	 * Optional URL segment placed between DownloadUrl and the local path when downloading; an
	 * empty value adds no segment. InstallRepoManagerAssets replaces it for each entry with that
	 * entry's FileVersionPath.
	 */
	private String GraphicsType;
	/**
	 * Counts the CheckDownloadSpeedHealth calls that had elapsed time, so the speed is logged on
	 * every tenth such call.
	 */
	public int CheckDownloadHealthTimer = 0;
	
	/**
	 * Handshake between the dialog listeners and the waiting caller. bDialogOpen is true while a
	 * question is pending, bDialogCompleted turns true on any button or on cancel, and
	 * bDialogPositive holds the answer.
	 */
	public boolean bDialogOpen;
	public boolean bDialogCompleted;
	public boolean bDialogPositive;
	/**
	 * The packaged DownloadInfo.xml, opened in the constructor. LoadInformation parses and closes
	 * it, so ResetLoadInfo has to reopen the asset before it can copy it.
	 */
	private InputStream DownloadInfoXmlStream;
	/**
	 * Seconds and bytes accumulated across download polls. CheckDownloadSpeedHealth turns them
	 * into a speed and zeroes both after each window longer than ten seconds.
	 */
	private float RunningDownloadingTime;
	private int RunningDownloadedAmmount;
	/**
	 * Free space in megabytes, given by the caller; InstallAssets compares it with the list's
	 * TotalSize plus ten megabytes.
	 */
	public int MegsAvailable;
	/**
	 * Chooses the source used by SyncFile: true fetches from the server, false copies from the
	 * packaged assets.
	 */
	private boolean IsDownload;
	private boolean bUpdateInProgress;
	/**
	 * Progress text prefix. SyncFile appends the per-file download percentage to it, so callers
	 * set it before each sync.
	 */
	private String CurrentMessage;
	/**
	 * All built in the constructor by plain concatenation onto InstallPath, so InstallPath has to
	 * end with a path separator for these to land inside the folder.
	 */
	private String DownloadInfoXMLPath;
	private String TempDownloadInfoXMLPath;
	private String AssetXMLPath;
	private String TempAssetXMLPath;
	private String CompletenessPath;
	/**
	 * Created, updated and removed only inside runnables posted to the activity's handler; it is
	 * null while no bar is shown.
	 */
	public CustomProgressBar DownloadProgressBar;
	/**
	 * Counters for the "n of m" and percentage text. TotalFiles and TotalSize come from the
	 * Information element, or in InstallRepoManagerAssets from summing the startup entries.
	 */
	public int CurrentFiles;
	public int TotalFiles;
	public int TotalSize;
	public String TotalDownloadMessage;
	/**
	 * The last dialog shown. ForcedWouldYouLikeToBeOnWifi dismisses it when the connection arrives
	 * before the user answers.
	 */
	public AlertDialog ActiveDialog = null;
	/**
	 * Set by UpdateAssetList from the completion marker and read by InstallAssets to skip the
	 * install, so UpdateAssetList has to run first.
	 */
	private boolean bIsGameInstalled;
	
//	Definition of an Error that all messages correspond to properly
	enum ErrorType
	{
		Download_Failed,
		Checksum_Failed,
		SyncFile_Failed,
		Composite_Failed,
		NoNetwork_Failed,
		CouldntConnect_Failed,
		UnknownError_Failed,
		NotEnoughSpace_Failed,
	};
	
	//Initialize variables for the Installer
	public AssetXMLInstaller(ddapp InCallingActivity,BasicUpdateMessage InMessageUpdater,String InGraphicsType,AssetManager InOurAssets,String InInstallPath, int InMegsAvailable)
	{
		CallingActivity = InCallingActivity;
		MessageUpdater = InMessageUpdater;
		OurAssets = InOurAssets;
		InstallPath = InInstallPath;
		//Bool used to determine if the installation progress should be reported
		bMessageReporting = false;
		ErrorMessage = "";
		DownloadUrl = "";
		CurrentDownloadURLIndex = 0;
		AssetDownloadUrl = "";
		GraphicsType = InGraphicsType;
		bDialogOpen = false;
		//Initialize this important xml file containing all URL locations where to download.
		try
		{
			// Opened here so LoadInformation can parse it later. A failure is only logged and
			// leaves the field null, so that later parse fails and LoadInformation returns false.
			DownloadInfoXmlStream = OurAssets.open("DownloadInfo.xml");			
		}
		catch(Exception e)
		{
			OutputMessage("Failed initial open DownloadInfoXmlStream");			
		}
		RunningDownloadingTime = 0;
		RunningDownloadedAmmount = 0;
		MegsAvailable = InMegsAvailable;
		IsDownload = true;
		bUpdateInProgress = false;
		TotalFiles = 0;
		TotalSize = 0;
		TotalDownloadMessage = "";
		bIsGameInstalled = false;
		
		//Setup all the important permanent paths starting from our Installation directory.
		DownloadInfoXMLPath = InstallPath+"DownloadInfo.xml";
		TempDownloadInfoXMLPath = InstallPath+"TempDownloadInfo.xml";
		AssetXMLPath = InstallPath+"AndroidAssets.xml";
		TempAssetXMLPath = InstallPath+"TempAndroidAssets.xml";
		// The marker file that IsGameInstalled checks; its existence alone counts as a finished
		// install.
		CompletenessPath = InstallPath+".complete";
	}
	//Add an Error Message to our Error
	private void GotError(ErrorType InErrorType)
	{
		// Appends the localized text for the given type to ErrorMessage with no separator, so
		// messages from repeated failures run together.
		switch(InErrorType)
		{
		case Download_Failed:
			ErrorMessage += CallingActivity.getString(R.string.Download_Failed);
			break;
		case Checksum_Failed:
			ErrorMessage += CallingActivity.getString(R.string.Checksum_Failed);
			break;
		case SyncFile_Failed:
			ErrorMessage += CallingActivity.getString(R.string.SyncFile_Failed);
			break;
		case Composite_Failed:
			ErrorMessage += CallingActivity.getString(R.string.Composite_Failed);
			break;
		case NoNetwork_Failed:
			ErrorMessage += CallingActivity.getString(R.string.NoNetwork_Failed);
			break;
		case CouldntConnect_Failed:
			ErrorMessage += CallingActivity.getString(R.string.CouldntConnect_Failed);
			break;
		case UnknownError_Failed:
			ErrorMessage += CallingActivity.getString(R.string.UnknownError_Failed);
			break;
		case NotEnoughSpace_Failed:
			ErrorMessage += CallingActivity.getString(R.string.NotEnoughSpace);
			break;			
		}
	}
	
	public static void OutputMessage(String MessageOut)
	{
		if (bAllowMessageOuput)
			System.out.println(MessageOut);
	}
	//A path named by a downloaded list has to stay inside the install folder; one outside is a sync error.
	private boolean IsInsideInstallPath(String InPath) throws IOException
	{
		// Both paths are made canonical first, so ".." parts are resolved before the prefix test.
		// The separator is appended so that a sibling such as /data/game2 fails against an install
		// folder of /data/game.
		if (new File(InPath).getCanonicalPath().startsWith(new File(InstallPath).getCanonicalPath()+File.separator))
			return true;
		OutputMessage("FAILED path outside the install folder: "+InPath);
		GotError(ErrorType.SyncFile_Failed);
		return false;
	}
	//retrieve the current error corresponding to the issue that has been displayed.
	public String GetError()
	{
		return ErrorMessage;
	}
	//On failure grab the new download server and ask from the top.
	public boolean SyncFailure()
	{
		// True means another server was available and is now DownloadUrl, which tells the caller
		// to retry the same file; false means the list is used up and DownloadUrl is left
		// unchanged.
		boolean bSwitchedServer = false;
		if (DownloadServers.HasNextServer())
		{
			DownloadUrl = DownloadServers.GrabNextServer();
			bSwitchedServer = true;
		}
		return bSwitchedServer;
	}
	//Check the health of the download speed when downloading, if it is too slow, then maybe we
	//should consider a Failure and Sync Failure, then ask from the top with a new server if necessary.
	public boolean CheckDownloadSpeedHealth()
	{
		// Speed is bytes over seconds over 1024. For example, 51200 bytes in 12 seconds gives
		// about 4.2 KB/s, which is under the 10 KB/s floor, so if another server is left it
		// returns true and SyncFile abandons the download. A window of ten seconds or less is only
		// logged and keeps accumulating.
		if (RunningDownloadingTime > 0)
		{
			float KiloBytesPerSecond = (float)RunningDownloadedAmmount/RunningDownloadingTime/1024.0f;
			if (RunningDownloadingTime > 10.0f)
			{
				if (KiloBytesPerSecond < 10.0f)
				{
					if (DownloadServers.HasNextServer())
					{
						OutputMessage("Switching Server consider download a failure");
						RunningDownloadingTime = 0;
						RunningDownloadedAmmount = 0;
						return true;
					}
				}
				// After a full window the counters reset even when the speed was fine or no server
				// is left, so each check measures a fresh window of just over ten seconds.
				RunningDownloadingTime = 0;
				RunningDownloadedAmmount = 0;
			}
			CheckDownloadHealthTimer++;
			if ((CheckDownloadHealthTimer%10)==0)
			{
				OutputMessage(String.format("Current Download Speed %fKBs",KiloBytesPerSecond));
			}
		}
		return false;
	}
	
	/**
	 * Writes two lowercase hex digits per byte, high nibble first; the do-while runs twice per
	 * byte, the second pass with the low nibble. A byte 0x3A becomes "3a", so a 16-byte MD5
	 * becomes 32 characters, matching the form of the MD5 attributes it is compared with.
	 */
	private static String convertToHex(byte[] data) { 
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) { 
			// A negative byte sign-extends on >>>, so the mask keeps only the four high bits of
			// the original byte.
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do { 
				if ((0 <= halfbyte) && (halfbyte <= 9)) 
					buf.append((char) ('0' + halfbyte));
				else 
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while(two_halfs++ < 1);
		} 
		return buf.toString();
	}
	
	/**
	 * Overwrites the file with exactly the sum text and no newline, because HasValidCheckSum
	 * compares the whole file with equals. Returns false if any step of the write throws.
	 */
	public static boolean WriteCheckSum(String CheckSumCheckPath,String CheckSum)
	{
		boolean bSuccess = true;
		try
		{
			BufferedWriter crcOut = new BufferedWriter(new FileWriter(CheckSumCheckPath));			
			crcOut.write(CheckSum);
			crcOut.close();
			OutputMessage("Wrote checksum File: "+CheckSumCheckPath);
		}
		catch(Exception e)
		{
			bSuccess = false;
			OutputMessage("Failed WriteCheckSum "+CheckSumCheckPath);			
		}		
		
		return bSuccess;
	}
	
	/**
	 * Returns whatever was read, or an empty string when the file cannot be opened, so a missing
	 * file and an empty one look the same to the caller.
	 */
	public static String readFileAsString(String filePath)
	{
	    StringBuffer fileData = new StringBuffer(8096);
	    try
	    {
		    BufferedReader reader = new BufferedReader(
		            new FileReader(filePath), 8096);
		    char[] buf = new char[1024];
		    int numRead=0;
		    while((numRead=reader.read(buf)) != -1){
		        String readData = String.valueOf(buf, 0, numRead);
		        fileData.append(readData);
		        buf = new char[1024];
		    }
		    reader.close();
	    }
		catch(Exception e)
		{
			OutputMessage("Failed readFileAsString "+filePath);
		}	    
	    return fileData.toString();
	}
	
	/**
	 * True only when the check file exists and its entire text equals the expected MD5; any extra
	 * character or a difference in letter case counts as a mismatch.
	 */
	public static boolean HasValidCheckSum(String CheckSumPath,String FileMD5)
	{
		File checkSumFile = new File(CheckSumPath);
		if (checkSumFile.exists())
		{
			String storedCheckSum =  readFileAsString(CheckSumPath);
			if  (FileMD5.equals(storedCheckSum))
			{
				OutputMessage("Matched CheckSum on:"+checkSumFile);
				return true;
			}
			OutputMessage("Failed CheckSum on:"+checkSumFile);
		}
		else	
			OutputMessage("No CheckSum file on:"+checkSumFile);
		return false;		
	}
	
	/**
	 * Deletes each listed path that exists. The first exception ends the loop and is only logged.
	 */
	public static void DeleteFiles(ArrayList<String> InFiles)
	{
		try
		{
			for (int ArrayIter=0; ArrayIter<InFiles.size(); ++ArrayIter)
			{
			    File DeletingFile = new File(InFiles.get(ArrayIter));
			    if (DeletingFile.exists())
			    {
			        DeletingFile.delete();
			    }					
			}
		}
		catch(Exception e)
		{
			OutputMessage("Failed DeleteFiles");			
		}
	}
	
	/**
	 * Makes the file at SyncFilePath hold the content whose MD5 is SyncFileMD5 and returns an open
	 * stream on it, or returns null with an error appended. A matching _check file skips all work.
	 * Otherwise the file is downloaded or copied from the assets, then hashed, and the _check file
	 * is written only when the hash matches. The caller has to close the returned stream.
	 */
	public InputStream SyncFile(String LocalPath,String SyncFileName,String SyncFileSize,String SyncFileMD5,String SyncFilePath,String SyncCheckSumPath,boolean SyncCompressed)
	{
		InputStream In = null;	
		OutputMessage("SyncFile:"+SyncFileName+" TO: "+SyncFilePath);
		File SyncFile = new File(SyncFilePath);
		try
		{
			if (HasValidCheckSum(SyncCheckSumPath,SyncFileMD5))
			{
				In = new FileInputStream(SyncFile);
			}
			else
			{			
				OutputStream SyncOut;
				// Compressed content first lands in a file with "COM" appended to the name; it is
				// gunzipped into the real path once the download ends.
				if (SyncCompressed)
				    SyncOut = new FileOutputStream(new File(SyncFilePath+"COM"));
				else
				    SyncOut = new FileOutputStream(SyncFile);
				
				MessageDigest SyncFileDigest = MessageDigest.getInstance("MD5");
				
				if (IsDownload)
				{	
					// With DownloadUrl S, GraphicsType G and LocalPath D, the request is
					// S/G/D/name; an empty GraphicsType or LocalPath drops that segment and its
					// slash.
					String DownloadFilePath = DownloadUrl;
					if (GraphicsType.length()>0)
						DownloadFilePath += "/"+GraphicsType;
					if (LocalPath.length()>0)
						DownloadFilePath += "/"+LocalPath;
					DownloadFilePath += "/"+SyncFileName;
			        HttpDownload DownloadFile = new HttpDownload(DownloadFilePath,SyncOut,15);
			        
			        // LastDownloadSize keeps the byte count from the previous poll, so only bytes
			        // that are new since then are added to the running total.
			        int CurrentDownloadedAmmount, LastDownloadSize = 0;
			        long CurrentDownloadTime = System.currentTimeMillis();
			        // Status 0 is treated as still running. Every 100 ms the progress text is
			        // refreshed and the speed counters are fed.
			        while (DownloadFile.getStatus()==0)
			        {
			        	Thread.sleep(100);
			        	if (DownloadFile.getProgress()>0)
			        	{
			        		String percent = "%";
			        		String ProgressMessage = CurrentMessage+String.format("%s: %s %3.0f%s \n",CallingActivity.getString(R.string.Downloaded),SyncFileName,DownloadFile.getProgress(),percent);
			        		MessageUpdater.MessageUpdate(ProgressMessage);
			        	}
			        	CurrentDownloadedAmmount = DownloadFile.getDownloaded();
			        	RunningDownloadingTime += (float)((System.currentTimeMillis()-CurrentDownloadTime)/1000.0);
			        	RunningDownloadedAmmount += CurrentDownloadedAmmount-LastDownloadSize;
			        	CurrentDownloadTime = System.currentTimeMillis();
			        	LastDownloadSize = CurrentDownloadedAmmount;

			        	// True means the speed was too low and another server exists. Breaking out
			        	// leaves the status other than 2, so the else branch below cancels and
			        	// reports failure, and the caller's SyncFailure then moves to that server.
			        	if (CheckDownloadSpeedHealth())
			        	{
			        		break;					        		
			        	}
			        }
			        // Status 2 is the only outcome treated as success; any other value cancels and
			        // reports an error.
			        if (DownloadFile.getStatus()==2)
			        {
			    		OutputMessage("Downloaded "+DownloadFilePath);
			        	// Closed before decompressing or hashing, so all the downloaded bytes are
			        	// in the file when it is read back.
			        	SyncOut.close();			    		
				        if (SyncCompressed)
				        {
				    		OutputMessage("Decompressing "+SyncFilePath+"COM"+" to "+SyncFilePath);
				        	SyncOut = new FileOutputStream(SyncFile);
							// A declared size of zero skips the gunzip and leaves the target
							// empty. The size text has to parse as an integer, or the catch below
							// reports a sync failure.
							if (Integer.parseInt(SyncFileSize.trim())>0)
							{
								GZIPInputStream ZipInput = new GZIPInputStream(new FileInputStream(SyncFilePath+"COM"));			
								byte[] buf = new byte[1024];
								int len;
								while ((len = ZipInput.read(buf)) > 0)
								{
									SyncOut.write(buf, 0, len);
								}
								ZipInput.close();
							}
							SyncOut.close();
						    // The compressed copy is removed once it has been expanded, so only
						    // the real file stays in the folder.
						    File DeletingFile = new File(SyncFilePath+"COM");
						    if (DeletingFile.exists())
						    {
						        DeletingFile.delete();
						    }									        	
				        }		
				        // The digest is taken from the final, decompressed file, so SyncFileMD5
				        // has to be the MD5 of the uncompressed content.
				        InputStream In1 = new FileInputStream(SyncFile);
					    byte[] buf = new byte[1024];
					    int len;
					    while ((len = In1.read(buf)) > 0)
					    {
					    	SyncFileDigest.update(buf, 0, len);
					    }
				        In1.close();
			        }
			        else
			        {
			            DownloadFile.cancel();
			            SyncOut.close();
			            // Some bytes received while a size was known is reported as an unknown
			            // error; otherwise the server is reported as unreachable.
			            if (DownloadFile.getSize()>0&&DownloadFile.getDownloaded()>0)
			            	GotError(ErrorType.UnknownError_Failed);
			            else
				            GotError(ErrorType.CouldntConnect_Failed);
			    		OutputMessage("Failed to download "+DownloadFilePath);
			            return null;
			        }
				}
				else 
				{
					// Hashing and copying share one pass over the packaged asset; compressed
					// content is not expanded on this path.
					InputStream In1 = OurAssets.open(LocalPath+"/"+SyncFileName);
				    byte[] buf = new byte[1024];
				    int len;
				    while ((len = In1.read(buf)) > 0)
				    {
				    	SyncFileDigest.update(buf, 0, len);
				    	SyncOut.write(buf, 0, len);
				    }
				    SyncOut.close();
					In1.close();
				}
				// Opened before the hash check and closed again on a mismatch, so a mismatch
				// returns null while the file stays on disk without a _check file and is synced
				// again on the next run.
				In = new FileInputStream(SyncFile);
				// Any real download or copy turns reporting on, and InstallAssets keeps reporting
				// for the rest of the run.
				bMessageReporting = true;
				byte[] md5hash = SyncFileDigest.digest();	
				String SyncCheckSum = convertToHex(md5hash);
				if (SyncFileMD5.equals(SyncCheckSum))
				{	
					WriteCheckSum(SyncCheckSumPath,SyncCheckSum);
				}
				else
				{
		    		OutputMessage("FAILED checksums: "+SyncFileMD5+" to "+SyncCheckSum);
					GotError(ErrorType.Checksum_Failed);
					In.close();
					In = null;
				}
			}
		}
		catch(Exception e)
		{
			// Any exception, such as a non-numeric size, ends here as a sync error with a null
			// result.
			GotError(ErrorType.SyncFile_Failed);
			String errstr = e.getMessage();
			OutputMessage("FAILED SyncFile: "+SyncFileName+" ERROR MESSAGES: "+errstr);
			e.printStackTrace();
			In = null;
		}
		return In;
	}
	/**
	 * Overwrites dtFile with the bytes of srFile. A failure is only logged, so callers carry on as
	 * if the copy worked.
	 */
	private static void CopyFile(String srFile, String dtFile) {
		try{
		  File f1 = new File(srFile);
		  File f2 = new File(dtFile);
		  InputStream in = new FileInputStream(f1);
	
		  //For Overwrite the file.
		  OutputStream out = new FileOutputStream(f2);
	
		  byte[] buf = new byte[1024];
		  int len;
		  while ((len = in.read(buf)) > 0){
		    out.write(buf, 0, len);
		  }
		  in.close();
		  out.close();
		  OutputMessage("File copied.");
		}
		catch(Exception e){
		  OutputMessage(e.getMessage());
		}
		
	}
	
	/**
	 * Leaves the input stream open; the caller closes it.
	 */
	private static void CopyStreamToFile(InputStream InInputStream, String dtFile) {
		try{
		  File f2 = new File(dtFile);
	
		  //For Overwrite the file.
		  OutputStream out = new FileOutputStream(f2);
	
		  byte[] buf = new byte[1024];
		  int len;
		  while ((len = InInputStream.read(buf)) > 0){
		    out.write(buf, 0, len);
		  }
		  out.close();
		  OutputMessage("File copied.");
		}
		catch(Exception e){
		  OutputMessage(e.getMessage());
		}
		
	}
		
	/**
	 * Writes a one-byte marker file; IsGameInstalled only tests whether it exists.
	 */
	public void CompleteGameInstall()
	{
		OutputMessage("CompleteGameInstall");			
	try{
		    File WritingFile = new File(CompletenessPath);
		    OutputStream WritingFileOut = new FileOutputStream(WritingFile);
	        WritingFileOut.write(1);
	        WritingFileOut.close();	
	    }
	    catch(Exception e)
	    {
	    	OutputMessage("Failed CompleteGameInstall");			
	    }
	}
	
	/**
	 * Removes the marker and the stored asset list, so the next UpdateAssetList downloads a fresh
	 * list. With bClearInfo true, the stored and temporary download info are removed too, which
	 * sends LoadInformation back to the packaged copy.
	 */
	public void InvalidateGameInstall(boolean bClearInfo)
	{
		OutputMessage("InvalidateGameInstall");			
	    try{    	
//	    	Remove our mark of whole install completeness.
		    File DeletingFile = new File(CompletenessPath);
		    if (DeletingFile.exists())
		    {
		        DeletingFile.delete();
		    }
//	    	Remove the downloaded asset list.
		    File DeletingFile1 = new File(AssetXMLPath);
		    if (DeletingFile1.exists())
		    {
		        DeletingFile1.delete();
		    }
		    if (bClearInfo)
		    {
			    File TempInfoFile = new File(DownloadInfoXMLPath);
			    if (TempInfoFile.exists())
			    {
			    	TempInfoFile.delete();
			    }
			    File TempInfoFile1 = new File(TempDownloadInfoXMLPath);
			    if (TempInfoFile1.exists())
			    {
			    	TempInfoFile1.delete();
			    }
		    }
	    }
	    catch(Exception e)
	    {
	    	OutputMessage("Failed InvalidateGameInstall");			
	    }
	}
	
	/**
	 * Checks only for the marker, not for the installed files themselves.
	 */
	public boolean IsGameInstalled()
	{
		boolean bIsInstalled = false;
		try{
			File CheckingFile = new File(CompletenessPath);
			if (CheckingFile.exists())
			{
		        bIsInstalled = true;
			}		    	
	    }
	    catch(Exception e)
	    {
	    	OutputMessage("Failed IsGameInstalled");			
	    }
		return bIsInstalled;
	}
	
	/**
	 * Adds the bar full-size over the activity's content on the handler's thread. The field is set
	 * inside the runnable, and runnables posted to one handler run in posting order, so
	 * UpdateProgress calls posted afterwards find it.
	 */
	public void ShowProgress() {
	   	CallingActivity.GetHandler().post((new Runnable() {
			   @Override
			   public void run() {
		    		DownloadProgressBar = new CustomProgressBar(CallingActivity);
		    	    CallingActivity.addContentView(DownloadProgressBar,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));		    	    
			   }
		}));
	    
	}
	/**
	 * Percent is a fraction from 0 to 1, since InstallAssets passes CurrentSize/TotalSize. Calls
	 * that run before the bar exists are dropped by the null check.
	 */
	public void UpdateProgress(final float Percent) {
	   	CallingActivity.GetHandler().post((new Runnable() {
			   @Override
			   public void run() {
		    		if (DownloadProgressBar!=null)
		    	    	DownloadProgressBar.SetProgress(Percent);
			   }
		}));	    
	}
	/**
	 * Detaches the bar from whatever parent holds it and clears the field, so a later ShowProgress
	 * starts with a new bar.
	 */
	public void HideProgress() {
	   	CallingActivity.GetHandler().post((new Runnable() {
			   @Override
			   public void run() {
		    		if (DownloadProgressBar!=null)
		    		{
		    	    	ViewGroup viewGroup = (ViewGroup) DownloadProgressBar.getParent();
		    	    	viewGroup.removeView(DownloadProgressBar);	    	    	
			    		DownloadProgressBar=null;
		    		}
			   }
		}));
	    
	}

	
	/**
	 * Builds and shows the dialog on the handler's thread and keeps it in ActiveDialog. The key
	 * listener consumes the search key by returning true; every other key returns false and gets
	 * the default handling.
	 */
	public void ShowDefaultAlertDialogBoxOnMainThread(final String Message,final String PositionString, final DialogInterface.OnClickListener PositiveAction,final String NegativeString, final DialogInterface.OnClickListener NegativeAction,final DialogInterface.OnCancelListener CancelAction)
	{
	   	CallingActivity.GetHandler().post((new Runnable() {

			@Override
			public void run() {
				android.app.AlertDialog.Builder dialogbld = new android.app.AlertDialog.Builder(CallingActivity).setMessage(Message).setPositiveButton(PositionString, PositiveAction).setNegativeButton(NegativeString, NegativeAction).setOnCancelListener(CancelAction);
				dialogbld.setOnKeyListener(new DialogInterface.OnKeyListener() {
					   public boolean onKey(DialogInterface Some,int keyCode,KeyEvent event ) {
						 OutputMessage("Dialog Key Pressed"+keyCode+event);

						 if (keyCode == KeyEvent.KEYCODE_SEARCH)
						 {
							 OutputMessage("Search Pressed!!!");
							 return true;
						 }
							 return false;
						}
						});
				ActiveDialog = dialogbld.show();
			}
			

		}));
	}

	/**
	 * Shown only when no other question is pending. Yes ends the whole process at once; No and
	 * cancel do nothing.
	 */
	public void WouldYouLikeToCancelDownloadMessageBox()
	{
		if (!bDialogOpen)
		{
			ShowDefaultAlertDialogBoxOnMainThread(CallingActivity.getString(R.string.CancelDownload),CallingActivity.getString(R.string.Yes), new android.content.DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface i, int a) {
	    		    android.os.Process.killProcess(android.os.Process.myPid());
	            }
	        },CallingActivity.getString(R.string.No), new android.content.DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface i, int a) {
	            }
	        },new android.content.DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface i) {
	            }
	        });
		}
	}	
	/**
	 * The flags are reset before the dialog is posted, so a stale answer cannot end the wait. The
	 * caller then sleeps in 10 ms steps until a button or cancel sets bDialogCompleted; cancel
	 * counts as No.
	 */
	public boolean WouldYouLikeToDownloadMessageBox()
	{
		bDialogCompleted = false;
		bDialogPositive = false;
		bDialogOpen = true;
		ShowDefaultAlertDialogBoxOnMainThread(CallingActivity.getString(R.string.DownloadGameContent),CallingActivity.getString(R.string.Yes), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface i, int a) {
            	bDialogCompleted = true;
            	bDialogPositive = true;
            }
        },CallingActivity.getString(R.string.No), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface i, int a) {
            	bDialogCompleted = true;
            	bDialogPositive = false;
            }
        },new android.content.DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface i) {
        		bDialogCompleted = true;
        		bDialogPositive = false;
            }
        });
		while (!bDialogCompleted)
		{
			try{Thread.sleep(10);}
			catch(Exception e)
			{
			}			
		}
		bDialogOpen = false;
		return bDialogPositive;
	}	
	/**
	 * Same wait pattern as the download question: true only when Yes is pressed, false for No or
	 * cancel.
	 */
	public boolean WouldYouLikeUpdateMessageBox()
	{
		bDialogCompleted = false;
		bDialogPositive = false;
		bDialogOpen = true;
		ShowDefaultAlertDialogBoxOnMainThread(CallingActivity.getString(R.string.UpdateMessageBox),CallingActivity.getString(R.string.Yes), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface i, int a) {
            	bDialogCompleted = true;
            	bDialogPositive = true;
            }
        },CallingActivity.getString(R.string.No), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface i, int a) {
            	bDialogCompleted = true;
            	bDialogPositive = false;
            }
        },new android.content.DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface i) {
        		bDialogCompleted = true;
        		bDialogPositive = false;
            }
        });
		while (!bDialogCompleted)
		{
			try{Thread.sleep(10);}
			catch(Exception e)
			{
			}			
		}
		bDialogOpen = false;
		return bDialogPositive;
	}		
	/**
	 * Same wait pattern; Continue returns true, while Exit or cancel returns false.
	 */
	public boolean WouldYouLikeToBeOnWifi()
	{
		bDialogCompleted = false;
		bDialogPositive = false;
		bDialogOpen = true;
		ShowDefaultAlertDialogBoxOnMainThread(CallingActivity.getString(R.string.WifiMessageBox),CallingActivity.getString(R.string.Continue), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface i, int a) {
            	bDialogCompleted = true;
            	bDialogPositive = true;
            }
        },CallingActivity.getString(R.string.Exit), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface i, int a) {
            	bDialogCompleted = true;
            	bDialogPositive = false;
            }
        },new android.content.DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface i) {
        		bDialogCompleted = true;
        		bDialogPositive = false;
            }
        });
		while (!bDialogCompleted)
		{
			try{Thread.sleep(10);}
			catch(Exception e)
			{
			}			
		}
		bDialogOpen = false;
		return bDialogPositive;
	}	
	
	/**
	 * Like WouldYouLikeToBeOnWifi, except the settings button answers true and the wait also ends
	 * when the activity reports a full connection.
	 */
	public boolean ForcedWouldYouLikeToBeOnWifi()
	{
		bDialogCompleted = false;
		bDialogPositive = false;
		bDialogOpen = true;
		ShowDefaultAlertDialogBoxOnMainThread(CallingActivity.getString(R.string.WifiMessageBox),CallingActivity.getString(R.string.WifiSettings), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface i, int a) {
            	bDialogCompleted = true;
            	bDialogPositive = true;
            }
        },CallingActivity.getString(R.string.Exit), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface i, int a) {
            	bDialogCompleted = true;
            	bDialogPositive = false;
            }
        },new android.content.DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface i) {
        		bDialogCompleted = true;
        		bDialogPositive = false;
            }
        });		
		
		while (!bDialogCompleted && !CallingActivity.bIsFullyConnected)
		{
		 
			try{Thread.sleep(10);}
			catch(Exception e)
			{
			}		
		}	
		// The connection came first, so the open dialog is dismissed and the result is forced to
		// true, as if the settings button had been pressed.
		if (!bDialogCompleted)
		{
			try
			{
				if (ActiveDialog!=null)
					ActiveDialog.dismiss();
			}
			catch(Exception e)
			{
			}			
			bDialogPositive=true;
		}
		bDialogOpen = false;
		return bDialogPositive;
	}	
	
	/**
	 * Same wait pattern; true means the user agreed, and callers then call GoToOurApp on the
	 * activity.
	 */
	public boolean WouldYouLikeToGetNewBinary()
	{
		bDialogCompleted = false;
		bDialogPositive = false;
		bDialogOpen = true;
		ShowDefaultAlertDialogBoxOnMainThread(CallingActivity.getString(R.string.BinaryUpdateMessage),CallingActivity.getString(R.string.Yes), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface i, int a) {
            	bDialogCompleted = true;
            	bDialogPositive = true;
            }
        },CallingActivity.getString(R.string.No), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface i, int a) {
            	bDialogCompleted = true;
            	bDialogPositive = false;
            }
        },new android.content.DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface i) {
        		bDialogCompleted = true;
        		bDialogPositive = false;
            }
        });
		while (!bDialogCompleted)
		{
			try{Thread.sleep(10);}
			catch(Exception e)
			{
			}			
		}
		bDialogOpen = false;
		return bDialogPositive;
	}	
	
	/**
	 * Rebuilds the server list from the Path and Priority attributes of the URL elements, with a
	 * missing or empty Priority counting as 0, and then takes the first server as DownloadUrl. A
	 * non-numeric Priority throws out to the caller.
	 */
	void UpdateDownloadURLS(NodeList URLSNodeList)
	{
		DownloadServers.Reset();
		for (int Iter=0; Iter<URLSNodeList.getLength(); ++Iter)
		{
			Node URLSNode = URLSNodeList.item(Iter);
		    if(URLSNode.getNodeType() == Node.ELEMENT_NODE)
		    {
		    	Element URLSNodeElement = (Element)URLSNode;
		    	String StringURL = URLSNodeElement.getAttribute("Path");
		    	String StringPriority = URLSNodeElement.getAttribute("Priority");
		    	int Priority=0;
		    	if (StringPriority!=null&&!StringPriority.equals(""))
		    	{
		    		Priority = Integer.parseInt(StringPriority);
		    	}
		    	DownloadServers.PushNewServer(StringURL, Priority);
				OutputMessage("URL: "+StringURL+" Priority: "+Priority);
		    }
		}
		DownloadServers.CompletePushedList();
		DownloadServers.PrintInfo();
		DownloadUrl = DownloadServers.GrabNextServer();
	}
	
	/**
	 * Deletes depth first: the files, then each subfolder recursively, then the folder itself. A
	 * path that does not exist only gets the final delete attempt.
	 */
	public static void deleteDirectory(File path) {
		try{
			if( path.exists() ) 
			{
				File[] files = path.listFiles();
				for(int i=0; i<files.length; i++) 
				{
					if(files[i].isDirectory()) 
					{
						deleteDirectory(files[i]);
					}
					else 
					{
						files[i].delete();
					}
				}
			}
			path.delete();
			
		} catch (Exception e) {
			OutputMessage("EXCEPTION - deleteDirectory: " + e.getMessage());
		}
	}
	
	/**
	 * Fetches PushURL/DownloadInfo.xml into the temp path. A higher BinaryVersion offers a new
	 * build. A higher Version, if the user agrees, invalidates the install, makes the temp file
	 * the stored download info, deletes a subfolder of the install path and loads the pushed
	 * server list. Returns true only in that last case.
	 */
	public boolean CheckInfoPush(String PushURL,int CurrentVersion,int CurrentBinaryVersion)
	{
		boolean bPushHappened = false;
		try{
			File TempInfoFile = new File(TempDownloadInfoXMLPath);
			OutputStream TempInfoFileOut = new FileOutputStream(TempInfoFile);									
			String PushInfoURLFinal= PushURL + "/"+"DownloadInfo.xml";						
		    HttpDownload DownloadFile = new HttpDownload(PushInfoURLFinal,TempInfoFileOut,5);

		    // At most five one-second waits; a download still running after that is cancelled and
		    // the check returns false.
		    for (int Count=0; Count < 5 && DownloadFile.getStatus()==0 ; ++Count)
		    {
		    	Thread.sleep(1000);
		    }

		    if (DownloadFile.getStatus()==0)
		    {
				OutputMessage("Skipped Downloading Downloadinfo.xml");
				DownloadFile.cancel();
		    	Thread.sleep(100);
				TempInfoFileOut.close();
		    	return false;
		    }
		    
			TempInfoFileOut.close();
			
	        if (DownloadFile.getStatus()==2)
	        {			
			    File TempPushInfoFile = new File(TempDownloadInfoXMLPath);
			    InputStream TempPushInfoFileInputStream = new FileInputStream(TempPushInfoFile);				
			    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			    DocumentBuilder db = dbf.newDocumentBuilder();
			    db.setEntityResolver(EmptyEntityResolver);
			    Document doc = db.parse(TempPushInfoFileInputStream);
			    doc.getDocumentElement().normalize();
			    TempPushInfoFileInputStream.close();
				// Version is required, and a failure to parse it ends the check through the catch;
				// BinaryVersion is optional and defaults to 0.
				int Temp_CurrentVersion = Integer.parseInt(doc.getDocumentElement().getAttribute("Version"));
			    int Temp_BinaryVersion = 0;
			    try
			    {
			    	Temp_BinaryVersion = Integer.parseInt(doc.getDocumentElement().getAttribute("BinaryVersion"));
			    }
			    catch(Exception e)
			    {
			    	OutputMessage("FAILED Parse: "+e.getMessage());
			    	
			    }   
			    if (Temp_BinaryVersion>CurrentBinaryVersion)
			    {			    			    	
					if (!WouldYouLikeToGetNewBinary())
					{
					}
					else
					{
						CallingActivity.GoToOurApp();
					}
				}						
				if (CurrentVersion < Temp_CurrentVersion)
				{					
					if (!WouldYouLikeUpdateMessageBox())
					{
					}
					else
					{
						bUpdateInProgress = true;
						//Invalidate Game Install!!!
						InvalidateGameInstall(false);
						// Copying the temp file over the stored one makes the pushed Version the
						// baseline that LoadInformation compares against on the next run.
						CopyFile(TempDownloadInfoXMLPath,DownloadInfoXMLPath);
						File CookedTegraPath = new File(InstallPath+"/CookedTegra");
						deleteDirectory(CookedTegraPath);
					    NodeList URLSNodeList = doc.getElementsByTagName("URL");
					    UpdateDownloadURLS(URLSNodeList);
						bPushHappened = true;
						}
				}
	        }
		}
		catch(Exception e)
		{
			OutputMessage("FAILED CheckInfoPush: "+e.getMessage());
		}		
		return bPushHappened;
	}
	
	/**
	 * Clears all stored state, including the download info, and copies the packaged
	 * DownloadInfo.xml to storage. It reopens the asset because LoadInformation has already
	 * consumed and closed the constructor's stream.
	 */
	public boolean ResetLoadInfo(boolean bEnteredWithValidInfo)
	{
		boolean bSuccess = true;
		try
		{
			if (bEnteredWithValidInfo)
			{
				OutputMessage("Found a download info on Storage that is old, re-verifying whole download process");
			}
			else
			{
				OutputMessage("No download info on Storage that is old, re-verifying whole download process");				
			}
			InvalidateGameInstall(true);
			DownloadInfoXmlStream = OurAssets.open("DownloadInfo.xml");			
		    //Download Info XML has to be Copied for the later update process, we cannot use the packaged asset any longer.
			CopyStreamToFile(DownloadInfoXmlStream,DownloadInfoXMLPath);
		    DownloadInfoXmlStream.close();
		}
		catch(Exception e)
		{
			OutputMessage("FAILED LoadInformation: "+e.getMessage());
			bSuccess = false;
		}		
		return bSuccess;
	}
//	Reads the packaged download info, prefers the stored copy if it is at least as new, sets up the
//	download servers and then checks the push location for a newer download info.
	public boolean LoadInformation()
	{
		boolean bSuccess = true;
		
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    db.setEntityResolver(EmptyEntityResolver);
		    Document doc = db.parse(DownloadInfoXmlStream);
		    doc.getDocumentElement().normalize();
		    NodeList URLSNodeList;
		    int CurrentVersion=0;
		    int CurrentBinaryVersion=0;
		    String PushDownloadUrl ="";
		    DownloadInfoXmlStream.close();
			// Version is required here too; a missing or non-numeric value throws and
			// LoadInformation returns false.
			CurrentVersion = Integer.parseInt(doc.getDocumentElement().getAttribute("Version"));
		    
		    try
		    {
		    	CurrentBinaryVersion = Integer.parseInt(doc.getDocumentElement().getAttribute("BinaryVersion"));
		    }
		    catch(Exception e)
		    {
		    	OutputMessage("FAILED Parse: "+e.getMessage());
		    	
		    }
            PushDownloadUrl = doc.getDocumentElement().getAttribute("PushURL");
		    URLSNodeList = doc.getElementsByTagName("URL");


			//Work with file on SDCard to see if there is a more updated Download Info already existing there.
			File InstallInfoXML =new File(DownloadInfoXMLPath);
			// True whenever a stored copy exists, whatever its age; the Version comparison below
			// decides which copy is used.
			boolean bFileOnSDCardIsOld = InstallInfoXML.exists(); 
			
			if (bFileOnSDCardIsOld)
			{				
				FileInputStream SDCardFileInputStream = new FileInputStream(InstallInfoXML);
				DocumentBuilderFactory SDFile_dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder SDFile_db = SDFile_dbf.newDocumentBuilder();
				SDFile_db.setEntityResolver(EmptyEntityResolver);
				doc = SDFile_db.parse(SDCardFileInputStream);
			    doc.getDocumentElement().normalize();
			    NodeList SDFile_URLSNodeList;
			    int SDFile_CurrentVersion=0;
			    int SDFile_CurrentBinaryVersion=0;
			    String SDFile_PushDownloadUrl="";
			    SDCardFileInputStream.close();
				SDFile_CurrentVersion = Integer.parseInt(doc.getDocumentElement().getAttribute("Version"));
			    
			    try
			    {
			    	SDFile_CurrentBinaryVersion = Integer.parseInt(doc.getDocumentElement().getAttribute("BinaryVersion"));
			    }
			    catch(Exception e)
			    {
			    	OutputMessage("FAILED Parse: "+e.getMessage());
			    	
			    }
	            SDFile_PushDownloadUrl = doc.getDocumentElement().getAttribute("PushURL");
			    SDFile_URLSNodeList = doc.getElementsByTagName("URL");
			    
					// A stored copy with a higher BinaryVersion than the packaged one offers a new
					// build, whichever copy's content is used afterwards.
					if (SDFile_CurrentBinaryVersion>CurrentBinaryVersion)
				    {
												
						if (!WouldYouLikeToGetNewBinary())
						{
						}
						else
						{
							CallingActivity.GoToOurApp();
						}
					}						
					// use the stored download info if it is at least as new as the packaged one.
					if (SDFile_CurrentVersion>=CurrentVersion)
					{
						// For packaged Version 3 and stored Version 5, the stored push URL and
						// server list replace the packaged ones, and 5 is passed on to
						// CheckInfoPush. With a stored Version of 2, the packaged values stay and
						// the stored copy is reset.
						CurrentVersion=SDFile_CurrentVersion;
						PushDownloadUrl=SDFile_PushDownloadUrl;
						URLSNodeList=SDFile_URLSNodeList;
                        
					}
					else
					{//if not don't use the existing on the sd card and copy our packaged asset in 
						//as that is what can be assumed to be the most up to date.
						ResetLoadInfo(true);
					}			    
			}
			else
			{
				ResetLoadInfo(false);
			}
						
			// Servers come from whichever copy was chosen; CheckInfoPush may replace them again
			// with the pushed list.
			UpdateDownloadURLS(URLSNodeList);
			if (CheckInfoPush(PushDownloadUrl,CurrentVersion,CurrentBinaryVersion))
			{
				OutputMessage("New Info Update Processing");
			}
			else
			{
				OutputMessage("No Info Update Processing");
			}
		    
		}
		catch(Exception e)
		{
			OutputMessage("FAILED LoadInformation: "+e.getMessage());
			bSuccess = false;
		}		
		return bSuccess;
	}
	
	
//	An asset list is valid when its first line contains the <Assets> tag.
	public boolean IsValidAssetXml(File AssetFile)
	{
		boolean bSuccess = false;
		try
		{
			 InputStream AssetIn = new FileInputStream(AssetFile);
	  	      BufferedReader input =  new BufferedReader(new InputStreamReader(AssetIn));
	  	      // Only the first line is read, so the <Assets> tag has to appear on it; a file that
	  	      // puts the tag on a later line is rejected.
	  	      String line = input.readLine();
	  	      if (line!=null && line.indexOf("<Assets>")>=0)
	  	      {
	  	    	  bSuccess=true;
	  	      }
	  	      input.close();			
		}
		catch(Exception e)
		{
			OutputMessage("FAILED IsValidAssetXml: "+ e.getMessage());
			e.printStackTrace();
		}		
		return bSuccess;				
	}
	
	
	/**
	 * Returns true at once when the marker exists and fails with a connect error when offline.
	 * Otherwise it downloads DownloadUrl/GraphicsType/AndroidAssets.xml to the temp path. A valid
	 * download replaces the stored list, and a failed one is accepted if a stored list already
	 * exists. With no stored list, it moves to the next server and calls itself again, once per
	 * remaining server.
	 */
	public boolean UpdateAssetList()
	{
		boolean bSuccess = true;
		try
		{
			//First try to check to see if the game is installed to skip some of this overhead 
			bIsGameInstalled = IsGameInstalled();
			if (bIsGameInstalled)
			{				
				OutputMessage("Game Already installed");
			}
			else if (!bIsGameInstalled && !CallingActivity.bIsOnline)
			{
				OutputMessage("Not even online");
				GotError(ErrorType.CouldntConnect_Failed);
				bSuccess = false;
			}
			else
			{
				File BaseAssetXML = new File(AssetXMLPath);				
				boolean bExistingAssetList = BaseAssetXML.exists();
				if (!bIsGameInstalled)
				{	
					
				    File TempAssetFile = new File(TempAssetXMLPath);
		            OutputStream TempAssetFileOut = new FileOutputStream(TempAssetFile);									
					String DownloadFilePath = DownloadUrl + "/" + GraphicsType + "/AndroidAssets.xml";						
				    HttpDownload DownloadFile = new HttpDownload(DownloadFilePath,TempAssetFileOut,5);
		            
				    // Polls every 100 ms until the download leaves status 0.
				    while (DownloadFile.getStatus()==0)
				    {
				    	Thread.sleep(100);
				    }
	                TempAssetFileOut.close();		                
			        if (DownloadFile.getStatus()==2 && IsValidAssetXml(TempAssetFile))
			        {					    		
			    		OutputMessage("Downloaded "+DownloadFilePath);
			    		// Only a download with status 2 whose first line has the <Assets> tag
			    		// replaces the stored list.
			    		CopyFile(TempAssetXMLPath,AssetXMLPath);
			        }
			        else
			        {			            
			    		if (!bExistingAssetList)
			    		{
			    			if (DownloadFile.getSize()>0&&DownloadFile.getDownloaded()>0)
				            	GotError(ErrorType.UnknownError_Failed);
				            else
					            GotError(ErrorType.CouldntConnect_Failed);
				    		OutputMessage("Failed to download "+DownloadFilePath);
				    		bSuccess=false;
				    		if (SyncFailure())
				    		{
					    		bSuccess = UpdateAssetList();				    			
				    		}
			    		}
			        }   							
				}
			}		
		}
		catch(Exception e)
		{
			OutputMessage("FAILED UpdateAssetList: "+e.getMessage());
			bSuccess = false;
		}		
		return bSuccess;
	}
	
	//Text of the first child element with the given tag, or null if there is none
	private String getTextValue(Element ele, String tagName) {
	    String textVal = null;
	    NodeList nl = ele.getElementsByTagName(tagName);
	    if (nl != null && nl.getLength() > 0) {
	    	Element el = (Element)nl.item(0);
	    	// Takes the value of the first child node, so an element with no child text throws,
	    	// and that fails the whole parse in ParseReporManagerXML.
	    	textVal = el.getFirstChild().getNodeValue();
	    }
	    return textVal;
	}
	
	private int getIntValue(Element ele, String tagName) {
		String textVal = getTextValue(ele,tagName);
		// A missing tag gives 0, while text that is not a plain integer throws.
		return (textVal != null ? Integer.parseInt(textVal) : 0);
	}

	private boolean getBooleanValue(Element ele, String tagName) {
		String textVal = getTextValue(ele,tagName);
		// True only for the text "true" in any letter case; a missing tag gives false.
		return (textVal != null ? Boolean.parseBoolean(textVal) : false);
	}
	
	//Get all information about this specific file
	private FFileTOC GetTOCRecord(Element FileElement)
	{
		FFileTOC TocEntry= new FFileTOC();
	    TocEntry.FileName = getTextValue(FileElement, "FileName");
	    TocEntry.bIsStartup = getBooleanValue(FileElement, "bIsStartup");
	    TocEntry.FileVersionPath = getTextValue(FileElement, "FileVersionPath");
	    TocEntry.MD5 = getTextValue(FileElement, "MD5");
	    TocEntry.FileSize = getIntValue(FileElement, "FileSize");
	    TocEntry.CompressedFileSize = getIntValue(FileElement, "CompressedFileSize");
	    TocEntry.DiffFileVersionPath = getTextValue(FileElement, "DiffFileVersionPath");
	    TocEntry.DiffFileSize = getIntValue(FileElement, "DiffFileSize");
	    TocEntry.DiffMD5 = getTextValue(FileElement, "DiffMD5");
	    
	    //Every file counts as a startup file except these level, audio and texture files.
	    TocEntry.bIsStartup = true;		    
	    // The value read from bIsStartup above is always replaced. For example, Maps/Woodland.xxx
	    // upper-cases to a name ending in WOODLAND.XXX, so it is not a startup file, and neither
	    // is any .wav or .tfc file.
	    String HackNameTest = TocEntry.FileName.toUpperCase();
	    if (HackNameTest.endsWith("DD_LEV_02.XXX") || HackNameTest.endsWith("WOODLAND.XXX") || HackNameTest.endsWith("LOBBYLEVEL.XXX") || HackNameTest.endsWith(".WAV")  || HackNameTest.endsWith(".TFC"))
	    {
		    TocEntry.bIsStartup = false;		    	
	    }
	    return TocEntry;
	}
	
//	Reads every File entry of the table of contents at XMLPath into TOCFiles.
	public boolean ParseReporManagerXML(String XMLPath)
	{
//		Assume true gets set to false if it failed at one point.
		boolean bSuccess = true;
		try
		{
			File XMLFile = new File(XMLPath);
			InputStream XMLFileInputStream = new FileInputStream(XMLFile);
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    db.setEntityResolver(EmptyEntityResolver);
	    	Document doc = db.parse(XMLFileInputStream);
	    	XMLFileInputStream.close();
		    // getElementsByTagName searches the whole tree, so File elements at any depth are
		    // included.
		    NodeList FileList = doc.getElementsByTagName("File");
		    OutputMessage("ParseReporManagerXML");
		    

		    for (int DirIter=0;DirIter<FileList.getLength(); ++DirIter)
		    {
		      Node FileNode = FileList.item(DirIter);		
		      if(FileNode.getNodeType() == Node.ELEMENT_NODE)
		      {
		          Element FileNodeElement = (Element)FileNode;	
		          FFileTOC NewTOCFile = GetTOCRecord(FileNodeElement);
		          TOCFiles.add(NewTOCFile);
		          OutputMessage(NewTOCFile.FileName);
		      }	      
		    }
		    OutputMessage("END ParseReporManagerXML");
		}
		catch(Exception e)
		{
			OutputMessage("FAILED LowLevelInstallation: "+e.getMessage());
			bSuccess = false;
		}		
		return bSuccess;
	}
	
	//Downloads the file table of contents and syncs every startup file listed in it.
	public boolean InstallRepoManagerAssets()
	{
		boolean bSuccess = true;
		try
		{
			CurrentMessage = "";
			File BaseInstallDirectory = new File(InstallPath);
			BaseInstallDirectory.mkdirs();
			String XMLPath = InstallPath + "FILETOC.XML";
            OutputStream XMLOutStream = new FileOutputStream(XMLPath);
	        // The table of contents and DownloadUrl come from fixed addresses rather than from the
	        // server list; status 0 is polled every 10 ms.
	        HttpDownload DownloadFile = new HttpDownload("http://content.example/Android/1.0/FILETOC.XML",XMLOutStream,15);
	        DownloadUrl = "http://content.example/Android";
	        while (DownloadFile.getStatus()==0)
	        {
	        	Thread.sleep(10);
	        }	
	        XMLOutStream.close();
	        // A failed download or a failed parse both report Download_Failed and stop before any
	        // entry is synced.
	        if (DownloadFile.getStatus()!=2 || !ParseReporManagerXML(XMLPath))
	        {
	        	GotError(ErrorType.Download_Failed);
	        	return false;
	        }
			String percent = "%";
		    int ListIter;
		    TotalFiles=0;
		    TotalSize=0;
		    CurrentSize=0;
		    CurrentFiles=0;
		    // The first pass counts only startup entries, so the percentage and the "n of m" text
		    // cover just the files that will be synced.
		    for (ListIter=0;ListIter<TOCFiles.size();++ListIter)
		    {
		      FFileTOC CurrentTOC = TOCFiles.get(ListIter);		    	
		      if (CurrentTOC.bIsStartup)
		      {
		    	  ++TotalFiles;
		    	  TotalSize += CurrentTOC.FileSize;
		      }		    	
		    }
		    for (ListIter=0;ListIter<TOCFiles.size();++ListIter)
		    {
		      FFileTOC CurrentTOC = TOCFiles.get(ListIter);		    	
		      if (CurrentTOC.bIsStartup)
		      {
				  // Any entry whose path leaves the install folder stops the whole pass with a
				  // sync error.
				  if (!IsInsideInstallPath(InstallPath + CurrentTOC.FileName))
					  return false;
				  CurrentFiles++;
				  OutputMessage("Checking: "+CurrentTOC.FileName);
				  // For example, after two files totalling 3000 of 12000 bytes, the third file
				  // shows 25% and "3 of 4".
				  CurrentMessage = String.format("%s %3.0f%s %s (%d of %d)\n",CallingActivity.getString(R.string.Downloaded),((float)CurrentSize/TotalSize)*100.0f,percent,CallingActivity.getString(R.string.File),CurrentFiles,TotalFiles);
				  // An entry like Data/Maps/a.bin gives DirectoryRoot Data/Maps and file name
				  // a.bin; a name without a slash uses the install folder itself and an empty
				  // local path.
				  String PathsSplit[] = CurrentTOC.FileName.split("/");
				  int LastIndex = CurrentTOC.FileName.lastIndexOf("/");
				  String DirectoryRoot="";
				  if (LastIndex != -1)
				  {
					  DirectoryRoot = CurrentTOC.FileName.substring(0,CurrentTOC.FileName.lastIndexOf("/"));
				  }
				  // The entry's FileVersionPath becomes the URL segment after DownloadUrl, so the
				  // request is DownloadUrl/FileVersionPath/DirectoryRoot/name.
				  GraphicsType = CurrentTOC.FileVersionPath;
				  File InstallDirectory = new File(InstallPath+DirectoryRoot);
				  InstallDirectory.mkdirs();
				  OutputMessage("Directory: "+InstallPath+DirectoryRoot);
		    	  
				  String FinalFileName = PathsSplit[PathsSplit.length-1];
				  String FinalFileSize = Integer.toString(CurrentTOC.FileSize);
				  String FinalFileMD5 = CurrentTOC.MD5;
				  String FinalFilePath = InstallPath + CurrentTOC.FileName;
				  String FinalCheckSumPath = FinalFilePath+"_check";
				  // Entries here are never treated as compressed, and a null result stops the
				  // whole pass without trying another server.
				  InputStream In = SyncFile(DirectoryRoot,FinalFileName,FinalFileSize,FinalFileMD5,FinalFilePath,FinalCheckSumPath,false);
				  CurrentSize += CurrentTOC.FileSize;
		    	  
				  if (In==null)
				  {
					  return false;
				  }
				  In.close();
		      }
		    }
			
		}
		catch(Exception e)
		{
			OutputMessage("FAILED LowLevelInstallation: "+e.getMessage());
			bSuccess = false;
		}		
		return bSuccess;
	}
	 
	public boolean InstallAssets()
	{
		OutputMessage("***************************");
		OutputMessage("****** InstallAssets ******");
		OutputMessage("***************************");
		boolean bSuccess = true;
		try
		{
		    // The MD5 of empty input is only logged and is used nowhere else.
		    MessageDigest EmptyFileDigest = MessageDigest.getInstance("MD5");
		    byte[] EmptyMD5hash = EmptyFileDigest.digest();
		    String EmptyCheckSum = convertToHex(EmptyMD5hash);
			OutputMessage("Base MD5: "+ EmptyCheckSum);
		    
			File BaseInstallDirectory = new File(InstallPath);
			BaseInstallDirectory.mkdirs();
			// Order matters: the servers have to be chosen before UpdateAssetList downloads, and
			// UpdateAssetList sets bIsGameInstalled, which is read next.
			if (!LoadInformation())
			{
				return false;
			}
			if (!UpdateAssetList())
			{
				OutputMessage("FAILED UpdateAssetList");
				return false;
			}

			if (bIsGameInstalled)
			{
				OutputMessage("Skipping install game found...");
				return true;
			}
			else
			{				
				// Declining returns false before anything is downloaded or the bar is shown.
				if (!WouldYouLikeToDownloadMessageBox())
				{
					return false;
				}
				MessageUpdater.MessageUpdate(CallingActivity.getString(R.string.Downloading));
		        ShowProgress();				
				
				//XML Information
				File AssetFile = new File(AssetXMLPath);
				// Parses the stored asset list that UpdateAssetList just downloaded or kept.
				InputStream AssetFileInputStream = new FileInputStream(AssetFile);
				
			    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			    DocumentBuilder db = dbf.newDocumentBuilder();
			    db.setEntityResolver(EmptyEntityResolver);
			    Document doc = db.parse(AssetFileInputStream);
			    AssetFileInputStream.close();
			    doc.getDocumentElement().normalize();		    
		
			    NodeList InformationNodeList = doc.getElementsByTagName("Information");
			    // Only the first Information element is read; its TotalNumberOfFiles and TotalSize
			    // drive the space check and the progress percentage.
			    for (int Iter = 0; Iter<InformationNodeList.getLength() && Iter < 1; ++Iter )
			    {
			    	Node InformationNode = InformationNodeList.item(Iter);
				    if(InformationNode.getNodeType() == Node.ELEMENT_NODE)
				    {
				    	Element InformationNodeElement = (Element)InformationNode;
				    	TotalFiles = Integer.parseInt(InformationNodeElement.getAttribute("TotalNumberOfFiles").trim());
				    	TotalSize = Integer.parseInt(InformationNodeElement.getAttribute("TotalSize").trim());
					}
			    }
			    
				OutputMessage("Checking Space for Installation: "+MegsAvailable+" Requires: "+(TotalSize/(1024*1024)+10));			    

			    
			    // For example, a TotalSize of 157286400 bytes is 150 MB, plus 10 MB of headroom
			    // gives 160; with 155 MB available the install stops with a space error. Integer
			    // division drops any partial megabyte.
			    if ((TotalSize/(1024*1024)+10)>MegsAvailable)
			    {
			    	GotError(ErrorType.NotEnoughSpace_Failed);
		    	    return false;
				}			    
			    
			    
			    NodeList DirectoryNodeList = doc.getElementsByTagName("Directory");
		
			    int DirIter;
			    OutputMessage("Root element " + doc.getDocumentElement().getNodeName());
		
			    OutputMessage("Information of all Directories");
			    
		
			    for (DirIter=0;DirIter<DirectoryNodeList.getLength(); ++DirIter)
			    {
			      Node DirectoryNode = DirectoryNodeList.item(DirIter);
			      if(DirectoryNode.getNodeType() == Node.ELEMENT_NODE)
			      {
			          Element DirectoryNodeElement = (Element)DirectoryNode;
			          NodeList FileNodeList = DirectoryNodeElement.getElementsByTagName("File");
			          String DirectoryRoot = DirectoryNodeElement.getAttribute("LocalPath");
			          OutputMessage("Checking/Installing Directory:"+DirIter+" "+ DirectoryRoot);
			          // The .nomedia path is checked on behalf of the whole directory, so a
			          // LocalPath that leaves the install folder stops before any folder is
			          // created.
			          if (!IsInsideInstallPath(InstallPath+DirectoryRoot+"/.nomedia"))
			        	  return false;
		
		
					  new File(InstallPath+DirectoryRoot).mkdirs();
			          //Create an empty .nomedia file in the directory
					  File noMediaFile = new File(InstallPath+DirectoryRoot+"/.nomedia");
					  // Closing a freshly opened output stream leaves an empty file and truncates
					  // any existing one.
					  new FileOutputStream(noMediaFile).close();
			          				  
			          String DirectoryMessage = String.format("%s (%d of %d)\n",CallingActivity.getString(R.string.InstallDirectory),DirIter+1,DirectoryNodeList.getLength());
			          
				      for (int FileIter=0; FileIter<FileNodeList.getLength(); ++FileIter)
				      {
				        Node FileNode = FileNodeList.item(FileIter);
				        if(FileNode.getNodeType() == Node.ELEMENT_NODE)
				        {
				            Element FileNodeElement = (Element)FileNode;	
				            String FinalFileName = FileNodeElement.getAttribute("Name");
				            String FinalFileSize = FileNodeElement.getAttribute("Size");
				            String FinalFileMD5 = FileNodeElement.getAttribute("MD5");
				            // Only the exact value "YES" marks a file built from SplitFile
				            // children; any other value is treated as a normal file.
				            boolean IsSplit = FileNodeElement.getAttribute("Split").equals("YES");
				            String FinalFilePath = InstallPath + DirectoryRoot+"/"+FinalFileName;
				            if (!IsInsideInstallPath(FinalFilePath))
				            	return false;
				            String FinalCheckSumPath = FinalFilePath+"_check";
				            String FileMessage = String.format("%s (%d of %d) %s\n",CallingActivity.getString(R.string.File),FileIter+1,FileNodeList.getLength(),FinalFileName);
	
							String percent = "%";
							TotalDownloadMessage = String.format("%s %3.0f%s %s (%d of %d)\n",CallingActivity.getString(R.string.Downloaded),((float)CurrentSize/TotalSize)*100.0f,percent,CallingActivity.getString(R.string.File),CurrentFiles,TotalFiles);
		
				            CurrentMessage = TotalDownloadMessage+DirectoryMessage + FileMessage;

						           // Progress is updated before the counters advance, so it shows
						           // the share finished before this file.
						           UpdateProgress((float)CurrentSize/TotalSize);

					            // Counters advance before the sync; on a server retry the
					            // normal-file branch takes them back, so the file is not counted
					            // twice.
					            CurrentFiles++;
						        CurrentSize += Integer.parseInt(FinalFileSize.trim());
				            if (HasValidCheckSum(FinalCheckSumPath,FinalFileMD5))
				            {
				            	// if we have already determined that from a previous file that we should be reporting. Then continue.
				            	if (bMessageReporting)
				            		MessageUpdater.MessageUpdate(CurrentMessage);				            	
				            }
				            else
				            {
				            	//once we have processed a file after checking it and now we are downloading and copying a new file. Report until the end.
				            	bMessageReporting = true;
					            if (bMessageReporting)
					            	MessageUpdater.MessageUpdate(CurrentMessage);
					            	
					            OutputMessage("On FinalFileName:"+FinalFileName+" "+FileIter+" CHK "+FinalFileMD5);
				            	//See if this file is a split file, it has to be treated differently then a normal file
				            	// composite from other files instead of compressing and downloading one file.
				            	if (IsSplit)
				            	{
					                // The whole file is rebuilt from its parts. Each part is
					                // synced in order, appended to FinalFileOut and fed into
					                // SplitFileDigest, and afterwards the parts and their _check
					                // files are deleted, leaving only the composite.
					                File NewWrittenFile = new File(FinalFilePath);
					                OutputStream FinalFileOut = new FileOutputStream(NewWrittenFile);
	
					                MessageDigest SplitFileDigest = MessageDigest.getInstance("MD5");
					                ArrayList<String> SplitFileList = new ArrayList<String>();
				            		    OutputMessage("SplitFile");
							            NodeList SplitFileNodeList = FileNodeElement.getElementsByTagName("SplitFile");
							            for (int SplitFileIter=0;SplitFileIter<SplitFileNodeList.getLength(); ++SplitFileIter)
							            {
							              Node SplitFileNode = SplitFileNodeList.item(SplitFileIter);		
							              if(SplitFileNode.getNodeType() == Node.ELEMENT_NODE)
							              {
							                  Element SplitFileNodeElement = (Element)SplitFileNode;	
									          	String SplitFileName = SplitFileNodeElement.getAttribute("Name");
									            String SplitFileSize = SplitFileNodeElement.getAttribute("Size");
									            String SplitFileMD5 = SplitFileNodeElement.getAttribute("MD5");
									            boolean SplitFileCompressed = SplitFileNodeElement.getAttribute("Compressed").equals("YES");  
									            String SplitFilePath = InstallPath+DirectoryRoot+"/"+SplitFileName;
									            // The composite output is closed before returning,
									            // so the partly written file is not left open.
									            if (!IsInsideInstallPath(SplitFilePath))
									            {
									            	FinalFileOut.close();
									            	return false;
									            }
									            String SplitCheckSumPath = SplitFilePath+"_check";
									            String SplitFileMessage = String.format("%s (%d of %d) %s\n",CallingActivity.getString(R.string.SplitFile),SplitFileIter+1,SplitFileNodeList.getLength(),SplitFileName);
									            CurrentMessage = TotalDownloadMessage+DirectoryMessage + FileMessage+SplitFileMessage;
									            if (bMessageReporting)
									            	MessageUpdater.MessageUpdate(CurrentMessage);
												OutputMessage("On SplitFileName:"+SplitFileName+" "+SplitFileIter);
											    // Parts may be compressed; SyncFile returns the
											    // decompressed part, and that is what gets appended.
											    InputStream In = SyncFile(DirectoryRoot,SplitFileName,SplitFileSize,SplitFileMD5,SplitFilePath,SplitCheckSumPath,SplitFileCompressed);
							            	    if (In!=null)
							            	    {
													byte[] buf = new byte[1024];
													int len;
													while ((len = In.read(buf)) > 0)
													{
														SplitFileDigest.update(buf, 0, len);
														FinalFileOut.write(buf, 0, len);
													}
												    In.close();
												    // Both the part and its check file are queued for
												    // deletion once the composite is written.
												    SplitFileList.add(SplitCheckSumPath);
												    SplitFileList.add(SplitFilePath);
							            	    }
							            	    else
							            	    {
							            	    	if (SyncFailure())
							            	    	{
							            	    		// Stepping the index back makes the loop retry the
							            	    		// same part on the new server; the parts already
							            	    		// appended stay in the output and the digest.
							            	    		SplitFileIter--;				    		    				
							            	    	}
							            	    	else
							            	    	{
							            	    		FinalFileOut.close();
								            	    	bSuccess = false;
								                		return bSuccess;
							            	    	}
							            	    }
						    		    	
						    		    }
						    		    }
							      	FinalFileOut.close();
					                      	
							        byte[] md5hash = SplitFileDigest.digest();								
					                // The parts are removed whether or not the composite matches.
					                DeleteFiles(SplitFileList);
	
							        final String CheckSum = convertToHex(md5hash);
							        // The computed sum is stored even on a mismatch; since it then
							        // differs from the expected MD5, HasValidCheckSum rejects it
							        // and the next run rebuilds the file.
							        WriteCheckSum(FinalCheckSumPath,CheckSum);
							        if (!FinalFileMD5.equals(CheckSum))
							        {
		            	    			GotError(ErrorType.Composite_Failed);
							    		OutputMessage("FAILED COMPOSITE CHECKSUM"+FinalFileMD5+" to "+CheckSum);
										bSuccess = false;
										return bSuccess;
							        }
							        else
							        {
							    		OutputMessage("CHECKSUM MATCHES!!!");

							        }
							    }
				            	else
							    {
				            		OutputMessage("NormalFile");
				            		// A normal file may also be stored compressed on the server,
				            		// and SyncFile expands it before hashing.
				            		boolean FinalFileCompressed = FileNodeElement.getAttribute("Compressed").equals("YES");
								    InputStream In = SyncFile(DirectoryRoot,FinalFileName,FinalFileSize,FinalFileMD5,FinalFilePath,FinalCheckSumPath,FinalFileCompressed);
				            	    if (In!=null)
				            	    {
				            		    In.close();
				            	    }
				            	    else
				            	    {
				            	    	if (SyncFailure())
				            	    	{
				            	    		// Undoes this file's count and size so the retry on
				            	    		// the new server counts the file once.
				            	    		CurrentFiles--;
				            	    		CurrentSize -= Integer.parseInt(FinalFileSize.trim());
				            	    		// Stepping the index back makes the loop process the
				            	    		// same File element again with the new DownloadUrl.
				            	    		FileIter--;				    		    				
				            	    	}
				            	    	else
				            	    		return false;
				            	    }
							    }
						      }
				        }
				      }
			      }
			    }
			}
		}
		catch(Exception e)
		{
			// Any exception, such as a non-numeric Size, ends the install with false and no
			// completion marker.
			OutputMessage("FAILED LowLevelInstallation: "+e.getMessage());
			bSuccess = false;
			return bSuccess;
		}
		
//	When we have completed all standard installation we notate that we have finished installing the game.
		if (bSuccess == true)
		{
			// Reached only after every directory and file has passed, so the marker means that
			// every entry in the list was synced or verified.
			CompleteGameInstall();
		}


		// Posts removal of the bar once the install has finished.
		HideProgress();
		return bSuccess;
	}
}
