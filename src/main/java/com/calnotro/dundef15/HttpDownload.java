package com.calnotro.dundef15;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL on its own thread and writes the body to the given stream.
 */
class HttpDownload implements Runnable {

	private static final int DOWNLOADING = 0;
	private static final int COMPLETE = 2;
	private static final int CANCELLED = 3;
	private static final int ERROR = 4;

	private final String DownloadURL;
	private final OutputStream Output;
	private final int TimeoutMillis;
	private volatile int Size = -1;
	private volatile int Downloaded = 0;
	private volatile int Status = DOWNLOADING;

	public HttpDownload( String InURL, OutputStream InOutput, int InTimeoutSeconds )
	{
		DownloadURL = InURL;
		Output = InOutput;
		// Seconds become milliseconds for both timeouts, e.g. 15 gives 15000.
		TimeoutMillis = InTimeoutSeconds * 1000;
		// The thread starts only after every final field is set, so run() never sees them unset.
		// Making the object begins the download at once.
		new Thread( this, "HttpDownload" ).start();
	}

	/**
	 * The length the server gives, or -1 before it answers.
	 */
	public int getSize()
	{
		return Size;
	}

	public int getDownloaded()
	{
		return Downloaded;
	}

	/**
	 * Percent done, from 0 to 100.
	 */
	public float getProgress()
	{
		return Size > 0 ? ( (float) Downloaded / Size ) * 100.0f : 0.0f;
	}

	/**
	 * 0 while downloading, 2 once complete, 3 when cancelled, 4 when failed.
	 */
	public int getStatus()
	{
		return Status;
	}

	public void cancel()
	{
		Status = CANCELLED;
	}

	@Override
	public void run()
	{
		HttpURLConnection Connection = null;
		try
		{
			Connection = (HttpURLConnection) new URL( DownloadURL ).openConnection();
			Connection.setConnectTimeout( TimeoutMillis );
			Connection.setReadTimeout( TimeoutMillis );
			// An unknown length counts as a failure, so progress can always be told.
			if( Connection.getResponseCode() / 100 != 2 || Connection.getContentLength() < 1 )
			{
				Status = ERROR;
				return;
			}
			Size = Connection.getContentLength();

			InputStream Input = Connection.getInputStream();
			byte[] Buffer = new byte[8192];
			int Read;
			// Status is checked before each read, so cancel() stops the loop after the current
			// chunk. A read of 0 or -1 also ends it.
			while( Status == DOWNLOADING && ( Read = Input.read( Buffer ) ) > 0 )
			{
				Output.write( Buffer, 0, Read );
				// Only the download thread writes Downloaded. Volatile lets other threads see each
				// new total.
				Downloaded += Read;
			}
			Input.close();
			if( Status == DOWNLOADING )
			{
				// A body that ends before the length the server gave counts as a failure.
				Status = ( Downloaded == Size ) ? COMPLETE : ERROR;
			}
		}
		catch( Exception e )
		{
			// A cancel that came before the exception stays CANCELLED.
			if( Status == DOWNLOADING )
			{
				Status = ERROR;
			}
		}
		finally
		{
			if( Connection != null )
			{
				Connection.disconnect();
			}
		}
	}
}
