/*
 * Hosts a native game engine inside a single activity and connects it to Android windowing, media,
 * input and billing. Startup runs in order: onCreate, an optional licence screen,
 * AppInitialStartup, SystemStartup (storage, memory, wake lock) and BeginOpenGLStartup. The first
 * GPU surface then sets up EGL and starts the native bootstrapper, which calls
 * JavaCallback_BootStrapperDone to load the game library and run EngineStartup. EngineStartup
 * installs assets on a worker thread and posts native init. Native code calls back through the
 * JavaCallback_ methods for EGL, video, music, sound, keyboard, dialogs, purchases and a string
 * key/value map, and many of these post their UI work to the main-thread handler. Lifecycle and
 * focus callbacks all pass through SetInterruption, which pauses or resumes media, the wake lock
 * and the painter runnable, while InputDeviceState turns controller events into GamePadEvent and
 * AxisEvent calls.
 */
package com.calnotro.dundef15;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirorel.PlayVerse.PlayVerseConn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

/**
 * The single activity that owns every bridge between the engine and Android. onCompletion serves
 * the MediaPlayer completion listener, and the three onInputDevice callbacks keep
 * mInputDeviceStates in step with the controllers that are attached.
 */
@SuppressWarnings("unused")
public class ddapp extends Activity implements MediaPlayer.OnCompletionListener, BasicUpdateMessage, MovieUpdateMessage, InputManager.InputDeviceListener {

    /**
     * Log tag shared by the activity and the static InputDeviceState class.
     */
    private static final String TAG = "dundef";
    
    private boolean bUseLicense = false;
    /**
     * When true, PreInitialStartup sends the user through EulaCheck before AppInitialStartup. When
     * false, startup goes straight to AppInitialStartup.
     */
    private boolean bUseStartupEula = false;
    private TextView LicenseChecking = null;
    
    /**
     * Gates creation of BillingService and the purchase observer in AppInitialStartup. While it is
     * false, mBillingService and mPurchaseObserver stay null.
     */
    private boolean bUseBilling = false;
    /**
     * Set by ddPurchaseObserver.onBillingSupported. It gates replay of stored purchases in
     * JavaCallback_RestorePurchases, and it is one of three flags that
     * JavaCallback_IsInAppBillingSupported requires.
     */
    private boolean bBillingSupported = false;
    /**
     * Result of IsNewMarketInstalled, read once during AppInitialStartup.
     */
    private boolean bHasNewMarket = false;
	
	private static final boolean bUseBootStrapper = true;

    /*
            Native engine interface
    */
    public native boolean initEGLCallback();
    /**
     * Native entry points implemented by the loaded engine library. init receives the surface size
     * with the larger side first, the screen diagonal in inches, whether distinct multitouch is
     * present, the AssetManager, whether a crash marker was found and the device model.
     */
    public native boolean init(int ScreenSizeX, int ScreenSizeY, float ScreenDiagonal, boolean bMultiTouch, Object curAssets, boolean bCrashDetected, String oloadedDevice);
    public native void cleanup();
    public native void movieFinished();
    public native void keyboardFinished(String FinalMessage);
    /**
     * Receives MotionEvent action codes in which POINTER_DOWN and POINTER_UP are already folded to
     * DOWN and UP, with coordinates multiplied by GScreenScalePercent.
     */
    public native boolean inputEvent(int eventState, int eventX, int eventY, int PointerID);
    public native boolean keyEvent(int eventState, int KeyCode, int devID, KeyEvent CurrentKeyEvent);
    public native void Post_Init_Update(int GLSizeX, int Glsizey);
    /**
     * A false return makes the surfaceChanged and SetInterruption callers kill the process.
     * onResume kills it only when playVerseConn exists and no purchase is in progress.
     */
    public native boolean InteruptionChanged(boolean bIsBeingInterrupted);
    public native void GPUStateChanged(boolean bIsGPUPresent);
    /**
     * Its return value is stored in bFullOpenGLReset by EngineStartup.
     */
    public native boolean SystemStats(long AvailMEM);
    /**
     * Always called between makeCurrent and unMakeCurrent, so the native side has a current EGL
     * context while it probes. EngineStartup keeps the returned string as GraphicsType for the
     * asset installer.
     */
    public native String UpdateGraphicsPath();
    public native void LanguageSet(String LanguageText);
    public native void NetworkUpdate(boolean bConnectedToNetwork, boolean bOnWiFi);
    public native void KeyPadChange(boolean bHasKeyPad);
    /**
     * bIsReleased true means a button-up. KeyCode is a 1-based button number, the
     * GamePadButtonNames position plus one.
     */
    public native void GamePadEvent(boolean bIsReleased, int KeyCode);
    public native void AxisEvent(float LeadXAxis, float LeadYAxis, float RightXAxis, float RightYAxis);
    public native void contentPurchased(String itemPurchasedID);
    public native void RecievedConfigurationChange();
    public native void RunSimpleInstaller();
    /**
     * Path of the downloaded game library, read by both CopyAndLoadBinary and LoadBinaryDirectly.
     */
    public native String GetGameBinary();
    public native void StartBootStrapper();
	

    /**
     * Created on the main thread in onCreate. Every Runnable posted by the callbacks runs on that
     * thread in posting order, so anything that posts must run after onCreate.
     */
    protected Handler handler = null;
    
    /*
            GPU + interaction state
    */
    private boolean ranInit = false;
    /**
     * Guard that makes SetInterruption act once per transition. The pause branch runs only while
     * this is false and the resume branch only while it is true.
     */
    private boolean paused = false;
    /**
     * Stops a second exit dialog from stacking on the first. Only the dialog's No button clears
     * it.
     */
    private boolean bIsCloseShown = false;

    private EGL10 egl = null;
    private GL11 gl = null;

    private EGLSurface eglSurface = null;
    private EGLDisplay eglDisplay = null;
    private EGLContext eglContext = null;
    private EGLConfig eglConfig = null;
    /**
     * While false, the Java side creates the EGL window surface in surfaceCreated and tears EGL
     * down in surfaceDestroyed and systemCleanup.
     */
    private boolean nativeEGL = false;
    
    /**
     * Static handle on the live activity, set in onCreate.
     */
    public static ddapp GlobalApp = null;
    /**
     * Copied from the asset installer's error text and shown in the retry dialog built by
     * EngineStartup.
     */
    private String InstallErrorMessage = "";
    /**
     * Volume applied to both the song and voice-over players. When it is 0, PlayVoiceOverlay skips
     * playback entirely.
     */
    private float GlobalMusicVolume = 1;
    /**
     * Handle of the thread preparing the current movie. StartVideo joins it before starting
     * another video so two preparations never overlap.
     */
    private Thread MoviePrepareThread = null;
    private Runnable StartSystem = null;
    
    /*
            Media Interactions
    */
    private MediaPlayer mediaPlayer = null;
    /**
     * Both music players are created, changed and released only inside handler Runnables, so only
     * the main thread touches them.
     */
    private MediaPlayer songPlayer = null;
    private MediaPlayer voiceOverlayPlayer = null;
    /**
     * Video overlay added above the GPU view by StartVideo and removed by StopVideo.
     */
    private SurfaceView videoView = null;
    private PlayVerseConn playVerseConn = null;
    /**
     * Set as soon as StartVideo finds a playable file, before any surface exists, so a back key
     * can skip a movie that is still preparing. StopVideo clears it at once on the calling thread.
     */
    private boolean bIsMoviePlaying = false;
    /**
     * True only while AssetXMLInstaller.InstallAssets runs on the worker thread. During that time
     * onKeyUp turns BACK into the installer's cancel prompt.
     */
    private boolean bDownloadActive = false;
    private AssetXMLInstaller Installer = null;
	
    /*
     *  OpenGL Startup
     */
    private int surfaceWidth = 0;
    /**
     * Filled by surfaceChanged with the larger dimension in surfaceWidth. Used by native init and
     * to pad the on-screen keyboard field.
     */
    private int surfaceHeight = 0;
    /**
     * Scales both the GPU buffer size and every touch coordinate. For example, 0.5 on a 1920x1080
     * view gives a 960x540 buffer, and a touch at x=1000 is sent as 500.
     */
    private float GScreenScalePercent = 1.0f;
    private SurfaceView PrimaryGPUView = null;

    private SurfaceView StartupView = null;
    
    /**
     * Holds the value returned by SystemStats during EngineStartup.
     */
    private boolean bFullOpenGLReset = true;
    /**
     * Resuming through SetInterruption requires this focus flag unless bIgnore is passed, which
     * surfaceChanged does.
     */
    public boolean bWindowHasFocus = true;
    public boolean bAppActive = true;
    
    /**
     * Ensures the bootstrap, or the OpenGL failure dialog, happens only on the first
     * surfaceCreated. Later surfaces only rebuild EGL state.
     */
    private boolean bFirstSurfaceCreated = false;
    /**
     * Set by surfaceCreated and cleared by the pause branch of SetInterruption.
     */
    private boolean bSurfaceCreatedThisPass = false;
    
    /**
     * These three network flags are rewritten by UpdateNetworkStatus on every window focus change.
     */
    public boolean bIsOnWifi = false;
    public boolean bIsFullyConnected = false;
    public boolean bIsOnline = false;

    /**
     * Name of a marker file inside DunDefExternalStoragePath. WriteCrash creates it just before an
     * EGL-failure kill, and CheckStartupCrash deletes it on the next launch and reports true to
     * native init.
     */
    private String CrashFile = ".crash";
    
    /*
            Media Paths
    */
    private boolean bUseAndroidDesignatedStorage = true;
    /**
     * True selects the app-specific external files directory, and RootExternalPath then stays
     * empty. False uses the storage root itself.
     */
    private String ExternalStoragePath = "";
    /**
     * Always ExternalStoragePath plus DunDefPath plus a slash, for example ".../files/DunDef/".
     */
    private String DunDefExternalStoragePath = "";
    private String RootExternalPath = "";
    /**
     * Used both as a folder name under external storage and as the asset folder that EngineStartup
     * checks for bundled data.
     */
    private static String DunDefPath = "DunDef";
    
    /*
            Controller Input Handlers
    */
    private SparseArray<InputDeviceState> mInputDeviceStates = new SparseArray<InputDeviceState>();
    /**
     * Device states keyed by input device id. getInputDeviceState fills this map lazily, and the
     * device-removed and device-changed callbacks prune it.
     */
    private InputManager mInputManager;
    /**
     * Last reported state of each hat direction and trigger. dispatchGenericMotionEvent sends a
     * GamePadEvent only when the new state differs from these.
     */
    private boolean DPadLeftPressed = false;
    private boolean DPadRightPressed = false;
    private boolean DPadUpPressed = false;
    private boolean DPadDownPressed = false;
    private boolean RightTriggerPressed = false;
    private boolean LeftTriggerPressed = false;
    /**
     * Last value sent to native code through KeyPadChange. It is set true when a gamepad state is
     * created and false when a gamepad is removed.
     */
    private boolean bHasGamepad = false;
    private int previousKey = -1;
    private boolean previousKeyDown = false;
    
    /**
     * Static and assigned in AppInitialStartup. SetInterruption, onDestroy and the purchase code
     * all read it without a null check.
     */
    private static SharedPreferences mPrefs = null;
    
    /**
     * EGL attribute key that initEGL pairs with the value 2 to ask for an OpenGL ES 2 context.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * EGL_RENDERABLE_TYPE paired with EGL_OPENGL_ES2_BIT restricts eglChooseConfig to configs that
     * can render ES 2.
     */
    private static final int EGL_RENDERABLE_TYPE = 0x3040;
    private static final int EGL_OPENGL_ES2_BIT = 4;
    
    private static final boolean bUseEmbeddedBootStrapper = false;
    /**
     * Result of UpdateGraphicsPath, passed to AssetXMLInstaller.
     */
    private String GraphicsType = "";
    /**
     * Full-screen splash overlay added by EngineStartup and removed by JavaCallback_HideSplash.
     */
    private ImageView SplashScreen = null;
    private ImageView InstallSplashScreen = null;
    
	/**
	 * Placeholder values kept until SystemStartup reads the display metrics. BeginOpenGLStartup
	 * then uses these sizes for the GPU buffer.
	 */
	private int ScreenSizeX = 100;
	private int ScreenSizeY = 100;
    
    /**
     * Video volume works on a 0..100 integer scale, and CurrentVideoVolume always stays within it
     * through Clamp.
     */
    private static final int MAX_VOLUME = 100;
	private int CurrentVideoVolume = MAX_VOLUME;
	
    private ddPurchaseObserver mPurchaseObserver = null;
	private BillingService mBillingService = null;

    private enum Managed { MANAGED, UNMANAGED }
    
    static {
        // Loads the bootstrapper library during class initialisation, before onCreate. This lets
        // IsUsingPlayverse, initEGLCallback and the other native calls made before the game
        // library is loaded resolve.
        System.loadLibrary("PlayVerseBootStrapper");
    }

    //**************************************
    /*
            First Entry
    */
    //**************************************
    
    public void EulaCheck()
    {
        // Activity-private preferences. Once "passDunDefEula" is true, later launches skip the
        // agreement layout entirely.
        SharedPreferences CurrentPreferences = getPreferences(Context.MODE_PRIVATE);
        boolean bHasPassedEula = CurrentPreferences.getBoolean("passDunDefEula", false);

        if (bHasPassedEula)
        {
            AppInitialStartup();
        } else {
            // Display the eula agreement
            setContentView(R.layout.eula_layout);
            
            // Accept stores the flag with a synchronous commit before continuing, so the answer is
            // on disk even if startup later fails.
            Button AcceptButton = (Button)findViewById(R.id.accepteula);
            
            // Decline ends the whole process rather than finishing the activity.
            AcceptButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // They have accepted the eula, remember this setting
                    SharedPreferences.Editor currenteditor = CurrentPreferences.edit();

                    currenteditor.putBoolean("passDunDefEula", true);
                    currenteditor.commit();

                    AppInitialStartup();
                }
            });
            
            Button DeclineButton = (Button)findViewById(R.id.declineeula);

            DeclineButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // They have declined the eula, go ahead and close the app
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
        }
    }
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers for input device changes with a null handler, so the callbacks arrive on this
        // thread's looper. It then builds states for controllers that are already connected, which
        // reports any gamepad to native code immediately.
        super.onCreate(savedInstanceState);
        
        
        mInputManager = (InputManager)getSystemService(Context.INPUT_SERVICE);
        mInputManager.registerInputDeviceListener(this, null);
        int[] ids = mInputManager.getInputDeviceIds();        
        for (int i = 0; i < ids.length; i++)
        {
            getInputDeviceState(ids[i]);
        }
        // GlobalApp and the handler are set before PreInitialStartup because later startup steps
        // post Runnables to the handler.
        GlobalApp = this;
        
        handler = new Handler();
        
        // The native side decides whether PlayVerseConn starts now. JavaCallback_BootStrapperDone
        // replaces it with a fresh Init(app, false) once the game library is loaded.
        if(IsUsingPlayverse())
        {
        	playVerseConn = PlayVerseConn.Init(this, true);
        }
        
        PreInitialStartup();
    }
    
    
    
    /**
     * Picks between the licence screen and direct startup from the bUseStartupEula constant.
     */
    public void PreInitialStartup()
    {
        if (bUseStartupEula)
        {
            EulaCheck();
        }else{
            AppInitialStartup();
        }
    }    
        
    public void LoadBinaryDirectly()
    {
        Log.d(TAG, "LoadBinaryDirectly");
        
        String BootStrapperGameBinary = GetGameBinary();
        System.load(BootStrapperGameBinary);
    }
	
    public void CopyAndLoadBinary()
    {
        Log.d(TAG, "CopyAndLoadBinary");

        PackageManager pm = getBaseContext().getPackageManager();
        String DataDir = "";
        try {
            DataDir = pm.getApplicationInfo(getBaseContext().getPackageName(), 0).dataDir;
        } catch (Exception e) {
        }
        
        File DirectoryMake = new File(DataDir);
        DirectoryMake.mkdir();

        String DownloadedGameBinary = GetGameBinary();
        String FinalBinary = DataDir + "/DunDef-Android.so";
        CopyFile(DownloadedGameBinary, FinalBinary);
        
        File FinalFile = new File(FinalBinary); 
        FinalFile.setExecutable(true, false);

        Log.d(TAG, "Running lib from: " + FinalBinary);
        System.load(FinalBinary);
    }
    
    public void JavaCallback_BootStrapperDone()
    {
    	final ddapp app = this;
    	handler.post(new Runnable()
    	{
			
			@Override
			public void run() {
				boolean bHasLoaded = true;
                
				try {
					CopyAndLoadBinary();
				}catch(java.lang.Exception | UnsatisfiedLinkError e){
					bHasLoaded = false;	
				}
				if(!bHasLoaded){
					try{
						LoadBinaryDirectly();
					}catch(java.lang.Exception e){
						
					}	
				}
		        playVerseConn = PlayVerseConn.Init(app, false);
				EngineStartup();
			}
    	});
    }

    public void AppInitialStartup()
    {
        Log.d(TAG, "=============================================");
        Log.d(TAG, "=============================================");
        Log.d(TAG, "===== DunDef ================================");
        Log.d(TAG, "=============================================");
        Log.d(TAG, "==================== Startup ================");
        Log.d(TAG, "=============================================");
        Log.d(TAG, "=============================================");
        Log.d(TAG, "Model: " + android.os.Build.MODEL);
                
        // Everything after this line, and every later callback that uses mPrefs, depends on this
        // assignment.
        mPrefs = getPreferences(MODE_PRIVATE);

        // get last run preferences for language changes      
        String oldLocale = mPrefs.getString("language", "null");
        // Restores the static purchase counter. ddPurchaseObserver uses it both as the number of
        // "loggedPurchase" records and as the next free record index.
        nPurchaseCount = mPrefs.getInt("recordedPurchases", 0);
        
        // "language" holds the locale saved on the last pause, or "null" after a clean destroy. If
        // the app was paused under "en" and comes back under "fr", the marker is reset and the
        // process exits, so the next launch passes this check with "null".
        if(!oldLocale.equals("null") && !oldLocale.equals(getResources().getConfiguration().locale.getLanguage()))
        {
            Editor ed = mPrefs.edit();
        	ed.putString("language", "null");
            ed.commit();

	    	finish();
	    	System.exit(0);
        }
        else
        {
            // Hardware volume keys then control the music stream, which every MediaPlayer and the
            // SoundPool use here.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            
            bHasNewMarket = IsNewMarketInstalled();
            if (bHasNewMarket) Log.d(TAG, "Has new Market");                
            
            // Billing failures are only logged. Startup continues with whatever billing objects
            // were created before the exception.
            if (bUseBilling)
            {
                try{
                    mPurchaseObserver = new ddPurchaseObserver(handler);
                    mBillingService = new BillingService(this);
                    ResponseHandler.register(mPurchaseObserver);

                    mBillingService.checkBillingSupported();
                }
                catch(Exception e)
                {
                    Log.d(TAG, "IAP Error: " + e.getMessage());
                }
            }

            SystemStartup();
        }
    }
    
    public void RelaunchApp(){
        // Restarts the activity from the package's launch intent with CLEAR_TOP. A missing launch
        // intent ends in the catch and is only logged.
        try{
            Intent ourIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            ourIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity( ourIntent);        
        }catch (Exception e){
            Log.d(TAG, "RelaunchApp: " + e.getMessage());
        }
    }
    
    @Override
    protected void onRestart(){
        super.onRestart();
        // Replays any queued purchases each time the activity returns from the stopped state.
        JavaCallback_RestorePurchases();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        Log.d(TAG, "onConfigurationChanged(navigationHidden): " + (newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_YES ? "Hidden" : "Visible"));
        // Native code is told before the framework applies the change.
        RecievedConfigurationChange();
        super.onConfigurationChanged(newConfig);
    }
    
    public void HaltMedia(){
        /*
                Movie
        */
        try {
        	if (mediaPlayer != null){
        		MovieError();
        	}
        }
        catch (Exception e) {
            Log.d(TAG, "Failed Pause Movie " + e.getMessage());
        }
        /*
                Music
        */
        try {
        	if(voiceOverlayPlayer != null)
        	{
        		voiceOverlayPlayer.pause();
        	}
        	if(songPlayer!= null)
        	{
        		songPlayer.pause();
        	}
	    	}
	    	catch (Exception e) {
	           Log.d(TAG, "Failed HaltMusic " + e.getMessage());
	    	}
    }
    
    public void RestoreMedia(){
        /*
                Movie
        */
        try {
            if (mediaPlayer != null){
                mediaPlayer.start();
            }
        }
        catch (Exception e) {
            Log.d(TAG, "Failed Restore Movie " + e.getMessage());
	    }
	        /*
	                Music
	        */
	    try 
	    {
	        if(voiceOverlayPlayer != null)
	    	{
	    		voiceOverlayPlayer.start();
	    	}
	    	if(songPlayer != null)
	    	{
	    		songPlayer.start();
	    	}
	    }
        catch (Exception e) 
        {
           Log.d(TAG, "Failed RestoreMusic " + e.getMessage());
        }
    }
    
    public void SetInterruption(boolean PauseGame, boolean bIgnore){
        // The two if blocks are independent. Pausing works only when not already paused: it stops
        // the painter, halts media, tells native code and kills the process if that fails. It
        // saves the current language for the check in AppInitialStartup and drops the wake lock.
        // Resuming works only when paused and focused, or when bIgnore is true. It re-takes a full
        // wake lock, restores media and posts the painter, but leaves InteruptionChanged(false) to
        // its callers.
        Log.d(TAG, "In SetInterruption " + PauseGame + ":" + paused + ":" + bWindowHasFocus);
        if((PauseGame && !paused)){
        	// Without a handler the painter cannot be removed or posted, and the process is ended
        	// instead.
        	if (handler == null)
        	{
        		android.os.Process.killProcess(android.os.Process.myPid());
        	}
        	Log.d(TAG, "SetInterruption: " + PauseGame);	      
    		handler.removeCallbacks(painter);
        	paused = true;
        	HaltMedia();
            boolean bInterruptWorked = InteruptionChanged(true);
            if (!bInterruptWorked) {
                Log.d(TAG, "Bad interruption");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            
            // Recorded here so that a locale change made while the app sits in the background is
            // detected on the next AppInitialStartup.
            Editor ed = mPrefs.edit();
            ed.putString("language", getResources().getConfiguration().locale.getLanguage());
            ed.commit();
            
            if (CurrentLock != null){
                CurrentLock.release();
                CurrentLock = null;
            }
            bSurfaceCreatedThisPass = false;
      }
	      
      if ((!PauseGame && paused && (bWindowHasFocus || bIgnore))) {
            Log.d(TAG, "SetInterruption: " + PauseGame);
            paused = false;
            
            // Any old lock is released first, so at most one wake lock is held across repeated
            // resumes.
            if (CurrentLock != null){
                CurrentLock.release();
                CurrentLock = null;
            }
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            CurrentLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
            CurrentLock.acquire();
            
            RestoreMedia();
            handler.post(painter);
        }
    }
    
    @Override
	protected void onUserLeaveHint ()
    {
    	// Skipped while a PlayVerseConn purchase is in progress, so leaving for that purchase flow
    	// does not pause the engine.
    	if (playVerseConn == null || !playVerseConn.IsPurchaseInProgress())
    	{
	        Log.d(TAG, "onUserLeaveHint");
	        super.onUserLeaveHint();
	        SetInterruption(true, false);
    	}
	}
	
    @Override
    public void onWindowFocusChanged(boolean bGainedFocus){
        // Network state and LOCAL_IP are refreshed on every focus change. Only gaining focus acts
        // here: the call inside is always a resume, and losing focus alone never pauses.
        Log.d(TAG, "onWindowFocusChanged" + bGainedFocus);
        UpdateNetworkStatus();
        bWindowHasFocus = bGainedFocus;
        if(bGainedFocus)
        {
            SetInterruption(!bGainedFocus, false);          
        }
    }
    
    
    @Override
    protected void onStart() {
        // Registers mPurchaseObserver with ResponseHandler for the time the activity is started.
        // onStop unregisters it.
        super.onStart();

        Log.d(TAG, "Registering purchase observer");
        ResponseHandler.register(mPurchaseObserver);
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        Log.d(TAG, "Unregistering purchase observer");
        ResponseHandler.unregister(mPurchaseObserver);
    }
    
    @Override    
    protected void onPause()
    {
        // bPurchaseTriggered lets exactly one pause pass without interrupting the game, the pause
        // caused by a purchase screen covering the activity, and that pause consumes the flag.
        Log.d(TAG, "onPause");
        super.onPause();
    	if (playVerseConn == null || !playVerseConn.IsPurchaseInProgress())
    	{
	        if(bPurchaseTriggered)
	        {
	            bPurchaseTriggered = false;
	        }
	        else
	        {
	            bAppActive = false;
	            Log.d(TAG, "onPause");
	            SetInterruption(true, false);
	        }
    	}
    }
    
    @Override
    protected void onResume()
    {
        // Tries to resume first. If an EGL context already exists, the native interruption is
        // cleared at once; otherwise surfaceChanged clears it when the surface returns. A failed
        // clear kills the process only when playVerseConn exists and reports no purchase in
        // progress.
        super.onResume();
        
        bAppActive = true;
        Log.d(TAG, "onResume");
        SetInterruption(false, false);
        if (eglContext != null)
        {
            Log.d(TAG, "Resume found existing context, can fully remove interrupt");

            boolean bInterruptWorked = InteruptionChanged(false);
            if (!bInterruptWorked) {
                Log.d(TAG, "Bad interruption");
                if (playVerseConn != null && !playVerseConn.IsPurchaseInProgress())
                {
                	android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }
    }
    
    @Override
    public void onDestroy()
    {
        // Resets the language marker so a normal exit never triggers the locale-change exit on the
        // next launch.
        Log.d(TAG, "onDestroy");
        Editor ed = mPrefs.edit();
        ed.putString("language", "null");
        ed.commit();
        
        super.onDestroy();
        
        // Release all resources
        if (mBillingService != null) {
            mBillingService.unbind();
        }
        
	    // systemCleanup ends by killing the process.
	    systemCleanup();
        if (playVerseConn != null)
        {
        	playVerseConn.onDestroy();
        }
    }
    
	public void onInputDeviceAdded(int deviceId)
	{
		InputDeviceState state = getInputDeviceState(deviceId);
		Log.i(TAG, "Device added: " + state.mDevice);
	}

	public void onInputDeviceChanged(int deviceId)
	{
		InputDeviceState state = mInputDeviceStates.get(deviceId);
		if (state != null)
		{
			mInputDeviceStates.remove(deviceId);
			state = getInputDeviceState(deviceId);
			Log.i(TAG, "Device changed: " + state.mDevice);
		}
	}

	public void onInputDeviceRemoved(int deviceId)
	{
		InputDeviceState state = mInputDeviceStates.get(deviceId);
		if (state != null) {
			if (state.bIsGamePad)
			{
				Log.i(TAG, "***Removed Gamepad***");
				state.FreeKeys();
				bHasGamepad = false;
				UpdateGamepad();			
			}
			Log.i(TAG, "Device removed: " + state.mDevice);
			mInputDeviceStates.remove(deviceId);
		}
	}
	
	public void UpdateGamepad()
	{
		KeyPadChange(bHasGamepad);
	}
	
	/**
	 * Joystick-class MOVE events are always consumed here, even when no state exists. Sticks are
	 * forwarded raw on every event. A trigger above 0.1 counts as pressed, and the hat counts
	 * beyond ±0.5 in each direction, with negative Y meaning up. Only changes are sent: hat X at
	 * -1.0 sends GamePadEvent(false, 5) once, and a later 0.0 sends GamePadEvent(true, 5).
	 */
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event)
	{
	    boolean handled = true;
	    if (((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
	            && event.getAction() == MotionEvent.ACTION_MOVE) {
	        InputDeviceState state = getInputDeviceState(event.getDeviceId());
	        if (state != null && state.onJoystickMotion(event))
	        {
	            state.getAxisCount();

	            float LeadXAxis = state.getLeftXValue();
	            float LeadYAxis = state.getLeftYValue();
	            float RightXAxis = state.getRightXValue();
	            float RightYAxis = state.getRightYValue();
	            
	            AxisEvent(LeadXAxis, LeadYAxis, RightXAxis, RightYAxis);
	            
	            // -----------
	            // in theory, these are axis, translate these into gamepad events as they occur
	            // (button numbers follow GamePadButtonNames, counted from one)
	            // -----------
	            boolean CurrentLTrigger;
	            // For example, 0.05 reads as released and 0.3 as pressed. Button 15 is the left
	            // trigger's GamePadButtonNames position plus one.
	            if (state.getLeftTriggerValue() > 0.1f)
	            {
	            	CurrentLTrigger = true;
	            }
	            else
	            {
	            	CurrentLTrigger = false;
	            }
	            if (CurrentLTrigger != LeftTriggerPressed)
	            {
	            	GamePadEvent(!CurrentLTrigger, 15);
	            	LeftTriggerPressed = CurrentLTrigger;
                }

	            boolean CurrentRTrigger;
	            // Button 16 is KEYCODE_BUTTON_RIGHTTRIGGER, the last entry in GamePadButtonNames.
	            if (state.getRightTriggerValue() > 0.1f)
	            {
	            	CurrentRTrigger = true;
	            }
	            else
	            {
	            	CurrentRTrigger = false;
	            }
	            if (CurrentRTrigger != RightTriggerPressed)
	            {
	            	GamePadEvent(!CurrentRTrigger, 16);
	            	RightTriggerPressed = CurrentRTrigger;
                }
	            
	            // Update dpad state
	            float HozAxi = state.getDPadValueX();
	            float VertAxi = state.getDPadValueY();

	            boolean DPLP;
	            if (HozAxi < -0.5f)
	            {
	                DPLP = true;
                }
                else
                {
                    DPLP = false;
                }
                
	            boolean DPRP;
	            if (HozAxi > 0.5f)
	            {
    	            DPRP = true;
                }
	            else
	            {
    	            DPRP = false;
                }
                
	            boolean DPUP;
	            if (VertAxi < -0.5f)
	            {
    	            DPUP = true;
                }
                else
                {
    	            DPUP = false;
                }
                
	            boolean DPDP;
	            if (VertAxi > 0.5f)
	            {
    	            DPDP = true;
                }
                else 
                {
    	            DPDP = false;
                }

	            // Buttons 5 to 8 are the DPAD_LEFT, RIGHT, UP and DOWN entries, so hat and key
	            // d-pads reach native code with the same numbers.
	            if (DPLP != DPadLeftPressed)
	            {
	            	GamePadEvent(!DPLP, 5);
	            	DPadLeftPressed = DPLP;
                }
	            
	            if (DPRP != DPadRightPressed)
	            {
	            	GamePadEvent(!DPRP, 6);
	            	DPadRightPressed = DPRP;
                }
	            
	            if (DPUP != DPadUpPressed)
	            {
	            	GamePadEvent(!DPUP, 7);
	            	DPadUpPressed = DPUP;
                }
	            
	            if (DPDP != DPadDownPressed)
	            {
	            	GamePadEvent(!DPDP, 8);
	            	DPadDownPressed = DPDP;
                }
	        }
	    } else {
	        handled = super.dispatchGenericMotionEvent(event);
	    }
	    return handled;
	}
	
	// Handle key up and key down, passing play/pause and menu through
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
	    // Keys from a tracked device that count as game keys are recorded, then mapped. A button
	    // number above 0 is sent as a GamePadEvent and the key is consumed. For example,
	    // KEYCODE_BUTTON_A sits at position 2, so it is sent as GamePadEvent(false, 3). Keys that
	    // map to 0, such as DPAD_CENTER or SPACE, fall through to the framework. Key repeats still
	    // send another press, because onKeyDown returns true for them.
	    boolean handled = true;
	    InputDeviceState state = getInputDeviceState(event.getDeviceId());
	    if (state != null)
	    {
    	    boolean bAlwaysPassthrough = false;
            // These two codes bypass the game-key test but are not in GamePadButtonNames. They map
            // to 0 and so still reach super.dispatchKeyEvent.
            if ((event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) || (event.getKeyCode() == KeyEvent.KEYCODE_MENU))
            {
                bAlwaysPassthrough = true;
            }
    	    
    	    switch (event.getAction()) {
    	    case KeyEvent.ACTION_DOWN:
    	        if ((state.onKeyDown(event)) || bAlwaysPassthrough)
    	        {
                    int MappedButton = state.GetButtonIndex(event);
                    if (MappedButton > 0)
                    {
                    	GamePadEvent(false, MappedButton);
                    	return handled;
                    }

                }
    	        break;
    	    case KeyEvent.ACTION_UP:
    	        if ((state.onKeyUp(event)) || bAlwaysPassthrough)
    	        {
                    int MappedButton = state.GetButtonIndex(event);
                    if (MappedButton > 0)
                    {
                    	GamePadEvent(true, MappedButton);
                    	return handled;
                    }
    	        }
    	        break;
    	    }
    	}
	    
	    handled = super.dispatchKeyEvent(event); 
	    return handled;
	}
	
	/**
	 * Lazily creates and caches a state. It returns null, without caching, when the system has no
	 * device for the id, so a later call tries again. Creating a gamepad state sets bHasGamepad
	 * and tells native code immediately.
	 */
	private InputDeviceState getInputDeviceState(int deviceId)
	{
		InputDeviceState state = mInputDeviceStates.get(deviceId);
		if (state == null) {
			InputDevice device = mInputManager.getInputDevice(deviceId);
			if (device == null) {
				return null;
			}
			state = new InputDeviceState(device, this);
			mInputDeviceStates.put(deviceId, state);
			if (state.bIsGamePad)
			{
				Log.i(TAG, "***Added Gamepad***");
				bHasGamepad = true;
				UpdateGamepad();
			}
			Log.i(TAG, device.toString());
		}
		return state;
	}

    /**
     * Touch reaches native code only when PlayVerseConn did not consume it, no text field is open
     * and the framework returned false. MOVE batches carry every pointer, so each pointer is sent.
     * Other actions send only the pointer they concern: a second finger down has action 0x0105,
     * which gives code 5 (POINTER_DOWN), index 1, and is sent as DOWN with that pointer's id. The
     * return value is the OR of the native results, or true when touch was diverted.
     */
    @Override 
    public boolean onTouchEvent(MotionEvent event) 
    {
        boolean handled = true;
        boolean ret = super.onTouchEvent(event);
        if ((playVerseConn == null || !playVerseConn.onTouchEvent(event)) && !bKeyboardOpen){
            if (ret == false) {
                int action = event.getAction();
                int actionCode = action & MotionEvent.ACTION_MASK;
                if (actionCode == MotionEvent.ACTION_MOVE)
                {
                    for (int pointerIter = 0; pointerIter < event.getPointerCount(); pointerIter++)
                    {
                        ret |= inputEvent(MotionEvent.ACTION_MOVE, (int)(event.getX(pointerIter) * GScreenScalePercent),
                                                (int)(event.getY(pointerIter) * GScreenScalePercent),
                                                 event.getPointerId(pointerIter));
                    }
                }
                else
                {
                    final int OwningIndex = (action) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                    final int OwningPointer = event.getPointerId(OwningIndex);

                    if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
                        actionCode = MotionEvent.ACTION_DOWN;
                    } else if (actionCode == MotionEvent.ACTION_POINTER_UP){
                        actionCode = MotionEvent.ACTION_UP;
                    }
                    ret |= inputEvent(actionCode,   (int)(event.getX(OwningIndex) * GScreenScalePercent),
                                                    (int)(event.getY(OwningIndex) * GScreenScalePercent),
                                                    OwningPointer);
                }
            }
            handled = ret;
        }
        
       return handled;
    }
    
    /** Show an event in the LogCat view, for debugging */
    private void dumpEvent(MotionEvent event) {
        // Debug helper that logs only DOWN and UP, including folded pointer events, with their
        // pointer id. names is indexed by the folded action code.
        String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
                "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
                
        StringBuilder sb = new StringBuilder();
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;

        if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
            actionCode = MotionEvent.ACTION_DOWN;
        } else if (actionCode == MotionEvent.ACTION_POINTER_UP){
            actionCode = MotionEvent.ACTION_UP;
        }
        
        sb.append("event ACTION_" ).append(names[actionCode]);

        if (actionCode == MotionEvent.ACTION_DOWN || actionCode == MotionEvent.ACTION_UP)
        {
            sb.append("(pid " ).append(event.getPointerId(action >> MotionEvent.ACTION_POINTER_ID_SHIFT));
            sb.append(")");
            Log.d(TAG, sb.toString());
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Forwards the result to PlayVerseConn, whose flows are started through
        // startActivityForResult.
        super.onActivityResult(requestCode, resultCode, data);
        if (playVerseConn != null)
        {
        	playVerseConn.onActivityResult(requestCode, resultCode, data);
        }
        Log.d(TAG, "onActivityResult");
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // MENU, SEARCH and BACK are always reported handled, so the default BACK behaviour never
        // finishes the activity. Only a BACK down from a device id of 1 or less opens the exit
        // dialog.
        boolean handled = true;
        if (keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_SEARCH && keyCode != KeyEvent.KEYCODE_BACK)
        {
            handled = super.onKeyDown(keyCode, event);
        }
        else if (event.getDeviceId() <= 1 && keyCode == KeyEvent.KEYCODE_BACK)
        {
            JavaCallback_ShowCloseDialog("", "", "");
        }
        return handled;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // BACK is handled by the first matching case in priority order: an active download opens
        // the cancel prompt, an open text field is committed (ENTER does this too), and a playing
        // movie is skipped. Otherwise BACK goes to native keyEvent with device id 0. MENU and
        // SEARCH releases are swallowed.
        boolean handled = true;
        if (keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_SEARCH)
        {
            if (bDownloadActive && keyCode == KeyEvent.KEYCODE_BACK)
            {
                Installer.WouldYouLikeToCancelDownloadMessageBox();
            }
            else if (bKeyboardOpen && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK))
            {
                JavaCallback_HideKeyBoard(false);
            }
            else if (bIsMoviePlaying && keyCode == KeyEvent.KEYCODE_BACK)
            {
                MovieError();
            }
            else if (bIsMoviePlaying && keyCode == KeyEvent.KEYCODE_BACK)
            {
                MovieError();
            }
            else if (!bKeyboardOpen && keyCode == KeyEvent.KEYCODE_BACK)
            {
                handled = keyEvent(event.getAction(), keyCode, 0, event);
            }
            else
            {
                handled = super.onKeyUp(keyCode, event);
            }
        }
        return handled;
    }
    
    public void StartVideo(String FullPath) {
        // The path is relative. A copy under ExternalStoragePath wins over the asset. When neither
        // exists, movieFinished is called at once so the engine is not left waiting. StopVideo
        // posts first, and the handler runs tasks in order, so the old overlay is removed before
        // the new one is built.
        StopVideo();
        
        final ddapp app = this;
        
        boolean validVideoPath = false;
        String ValidatePath = ExternalStoragePath + FullPath;
        
        File VideoFile = new File(ValidatePath);            
        if (VideoFile.exists())
        {
            validVideoPath = true;
        } else {
            try{
                AssetManager assetManager = getAssets();
                AssetFileDescriptor assetFD = assetManager.openFd(FullPath);
                assetFD.close();
                
                validVideoPath = true;
            }catch(Exception e){
                // do nothing
            } 
        }

        if (!validVideoPath)
        {
            Log.d(TAG, "EXCEPTION - Failed to find video!!!");
            movieFinished();
            return;
        }
        bIsMoviePlaying = true;
        
        // join blocks the calling thread until the previous preparation finishes.
        if (MoviePrepareThread != null)
        {
            try
            {
                MoviePrepareThread.join();
            }catch(Exception e){
                Log.d(TAG, "EXCEPTION - Couldnt join movie thread!!!");
            }
            MoviePrepareThread = null;
        }
        
        // Setup the surface and media player to display the video
        handler.post(new Runnable() {
            @SuppressWarnings("deprecation") // Ignore deprecation warnings below
            public void run() {
                // The player is created only in surfaceCreated because setDisplay needs a live
                // surface. The mediaPlayer == null test stops a recreated surface from making a
                // second player, and the holder comparison ignores callbacks from an older
                // overlay.
                videoView = new SurfaceView(app);
                videoView.setZOrderOnTop(true);
                SurfaceHolder videoHolder = videoView.getHolder();
                videoHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                
                videoHolder.addCallback(new SurfaceHolder.Callback() {
                    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                        /*
                         * don't care
                        */
                        Log.d(TAG, "StartVideo.surfaceChanged called");
                    }

                    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                        /*
                         * don't care
                        */
                        Log.d(TAG, "StartVideo.surfaceDestroyed called");
                    }

                    @Override
                    public void surfaceCreated(SurfaceHolder surfaceHolder)
                    {
                        Log.d(TAG, "StartVideo.surfaceCreated called");                        
                        if (videoView != null && mediaPlayer == null) {
                            SurfaceHolder thisholder = videoView.getHolder();
        
                        try{
                            if (surfaceHolder != thisholder){
                                return;
                            }
                            
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mediaPlayer.reset();

                            final String SCCardPath = ExternalStoragePath + FullPath;
                            File SCCardFile = new File(SCCardPath);

                            if (SCCardFile.exists())
                            {
                            	mediaPlayer.setDataSource(SCCardPath);
                            	Log.d(TAG, "Starting video(from Storage): " + SCCardPath);
                            } else {
                                AssetManager assetManager = getAssets();                                
                                try{                                
                                    AssetFileDescriptor assetFD = assetManager.openFd(FullPath);
                                    mediaPlayer.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getLength());
                                    Log.d(TAG, "Starting video(from Assets): " + FullPath);
                                }catch(Exception e){
                                    Log.d(TAG, "EXCEPTION - Failed Finding video in scard & assets: " + FullPath);
                                }
                            }
                            
                            mediaPlayer.setDisplay(surfaceHolder);
                            
                            mediaPlayer.setOnCompletionListener(app);
                            // Uses the same log curve as JavaCallback_SetVideoVolume. At 50 it
                            // gives 1 - ln50/ln100 ≈ 0.151. At 100, ln 0 is negative infinity, so
                            // the expression is infinite and min caps it at 1.
                            float volume = (float) Math.min(1, 1 - Math.log(MAX_VOLUME - CurrentVideoVolume) / Math.log(MAX_VOLUME));
                            mediaPlayer.setVolume(volume, volume);

                            // MoviePreparationThread receives the player on its own thread. Its
                            // handle is kept so the next StartVideo can join it.
                            MoviePrepareThread = new Thread(new MoviePreparationThread(mediaPlayer, app), "MoviePrepareThread");
                            MoviePrepareThread.start();

                        }catch (Exception Excep){
                            MovieError();
                            Log.d(TAG, "EXCEPTION - Couldn't start video: " + FullPath);
                        }
                        }
                    }
                });
                app.addContentView(videoView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
                Log.d(TAG, "Video triggered: " + FullPath);
            }
        });
    }
    
    /**
     * Lets helper classes post work onto the main thread.
     */
    public Handler GetHandler(){
        return handler;
    }
    
    public void MovieError(){
        // Tells native code the movie has ended before tearing down, so the engine carries on as
        // if the movie had completed.
        movieFinished();
        StopVideo();
    }
    
    private void StopVideo() {
        // The flag clears at once on the caller's thread. Stopping, releasing and removing the
        // view are posted so they run on the main thread, and each step is skipped when already
        // done, so extra calls do nothing.
        bIsMoviePlaying = false;
        
        handler.post(new Runnable() {
            public void run() {
                Log.d(TAG, "StopVideo called");
                if (mediaPlayer != null) {
                    Log.d(TAG, "Stopping video");
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                if (videoView != null) {
                    ViewGroup viewGroup = (ViewGroup) videoView.getParent();
                    viewGroup.removeView(videoView);
                    videoView = null;
                }
            }
        });
    }
    
    public void onCompletion(MediaPlayer arg0) {
        // Natural end of a movie, handled the same way as MovieError.
        Log.d(TAG, "onCompletion called");
        movieFinished();
        StopVideo();
    }
    
    public void JavaCallback_StartVideo(String VideoName) {
        // A name such as "Intro" becomes "DunDef/Movies/Intro.mp4", which StartVideo looks for
        // first under ExternalStoragePath and then in assets.
        Log.d(TAG, "JavaCallback_StartVideo: " + VideoName + ".mp4");
        
        StartVideo(DunDefPath + "/Movies/" + VideoName + ".mp4");
    }
    

    public void JavaCallback_StopVideo() {
        Log.d(TAG, "JavaCallback_StopLoadingScreen");
        StopVideo();
    }
    
    /**
     * Clamp(150, 0, 100) returns 100, and Clamp(-3, 0, 100) returns 0.
     */
    public static int Clamp(int val, int min, int max) {
        return Math.max(min, Math.min(max, val));
    }
    
    public void JavaCallback_SetVideoVolume(float InVolume)
    {
        
        // Set up scaling to 0 to 100 to make the volume controls easier to deal with
        CurrentVideoVolume = Clamp((int)(InVolume * MAX_VOLUME), 0, MAX_VOLUME);
        // Map the linear setting onto a logarithmic volume curve, which reaches full volume at 99
        final float volume = (float) Math.min(1, 1 - Math.log(MAX_VOLUME - CurrentVideoVolume) / Math.log(MAX_VOLUME));
        
        handler.post(new Runnable() {
            public void run() {
        
                if (mediaPlayer != null)
                    mediaPlayer.setVolume(volume, volume);
            }
        });
    }
    
	public void JavaCallback_ShowAds()
    {
        // Only logs. Ads are not shown.
        Log.d(TAG, "JavaCallback_ShowAds");
    }
    
	public void JavaCallback_HideAds()
    {
        Log.d(TAG, "JavaCallback_HideAds");
    }
    
    public boolean JavaCallback_IsInAppBillingSupported()
    {
        // True only when billing is built in, the service reported support and the store app is
        // new enough.
        return bUseBilling && bBillingSupported && bHasNewMarket;
    }
    
    public void JavaCallback_RequestPurchase(String purchaseID)
    {
        Log.d(TAG, "JavaCallback_RequestPurchase: " + purchaseID);
        try{
            final BillingService finalBillingService = mBillingService;
            final String finalPurchaseID = purchaseID;
            bPurchaseTriggered = true;
            
            handler.post(new Runnable() {
                public void run() {
                    boolean result = finalBillingService.requestPurchase(finalPurchaseID);
                    if (!result)
                    {
                    }
                }
            });
        }catch (Exception e){
            Log.d(TAG, "JavaCallback_RequestPurchase: " + e.getMessage());
        }
    }
    
    public boolean bPurchaseTriggered = false;
    public void JavaCallback_RestorePurchases()
    {
        Log.d(TAG, "Restoring purchases");
        try{
            
            if(bBillingSupported)
            {
                int waitingPurchases = mPrefs.getInt("waitingPurchases", 0);
                if(waitingPurchases > 0)
                {
                    Editor ed = mPrefs.edit();
                    
                    // let the stored purchases install, then clear them out                     
                    for(int i = 0; i < waitingPurchases; i++)
                    {
                        String purchaseID = mPrefs.getString("waitingProductID" + i, "null");
                        long purchaseTime = mPrefs.getLong("waitingPurchaseTime" + i, 0);                        
                        if (!purchaseID.equals("null") && purchaseTime != 0) {
                            mPurchaseObserver.onPurchaseStateChange(Consts.PurchaseState.PURCHASED, purchaseID, 1, purchaseTime);
                        }

                        ed.remove("waitingProductID" + i);
                        ed.remove("waitingPurchaseTime" + i);
                    }
                    ed.remove("waitingPurchases");
                    ed.commit();
                }
            }
        }catch (Exception e){
            Log.d(TAG, "JavaCallback_RestorePurchases: " + e.getMessage());
        }
    }
    
    public void JavaCallback_RestoreManagedPurchases()
    {
        Log.d(TAG, "Restoring managed purchases");
        try{
            final BillingService finalBillingService = mBillingService;
            handler.post(new Runnable() {
                public void run() {
            
                    finalBillingService.restoreTransactions();
                }
            });   
        }catch (Exception e){
            Log.d(TAG, "JavaCallback_RestoreManagedPurchases: " + e.getMessage());
        }
    }
    
    private boolean IsNewMarketInstalled()
    {
        boolean result = false;
        PackageManager packageManager = getPackageManager();
        try {
          PackageInfo marketPackageInfo = packageManager.getPackageInfo("com.android.vending", 0);
          String[] versionTokens = marketPackageInfo.versionName.split("\\.");
          if (versionTokens.length >= 2){
              int majorVersion = Integer.parseInt(versionTokens[0]);
              int minorVersion = Integer.parseInt(versionTokens[1]);
              if (majorVersion > 2 || (majorVersion == 2 && minorVersion >= 3)){
                result = true;
              } else {
                result = false;
              }
           } else {
              result = false;  
           }
        } catch (Exception e){
          Log.d(TAG, "Couldn't find market on the phone..."); 
          result = false;
        }
        return result;
    }
    
    public boolean JavaCallback_IsMoviePlaying() {        
        return bIsMoviePlaying;
    }
    
    /**
     * While true, touch input is not forwarded and ENTER or BACK commit the field. It is set and
     * cleared only inside posted Runnables.
     */
    private boolean bKeyboardOpen = false;
    
    public void JavaCallback_ShowWebPage(final String theURL) {
        // Opens any URI in the matching app on the main thread. NEW_TASK starts the target in its
        // own task.
        handler.post(new Runnable() {
            public void run() {
                Uri uri = Uri.parse(theURL);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

	public void GoToOurApp()
	{
        /*
                Open this app's market page
        */
        handler.post(new Runnable() {
        // Opens this package's own details page through a market URI.
        public void run() {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    });
	}
        
    /**
     * The overlay holding the single-line text field. Both are null whenever no field is open.
     */
    private LinearLayout KeyboardTextLayout = null;
    private EditTextBackEvent KeyboardText = null;
    
    public void JavaCallback_ShowKeyBoard(String InputText, float posX, float posY, float sizeX, float sizeY, boolean IsPassword) {
        // Coordinates come from native code in pixels. Top is moved up by 5 and the height grown
        // by 10, and the field height is FinalSizeY - FinalPosY. For example, pos (100, 200) and
        // size (400, 260) give top 195, a field height of 75 and a left pad of 90. On a 720-high
        // surface the bottom pad is 720 - 270 - 120 = 330. A second call while a field exists only
        // sets the flag.
        Log.d(TAG, "JavaCallback_ShowKeyBoard");
        
        final int FinalPosX = (int) posX;
        final int FinalPosY = (int) posY - 5;
        final int FinalSizeX = (int) sizeX;
        final int FinalSizeY = (int) sizeY + 10;

        final ddapp app = this;
        
        handler.post(new Runnable() {
            public void run() {   

                if (KeyboardTextLayout == null)
                {              
                    KeyboardTextLayout = new LinearLayout(app);
                    KeyboardTextLayout.setOrientation(LinearLayout.VERTICAL);
                    KeyboardText = new EditTextBackEvent(app);
                    KeyboardText.setHeight(FinalSizeY - FinalPosY);
                    KeyboardText.setSingleLine();
                    KeyboardTextLayout.addView(KeyboardText, 0);
                    
                    int bottomPadding = surfaceHeight - FinalSizeY - 120;
                    KeyboardTextLayout.setPadding(FinalPosX - 10, FinalPosY, 0, bottomPadding);
                    
                    app.addContentView(KeyboardTextLayout, new LayoutParams(FinalSizeX, LayoutParams.FILL_PARENT));
                    KeyboardText.requestFocus();
            
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(KeyboardText , InputMethodManager.SHOW_FORCED);
                }
                bKeyboardOpen = true;
                
            }
        });
    }

    public void JavaCallback_HideKeyBoard(final boolean wasCancelled)
	{
        Log.d(TAG, "JavaCallback_HideKeyBoard");
        
        handler.post(new Runnable()
        {

            public void run() {
                if (KeyboardTextLayout != null)
                {
                    if (KeyboardText != null)
                    {
                        if (wasCancelled != true){
                            keyboardFinished(KeyboardText.getText().toString().trim());
                        }
                    }
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(KeyboardText.getWindowToken(), 0);
                    
                    ViewGroup viewGroup = (ViewGroup) KeyboardTextLayout.getParent();
                    viewGroup.removeView(KeyboardTextLayout);
                    KeyboardTextLayout = null;
                    KeyboardText = null;
                }
                bKeyboardOpen = false;
            }
            
        });
        
	}

    /**
     * Click handlers that commit (accept) or discard (cancel) the field through
     * JavaCallback_HideKeyBoard.
     */
    private View.OnClickListener mKeyboardAccepted = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            JavaCallback_HideKeyBoard(false);
        }

    };

    private View.OnClickListener mKeyboardCancel = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            JavaCallback_HideKeyBoard(true);
        }

    };
    
    public void JavaCallback_ShowCloseDialog(String dialogText, String yesString, String noString) {
        // The message and button labels come from string resources, not from the arguments. Yes
        // kills the process outright. No closes the dialog and allows another one to be shown.
        if (!bIsCloseShown) {
            Log.d(TAG, "JavaCallback_ShowCloseDialog");
            bIsCloseShown = true;
            
            final ddapp app = this;
            handler.post(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(app);
                builder.setMessage(app.getString(R.string.ExitGame))
                        .setCancelable(false)
                        .setPositiveButton(app.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int id) {
                                     android.os.Process.killProcess(android.os.Process.myPid());
                             }
                        })
                        .setNegativeButton(app.getString(R.string.No), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    bIsCloseShown = false;
                                }
                        });
                    builder.show();
                }
            });
        }
    }    

    public void JavaCallback_ShutDownApp(){
        // Ends the process immediately, with no native cleanup and no EGL teardown.
        android.os.Process.killProcess(android.os.Process.myPid());        
    }

    /**
     * Created in SystemStartup with STORAGE_ROOT, BASE_DIR and EXTERNAL_ROOT. UpdateNetworkStatus
     * adds LOCAL_IP. It is null until SystemStartup runs.
     */
    private HashMap<String,String> appLocalValues;
    private boolean isIPAddress(String str) {
        Pattern ipPattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
        return ipPattern.matcher(str).matches();    
    }

    public String getLocalIpAddress() {
        String OutputIPAddress = null;
        try {
            InetAddress EmptyAddress = InetAddress.getByAddress(new byte[]{0,0,0,0});
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    String CurrentIP = inetAddress.getHostAddress();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.equals(EmptyAddress) && isIPAddress(CurrentIP))
                    {
                        Log.d(TAG, "FOUND VALID IP: " + inetAddress.getHostAddress());
                        OutputIPAddress = CurrentIP; 
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        return OutputIPAddress;
    }

    /**
     * Counts swap failures for the life of the process, and successes do not reset it. The test
     * runs before the increment, so failures 1 to 11 raise it to 11 and the 12th failure writes
     * the crash marker and kills the process.
     */
    private int SwapBufferFailureCount = 0;
    
    public boolean JavaCallback_swapBuffers() {       
        return swapBuffers();
    }
    
    public boolean swapBuffers() {
        // Fails softly with a missing surface, which is normal between destroyEGLSurface and the
        // next surfaceCreated. A lost context ends the process after writing the crash marker, so
        // the next launch's init learns of it.
        boolean result = false;
        if (eglSurface != null && egl.eglSwapBuffers(eglDisplay, eglSurface))
        {
            result = true;
        } else {
            if (SwapBufferFailureCount > 10){
                WriteCrash();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            SwapBufferFailureCount++;
            if (eglSurface == null){                
                Log.d(TAG, "swapBuffers: eglSurface is NULL");
            } else {
                // eglGetError clears the error, so read it only once
                int eglError = egl.eglGetError();
                Log.d(TAG, "swapBuffers: eglSwapBuffers err: " + eglError);
                if (eglError == EGL11.EGL_CONTEXT_LOST)
                {
                    Log.d(TAG, "swapBuffers: EGL11.EGL_CONTEXT_LOST err: " + eglError);
                    WriteCrash();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }
        return result;
    }
    
    
    
    public boolean JavaCallback_makeCurrent()
    {
        return makeCurrent();
    }
    
    public boolean makeCurrent() {
        // Binds the shared context and window surface to the calling thread. It returns false when
        // either is missing or the bind fails. A lost context, or any exception, writes the crash
        // marker and kills the process.
        try
        {
            if (eglContext == null) {
                Log.d(TAG, "eglContext is NULL");
                return false;
            }
            if (eglSurface == null) {
                Log.d(TAG, "eglSurface is NULL");
                return false;
            }
            if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                // eglGetError clears the error, so read it only once
                int eglError = egl.eglGetError();
                Log.d(TAG, "eglMakeCurrent err: " + eglError);
                if (eglError == EGL11.EGL_CONTEXT_LOST)
                {
                    Log.d(TAG, "EGL11.EGL_CONTEXT_LOST err: " + eglError);
                    WriteCrash();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                return false;
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "Failed makeCurrent with exception:" + e.getMessage());
            e.printStackTrace();
            WriteCrash();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        Log.d(TAG, "eglMakeCurrent succeeded");
        return true;
    }
    
    public boolean JavaCallback_unMakeCurrent()
    {
        return unMakeCurrent();
    }
    
    public boolean unMakeCurrent() {
        // Releases the current binding on this thread so another thread can make the context
        // current. It returns false and only logs when EGL refuses.
        boolean result = false;
        try
        {
            if (!egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)) {
            	Log.d(TAG, "egl(Un)MakeCurrent err: " + egl.eglGetError());
            } else {
            	Log.d(TAG, "eglMakeCurrent null succeeded");
            	result = true;
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "Failed unMakeCurrent with exception:" + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Result holder for loadFile. length equals data.length after a load, and stays 0 with null
     * data when nothing was found.
     */
    public class RawData {
        public int length = 0;
        public byte[] data = null;
    }

    public RawData loadFile(String filename) {
        // Looks under "/data/" first and falls back to the APK asset of the same name. The buffer
        // is sized by available() and filled with one read. IO errors leave whatever was already
        // set.
        InputStream is = null;
        RawData ret = new RawData();
        try {            
            try {
                is = new FileInputStream("/data/" + filename);
            } catch (Exception e) {
                try {
                    is = getAssets().open(filename);
                } catch (Exception e1) {
                }
            }
            if (is == null)
                return ret;
            final int size = is.available();
            ret.length = size;
            ret.data = new byte[size];
            is.read(ret.data);
        } catch (IOException e) {
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception e) {
            }
        }
        return ret;
    }
    
    /**
     * The defaults ask for a 5-6-5 colour buffer with no alpha or stencil and a 16-bit depth
     * buffer.
     */
    public class EGLConfigParms {
        public int redSize = 5;
        public int greenSize = 6;
        public int blueSize = 5;
        public int alphaSize = 0;
        public int stencilSize = 0;
        public int depthSize = 16;
    }
    
    public boolean JavaCallback_initEGL(EGLConfigParms parms) {
        return initEGL(parms);
    }
    
    public boolean initEGL(EGLConfigParms parms) {
        // Sets up the display, picks the closest config and creates an ES 2 context. It returns
        // false when initialisation reports an error, when no config matches or when none scores
        // under the start value.
        final int[] ContextAttrs = new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        final int[] ConfigAttrs = new int[] { EGL10.EGL_RED_SIZE, parms.redSize, EGL10.EGL_GREEN_SIZE, parms.greenSize,
                                              EGL10.EGL_BLUE_SIZE, parms.blueSize, EGL10.EGL_ALPHA_SIZE, parms.alphaSize,
                                              EGL10.EGL_STENCIL_SIZE, parms.stencilSize, EGL10.EGL_DEPTH_SIZE, parms.depthSize,
                                              EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
        
        egl = (EGL10)EGLContext.getEGL();
        // This first eglGetError clears any stale error before the calls being checked.
        int eglErr = egl.eglGetError();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        Log.d(TAG, "eglDisplay: " + eglDisplay + ", err: " + egl.eglGetError());
        int[] version = new int[2];
        boolean ret = egl.eglInitialize(eglDisplay, version);
        Log.d(TAG, "EglInitialize returned: " + ret);
        if (!ret)
        {
            return false;
        }
        eglErr = egl.eglGetError();
        if (eglErr != EGL10.EGL_SUCCESS) {
            return false;
        }

        Log.d(TAG, "eglInitialize err: " + eglErr);

        Log.d(TAG, "Config info (" + parms.redSize + ", " + parms.greenSize + ", " + parms.blueSize + ", " + parms.alphaSize + "), [" + parms.depthSize + ", " + parms.stencilSize + "]");
        
        EGLConfig[] config = new EGLConfig[20];
        int[] num_configs = new int[1];
        ret = egl.eglChooseConfig(eglDisplay, ConfigAttrs, config, config.length, num_configs);
        Log.d(TAG, "eglChooseConfig ret: " + ret);
        Log.d(TAG, "eglChooseConfig err: " + egl.eglGetError());
        Log.d(TAG, "eglChooseConfig count: " + num_configs[0]);
        if (num_configs[0] == 0)
        {
            return false;
        }
        
        boolean haveConfig = false;
        // A colour mismatch costs at least 1<<24 = 16777216, so with the start value of 1000000
        // only exact colour matches can win. For a 5-6-5 request, a config with depth 24 and
        // stencil 8 scores 8<<16 + 8<<8 = 526336 and can win. Smaller scores replace earlier ones,
        // so on a tie the first config is kept.
        int score = 1000000;
        final int[] val = new int[1];
        for (int ConfigIter = 0; ConfigIter < num_configs[0]; ConfigIter++) {
            egl.eglGetConfigAttrib(eglDisplay, config[ConfigIter], EGL10.EGL_RED_SIZE, val);
            final int red = val[0];
            egl.eglGetConfigAttrib(eglDisplay, config[ConfigIter], EGL10.EGL_GREEN_SIZE, val);
            final int green = val[0];
            egl.eglGetConfigAttrib(eglDisplay, config[ConfigIter], EGL10.EGL_BLUE_SIZE, val);
            final int blue = val[0];
            egl.eglGetConfigAttrib(eglDisplay, config[ConfigIter], EGL10.EGL_ALPHA_SIZE, val);
            final int alpha = val[0];
            egl.eglGetConfigAttrib(eglDisplay, config[ConfigIter], EGL10.EGL_DEPTH_SIZE, val);
            final int depth = val[0];
            egl.eglGetConfigAttrib(eglDisplay, config[ConfigIter], EGL10.EGL_STENCIL_SIZE, val);
            final int stencil = val[0];
            int currScore = Math.abs(red - parms.redSize) + Math.abs(green - parms.greenSize) + Math.abs(blue - parms.blueSize) + Math.abs(alpha - parms.alphaSize) << 24;
            currScore += Math.abs(depth - parms.depthSize) << 16;
            currScore += Math.abs(stencil - parms.stencilSize) << 8;            
            if (currScore < score) {
                Log.d(TAG,"--------------------------");
                Log.d(TAG, "New config chosen: " + ConfigIter);
                Log.d(TAG, "Config info (" + red + ", " + green + ", " + blue + ", " + alpha + "), [" + depth + ", " + stencil + "]");
                
                score = currScore;
                this.eglConfig = config[ConfigIter];
                haveConfig = true;
            }
        }
        if (!haveConfig) {
            return false;
        }

        // This context is kept across surfaces. Only cleanupEGL destroys it.
        this.eglContext = egl.eglCreateContext(eglDisplay, this.eglConfig, EGL10.EGL_NO_CONTEXT, ContextAttrs);
        Log.d(TAG, "eglCreateContext: " + egl.eglGetError());
        this.gl = (GL11)this.eglContext.getGL();
        return true;
    }
    
    public boolean JavaCallback_createEGLSurface(SurfaceHolder surface) {
        return createEGLSurface(surface);
    }

    public boolean createEGLSurface(SurfaceHolder surface) {
        // Uses the config chosen in initEGL. An exception here ends the process. It returns true
        // only for a real surface, not null and not EGL_NO_SURFACE.
        try
        {
            eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surface, null);
        } catch (Exception e) {
            Log.d(TAG, "Failed createEGLSurface " + e.getMessage());
            e.printStackTrace();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        Log.d(TAG, "eglSurface: " + this.eglSurface + ", err: " + egl.eglGetError());
        return (this.eglSurface != null && this.eglSurface != EGL10.EGL_NO_SURFACE);
    }
    
    public void JavaCallback_destroyEGLSurface() {
        destroyEGLSurface();
    }

    public void destroyEGLSurface() {

        Log.d(TAG, "Begin destroyEGLSurface");

        if (egl != null) {
            if ((eglDisplay != null) && (eglSurface != null)) {
                egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, eglContext);
            }
            if (eglSurface != null) {
                egl.eglDestroySurface(eglDisplay, eglSurface);
            }
        }
        eglSurface = null;

        Log.d(TAG, "End destroyEGLSurface");
                
    }

    public void JavaCallback_cleanupEGL() {
        cleanupEGL();
    }

    public void cleanupEGL() {
        // Full teardown in the order EGL needs: surface first, then unbind everything, destroy the
        // context and terminate the display. The cleared eglContext makes the next surfaceCreated
        // ask native code to set up EGL again.
        Log.d(TAG, "Full OpenGL ShutDown!!!");
        
        destroyEGLSurface();
        if (eglDisplay != null) {
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        }
        if (eglContext != null) {
            egl.eglDestroyContext(eglDisplay, eglContext);
        }
        if (eglDisplay != null) {
            egl.eglTerminate(eglDisplay);
        }
        eglDisplay = null;
        eglContext = null;
        eglSurface = null;
    }
    
	/**
	 * These three wrappers and the methods below expose appLocalValues to native code under the
	 * JavaCallback_ naming.
	 */
	public boolean JavaCallback_hasAppLocalValue(String key)
	{
		return hasAppLocalValue(key);
	}
	
	public String JavaCallback_getAppLocalValue(String key)
	{
		return getAppLocalValue(key);
	}

	public void  JavaCallback_setAppLocalValue(String key, String value)
	{
		setAppLocalValue(key, value);
	}
	
	public boolean hasAppLocalValue(String key)
	{
		return appLocalValues.containsKey(key);
	}
	
	public String getAppLocalValue(String key)
	{
		return appLocalValues.get(key);
	}
	
	public void setAppLocalValue(String key, String value)
	{
	    appLocalValues.put(key, value);	
	}
	
	public void JavaCallback_HideSplash()
	{
         handler.post(new Runnable() {
         public void run() {
             if (SplashScreen != null){
                 ViewGroup viewGroup = (ViewGroup) SplashScreen.getParent();
                 if (viewGroup != null){
                    viewGroup.removeView(SplashScreen);
                 }
                 SplashScreen = null;
             }
            }
        });	
    }
	
	public void JavaCallback_SetFixedSizeScale(float InScale){
	    // The scale is stored at once so touch coordinates use it right away. On the main thread
	    // the surface buffer is resized to the view's size times the scale, and the view is
	    // detached and set again as content. Any overlays added with addContentView are dropped by
	    // that setContentView.
	    GScreenScalePercent = InScale;
        handler.post(new Runnable() {
        public void run() {
            int NewSizeX = (int)(PrimaryGPUView.getWidth() * InScale);
            int NewSizeY = (int)(PrimaryGPUView.getHeight() * InScale);

            SurfaceHolder OpenGLHolder = PrimaryGPUView.getHolder();
            Log.d(TAG, "JavaCallback_SetFixedSizeScale: " + NewSizeX + "x" + NewSizeY);
            OpenGLHolder.setFixedSize(NewSizeX, NewSizeY);
            ViewGroup viewGroup = (ViewGroup) PrimaryGPUView.getParent();
            viewGroup.removeView(PrimaryGPUView);
            setContentView(PrimaryGPUView);
            }
        });
	}
	
	public void JavaCallback_UpdateMusicVolume(float InVolume){
        // The volume is set on the main thread, after any player-creation tasks already queued.
        // Players created later read GlobalMusicVolume themselves.
        handler.post(new Runnable() {
        public void run() {
            GlobalMusicVolume = InVolume;
            try{
	        	if (voiceOverlayPlayer != null)
	        	{
	            	voiceOverlayPlayer.setVolume(GlobalMusicVolume,GlobalMusicVolume);
	            }
	        	if (songPlayer != null)
	        	{
	            	songPlayer.setVolume(GlobalMusicVolume,GlobalMusicVolume);
	            }
            }catch (Exception e){
                Log.d(TAG, "Failed JavaCallback_UpdateMusicVolume " + e.getMessage());
            }
            }
        });
	}
	
    public void UpdateNetworkStatus() {
        // bIsOnline follows the active network. Native code is told (true, true) whenever Wi-Fi is
        // connected or still connecting, and (false, false) otherwise, including on mobile data.
        // LOCAL_IP is refreshed afterwards and stored as an empty string when no address is found.
        ConnectivityManager cm;
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeInfo = cm.getActiveNetworkInfo();
            bIsOnline = activeInfo != null && activeInfo.isConnected();
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (netInfo != null && netInfo.isConnectedOrConnecting())
            {
                bIsOnWifi = true;
                
                if (netInfo.isConnected()){
                    bIsFullyConnected = true;
                }else{
                    bIsFullyConnected = false;
                }
                
                NetworkUpdate(true, true);
            } else {
                bIsOnWifi = false;
                bIsFullyConnected = false;
                NetworkUpdate(false, false);
            }
        }
        
        if (appLocalValues != null){
            String localIp = getLocalIpAddress();
            if (localIp == null){
                appLocalValues.put("LOCAL_IP","");    
            } else {
                appLocalValues.put("LOCAL_IP", localIp);
            }
        }
    }
    
    /**
     * Only posts, so the installer may call it from its worker thread. UpdateProgressText then
     * changes InstallText on the main thread.
     */
    public void MessageUpdate(String NewMessage){
        handler.post(new UpdateProgressText(InstallText, NewMessage));
    }

    private TextView InstallText = null;

    /**
     * Posted by the asset check before native init, to remove the install progress text.
     */
    private Runnable RemoveInstallText = new Runnable() {
        public void run() {
            ViewGroup viewGroup = (ViewGroup) InstallText.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(InstallText);
            }
        }
    };

    public void BootStrapperStartup(){
    	// Runs on the main thread after the first good surface. Native code gets a current context
    	// while it reports the graphics path, and the context is released before the bootstrapper
    	// starts.
    	makeCurrent();
        UpdateGraphicsPath();
        unMakeCurrent();

    	StartBootStrapper();
    }
    
    private Runnable initRunnable = null;
    /**
     * Wake lock taken in SystemStartup and swapped by SetInterruption. Each pause releases it, and
     * each resume replaces it.
     */
    private PowerManager.WakeLock CurrentLock = null;

    private boolean bReceivedFirstInstallMessage = false;

    private Runnable UpdateNetworkTask = null;

    public void EngineStartup() {
    	
        ActivityManager actvityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
        actvityManager.getMemoryInfo( mInfo );

        Log.d(TAG, " minfo.availMem " + mInfo.availMem);
        Log.d(TAG, " minfo.lowMemory " + mInfo.lowMemory);
        Log.d(TAG, " minfo.threshold " + mInfo.threshold);
        
        bFullOpenGLReset = SystemStats(mInfo.availMem);
        
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());
        // With 4096-byte blocks and 262144 free blocks, this gives 1073741824 bytes, or 1024 MB,
        // which the XML installer receives.
        long bytesAvailable = (long) stat.getBlockSize() *(long) stat.getFreeBlocks();
        int megsAvailable = (int)(bytesAvailable/(1024 * 1024));
        
        Log.d(TAG, "Avaliable Space(MBs):" + megsAvailable);
        
        /*
                Set all the core system specific requirements
        */
        String locale = getResources().getConfiguration().locale.getLanguage();
        LanguageSet(locale);
        UpdateGamepad();
        
        makeCurrent();
        GraphicsType = UpdateGraphicsPath();
        unMakeCurrent();
        
        Log.d(TAG, "***********SPLASH************");
        
        SplashScreen = new ImageView(this);
        SplashScreen.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.splash));

        // These overlays stack above the GPU view set in BeginOpenGLStartup.
        addContentView(SplashScreen, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        InstallText = new TextView(this);
        addContentView(InstallText, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        
        Log.d(TAG, "LanguageText:" + locale);        
        Log.d(TAG, "GraphicsType:" + GraphicsType);
        
        // Up to six sounds can play at once, all on the music stream.
        GSoundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        // Pixel size divided by dpi gives inches. A 1280x720 screen at 320 dpi is 4 by 2.25
        // inches, with a diagonal of √(16 + 5.0625) ≈ 4.59.
        final float ScreenWidthInches = (1 / metrics.xdpi) * metrics.widthPixels;
        final float ScreenHeightInches = (1 / metrics.ydpi) * metrics.heightPixels;
        final float ScreenDiagonal = (float)Math.sqrt((float)Math.pow(ScreenWidthInches,2) + (float)Math.pow(ScreenHeightInches,2));
        Log.d(TAG, "Screen Size(Inches) X: " + ScreenWidthInches + " Y: " + ScreenHeightInches + " Diag: " + ScreenDiagonal);
        
        PackageManager packageM = getPackageManager();

        boolean bTrueMultiTouch = packageM.hasSystemFeature("android.hardware.touchscreen.multitouch.distinct");
        Log.d(TAG, "FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT " + bTrueMultiTouch);
        
        // check for crash card
        boolean bCrashDetected = CheckStartupCrash();
        
        final ddapp app = this;
        
        // Posted to the main thread only after the assets are in place. It passes the size from
        // the latest surfaceChanged. A false init shows a dialog whose OK button finishes the
        // activity.
        initRunnable = new Runnable() {
            public void run() {                
                ranInit = true;
                if (!init(surfaceWidth, surfaceHeight, ScreenDiagonal, bTrueMultiTouch, getAssets(), bCrashDetected, Build.MODEL)) {
                    handler.post(new Runnable() {
                        public void run() {
                            (new AlertDialog.Builder(app))
                                .setMessage(getString(R.string.Init_Failed))
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface i, int a) {
                                    ddapp.this.finish();
                                }
                            }).setCancelable(false).show();
                        }
                    });
                }
            }
        };
        
        Runnable fileCheck = new Runnable() {
            // Runs off the main thread. If the APK bundles a DunDef asset folder, those files are
            // installed and the download step is skipped. Otherwise AssetXMLInstaller runs
            // synchronously here with bDownloadActive set around it. On failure, Retry runs this
            // same Runnable on a new thread, and Exit finishes the activity.
            public void run() {
                try {
                    if (getAssets().list(DunDefPath).length > 0) {
                        new APKAssetInstaller(app, getAssets(), DunDefPath, ExternalStoragePath).InstallFiles();
                        handler.post(RemoveInstallText);
                        handler.post(initRunnable);
                        return;
                    }
                } catch (IOException e) {
                    Log.d(TAG, "APK asset check failed: " + e.getMessage());
                }
                Installer = new AssetXMLInstaller(app, app, GraphicsType, getAssets(), DunDefExternalStoragePath, megsAvailable);
                bDownloadActive = true;
                boolean bInstalled = Installer.InstallAssets();
                bDownloadActive = false;
                if (bInstalled) {
                    handler.post(RemoveInstallText);
                    handler.post(initRunnable);
                    return;
                }
                InstallErrorMessage = Installer.GetError();
                final Runnable fileCheckAgain = this;
                handler.post(new Runnable() {
                    public void run() {
                        (new AlertDialog.Builder(app))
                            .setTitle(getString(R.string.Error))
                            .setMessage(InstallErrorMessage)
                            .setPositiveButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface i, int a) {
                                new Thread(fileCheckAgain).start();
                            }
                        }).setNegativeButton(getString(R.string.Exit), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface i, int a) {
                                ddapp.this.finish();
                            }
                        }).setCancelable(false).show();
                    }
                });
           }
        };                
        new Thread(fileCheck).start();                
    }
    
    static String ReadFileServingPath(InputStream FileStream, String DefaultPath)
    {
        StringBuilder contents = new StringBuilder();
        boolean bHasPath = false;
        try {
            //use buffering, reading one line at a time
            BufferedReader input =  new BufferedReader(new InputStreamReader(FileStream));
            String line = input.readLine();
            if (line != null){
                bHasPath = true;
                contents.append(line);
            }
            input.close();
        }
        catch (IOException ex){
          ex.printStackTrace();
        }

        if (bHasPath)
        {
            return contents.toString();
        }
        else
        {
            return DefaultPath;
        }
    }
    
    public static String ReadMemFileToString(File aFile) {
        // Returns the first line containing "MemTotal", such as "MemTotal:   2048000 kB", or an
        // empty string when none is found or reading fails.
        StringBuilder contents = new StringBuilder();
        try {
          //use buffering, reading one line at a time
          BufferedReader input =  new BufferedReader(new FileReader(aFile));
          try {
            String line = null; //not declared within while loop
            while (( line = input.readLine()) != null){
                if (line.indexOf("MemTotal") != -1)
                {
                    contents.append(line);                
                    break;
                }
            }
          }
          finally {
              input.close();
          }
        }
        catch (IOException ex){
          ex.printStackTrace();
        }        
        return contents.toString();
      }
    
    private static void CopyFile(String srFile, String dtFile){
        // Copies in 1 KB chunks and overwrites any existing target. Errors are only logged.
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
          Log.d(TAG, "File copied: " + srFile + " to " + dtFile);
        }
        catch(Exception e){
          Log.d(TAG, e.getMessage());
        }
    }
    
    public void DummyFileCreate(String Path){
        
        try {

            File WritingFile = new File(Path);
            OutputStream WritingFileOut = new FileOutputStream(WritingFile);

            WritingFileOut.write(1);
            
            WritingFileOut.close();

            
        } catch (Exception e) {
            Log.d(TAG, "Failed CompleteGameInstall");
        }
        
        
        
    }

    public boolean SystemStartup() {
        // Stops with a dialog and returns false unless external storage is mounted. Otherwise it
        // fixes the storage paths, seeds appLocalValues, measures memory and screen, takes the
        // wake lock and starts OpenGL, after a low-memory warning when needed.
        Log.d(TAG, "PackageName: " + getPackageName());
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            final ddapp app = this;
            handler.post(new Runnable() {
                public void run() {
                    (new AlertDialog.Builder(app))
                        .setMessage(getString(R.string.NoSDCard))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface i, int a) {
                            ddapp.this.finish();
                        }
                    }).setCancelable(false).show();
                }
            });
            return false;
        }
        
        /*
                Set Paths
        */
        int AndroidVersion = Integer.parseInt(Build.VERSION.SDK);
        Log.e(TAG, "Android build version: " + AndroidVersion);
        if (bUseAndroidDesignatedStorage){
            String Final_ExternalStoragePath;
            // From API level 8, getExternalFilesDir(null) gives a directory such as
            // ".../Android/data/<package>/files", and "/" is appended. Older systems build the
            // same layout by hand from the storage root.
            if (AndroidVersion >= Build.VERSION_CODES.FROYO){
                Final_ExternalStoragePath = this.getExternalFilesDir(null) + "/";
            }else {
                Final_ExternalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + this.getPackageName() + "/files/";
            }
            String Final_DunDefExternalStoragePath = Final_ExternalStoragePath + DunDefPath + "/";
            ExternalStoragePath = Final_ExternalStoragePath;
            DunDefExternalStoragePath = Final_DunDefExternalStoragePath;
        } else {
            ExternalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
            RootExternalPath = ExternalStoragePath;
            DunDefExternalStoragePath = ExternalStoragePath + DunDefPath + "/";
        }

        Log.e(TAG, "STORAGE_ROOT: " + DunDefExternalStoragePath);
        
        appLocalValues = new HashMap<String,String>();
        appLocalValues.put("STORAGE_ROOT", DunDefExternalStoragePath);
        appLocalValues.put("BASE_DIR", DunDefPath);
        appLocalValues.put("EXTERNAL_ROOT", RootExternalPath);

        Log.d(TAG, "Storage Path: " + DunDefExternalStoragePath);
        
        /*
                Total memory check
        */
        int TotalMemory = 512;
         
        File MemInfoFile = new File("proc/meminfo");
        if (MemInfoFile.exists()){
            String MemInfoString = ReadMemFileToString(MemInfoFile);
            Log.d(TAG, MemInfoString);
            String delims = "[ ]+";
            // "MemTotal:   2048000 kB" splits on runs of spaces into three tokens, giving 2048000
            // / 1024 = 2000 MB. Any other token count keeps the default of 512.
            String[] tokens = MemInfoString.split(delims);
            if (tokens.length == 3){
               TotalMemory = Integer.parseInt(tokens[1])/1024;
            }
         } else {
             Log.d(TAG, "no Proc Meminfo");
         }
        Log.d(TAG, " TotalMemory " + TotalMemory);
         
        DisplayMetrics NewMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(NewMetrics);
        ScreenSizeX = NewMetrics.widthPixels;
        ScreenSizeY = NewMetrics.heightPixels;
        Log.d(TAG, "Screen Metrics(Pixels) X: " + ScreenSizeX + " Y: " + ScreenSizeY);
        
        // A full wake lock keeps the screen on while playing. It is released by the pause branch
        // of SetInterruption.
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        CurrentLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "ScreenUp");
        CurrentLock.acquire();

        // Below 267 the user sees a warning, and OpenGL startup continues only after OK is tapped.
        if (TotalMemory < 267)
        {
            final ddapp app = this;
            handler.post(new Runnable() {
                public void run() {
                    (new AlertDialog.Builder(app))
                        .setMessage(getString(R.string.MemNotEnough))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface i, int a) {
                            BeginOpenGLStartup();
                        }
                    }).setCancelable(false).show();
                }
            });
        }
        else
        {
            BeginOpenGLStartup();
        }
        return true;
    }
    
    boolean CheckStartupCrash() {
        // The marker is deleted when found, so a crash is reported to native init only once.
        String CrashPath = DunDefExternalStoragePath + this.CrashFile;
        File CrashFile = new File(CrashPath);
        
        if(CrashFile.exists()){
            Log.d(TAG, "Detected Crash File");
            // delete the file
            CrashFile.delete();
            return true;
        } else {
            return false;
        }
    }
	
    void WriteCrash(){
        // Writes one byte as the marker. Errors are ignored because the callers kill the process
        // right after.
        Log.d(TAG, "Writting Crash File");
        try {
            String CrashPath = DunDefExternalStoragePath + CrashFile;
            
            File WritingFile = new File(CrashPath);
            OutputStream WritingFileOut = new FileOutputStream(WritingFile);

            WritingFileOut.write(1);
            
            WritingFileOut.close();

        } catch (Exception e) {
        }
    }
    
    
    /**
     * Removed on pause and in systemCleanup, and posted again on resume.
     */
    private Runnable painter = null;

    /**
     * Created in EngineStartup. The JavaCallback sound methods need it to exist.
     */
    private SoundPool GSoundPool = null;

    public void BeginOpenGLStartup(){
        // Creates the GPU view with a buffer of the display size times GScreenScalePercent, for
        // example 1920x1080 at 1.0, and makes it the whole content view. This replaces the licence
        // layout.
        PrimaryGPUView = new SurfaceView(this);
        SurfaceHolder OpenGLHolder = PrimaryGPUView.getHolder();
        OpenGLHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

        OpenGLHolder.setFixedSize((int)(ScreenSizeX * GScreenScalePercent), (int)(ScreenSizeY * GScreenScalePercent));

        final ddapp app = this;
        
        OpenGLHolder.addCallback(new SurfaceHolder.Callback() {
            // Asks native code to set up EGL through initEGLCallback when no context exists, then
            // creates the window surface. Only the very first creation continues the boot: it
            // starts the bootstrapper on success or shows a dialog that finishes the activity on
            // failure.
            public void surfaceCreated(SurfaceHolder holder)
            {
                Log.d(TAG, "in surfaceCreated");
                bSurfaceCreatedThisPass = true;
                boolean eglInitialized = true;
                holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
                if (eglContext == null) {
                    Log.d(TAG, "calling initEGLCallback");
                    eglInitialized = initEGLCallback();
                    Log.d(TAG, "initEGLCallback returned");
                }
                if (!nativeEGL && eglInitialized) {
                    eglInitialized = createEGLSurface(holder);
                }
                if (!bFirstSurfaceCreated)
                {
                    bFirstSurfaceCreated = true;
                    if (eglInitialized)
                    {
                    	handler.post(new Runnable() {
                            public void run() {
								BootStrapperStartup();
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            public void run() {
                                (new AlertDialog.Builder(app))
                                    .setMessage(getString(R.string.OpenGL_Failed))
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface i, int a) {
                                        ddapp.this.finish();
                                    }
                                }).setCancelable(false).show();
                            }
                        });
                    }
                }
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d(TAG, "Surface changed: " + width + ", " + height);
                // The larger side always becomes the width, so a 720x1280 report is stored as
                // 1280x720. Resuming passes bIgnore so it works without window focus, and a failed
                // native interruption clear kills the process.
                surfaceWidth = width > height ? width : height;
                surfaceHeight = width <= height ? width : height;
                Post_Init_Update(surfaceWidth, surfaceHeight);
                // Resume even without window focus
                SetInterruption(false, true);
                boolean bInterruptWorked = InteruptionChanged(false);
                if (!bInterruptWorked) {
                    Log.d(TAG, "Bad interruption");
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                // Pauses and then destroys all EGL state, so the next surfaceCreated rebuilds the
                // context through initEGLCallback.
                Log.d(TAG, "Surface surfaceDestroyed");
                if (!nativeEGL) {                    
                    SetInterruption(true, false);
                    cleanupEGL();
                   
                }
            }
        });
        setContentView(PrimaryGPUView);
    }
    
    public void StopVoiceOverlay(){
        // stop is called only while playing, and every exception from it is caught, so release and
        // clearing the field always happen.
        handler.post(new Runnable() {
            public void run() {
                if (voiceOverlayPlayer != null)
				{
                    try {
                        if(voiceOverlayPlayer.isPlaying()){
                            voiceOverlayPlayer.stop();
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "EXCEPTION - VO acting up: " + e.getMessage());
                    }
	                voiceOverlayPlayer.release();
	                voiceOverlayPlayer = null;
				}
            }
        });
    }
    
    public void PlayVoiceOverlay(String FullPath)
    {
        StopVoiceOverlay();
        
        handler.post(new Runnable() {
            public void run() {
                if (GlobalMusicVolume == 0){
                    Log.d(TAG, "No Volume skipping VO");
                    return;
                }

                try{
                    voiceOverlayPlayer = new MediaPlayer();
                    String SCCardPath = ExternalStoragePath + FullPath;
                    File SCCardFile = new File(SCCardPath);
    
                    if (SCCardFile.exists())
                    {
                        voiceOverlayPlayer.setDataSource(SCCardPath);
                        Log.d(TAG, "Starting voice(from Storage): " + SCCardPath);
                    } else {
                        AssetManager assetManager = getAssets();                                
                        try{                                
                            AssetFileDescriptor assetFD = assetManager.openFd(FullPath);
                            voiceOverlayPlayer.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getLength());
                            Log.d(TAG, "Starting voice(from Assets): " + FullPath);
                        }catch(Exception e){
                            Log.d(TAG, "EXCEPTION - Failed Finding voice in scard & assets: " + FullPath);
                        }
                    }
                    
                    voiceOverlayPlayer.prepare();                        
                    voiceOverlayPlayer.setLooping(false);
                    voiceOverlayPlayer.setVolume(GlobalMusicVolume, GlobalMusicVolume);
                    voiceOverlayPlayer.start();
                    
                }catch (Exception e){
                    Log.d(TAG, "EXCEPTION - Couldn't start VO: " + FullPath);
                }
            }
        });
    }
    
	
    public void StopSong() {
        // Same stop-and-release sequence as StopVoiceOverlay, applied to the song player.
        handler.post(new Runnable() {
            public void run() {
                if (songPlayer != null)
				{
                    try {
                        if(songPlayer.isPlaying()){
                            songPlayer.stop();
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "EXCEPTION - song acting up: " + e.getMessage());
                    }
	                songPlayer.release();
	                songPlayer = null;
				}
            }
        });
    }
    
    public void PlaySong(String FullPath, boolean bIsLooping)
    {
        StopSong();
        
        handler.post(new Runnable() {
            public void run() {
                try{
                    songPlayer = new MediaPlayer();
                    
                    File SCCardFile = new File(FullPath);
    
                    if (SCCardFile.exists())
                    {
                        songPlayer.setDataSource(FullPath);
                        Log.d(TAG, "Starting song(from Storage): " + FullPath);
                    } else {
                        Log.d(TAG, "EXCEPTION - Failed Finding song " + FullPath);
                    }
                    
                    songPlayer.prepare();                        
                    songPlayer.setLooping(bIsLooping);
                    songPlayer.setVolume(GlobalMusicVolume, GlobalMusicVolume);
                    songPlayer.start();                    
                }catch (Exception e){
                    Log.d(TAG, "EXCEPTION - Couldn't start song: "+ FullPath);
                }
            }
        });
    }
    
    public void JavaCallback_PlaySong(String SongName, boolean bIsLooping)
    {
        // "Theme" becomes DunDefExternalStoragePath + "MP3Music/Theme.mp3", for example
        // ".../files/DunDef/MP3Music/Theme.mp3".
        String MusicPath = DunDefExternalStoragePath + "MP3Music/" + SongName + ".mp3";
        Log.d(TAG, "JavaCallback_PlaySong: " + MusicPath);
        PlaySong(MusicPath, bIsLooping);
    }
    
    public void JavaCallback_StopSong(boolean bIsVoiceOverlay)
    {
        Log.d(TAG, "JavaCallback_StopSong" + bIsVoiceOverlay);
        if (bIsVoiceOverlay){
            StopVoiceOverlay();
        }else {
            StopSong();
        }
    }
    
    public int JavaCallback_loadSoundFile(final String SoundPath) {
        // "Hit" is tried first at ExternalStoragePath + "DunDef/Audio/Hit.wav". A non-positive id
        // counts as not found, and the asset "DunDef/Audio/Hit.wav" is tried next. The result is 0
        // if the asset cannot be opened.
        int LoadID = 0;
   
        String SDCardSoundPath = ExternalStoragePath + DunDefPath + "/Audio/" + SoundPath + ".wav";
        LoadID = GSoundPool.load(SDCardSoundPath, 0);
        if (LoadID <= 0) {
            // didn't find on SDCard, check assets
            final AssetManager assetManager = getAssets();
            String AssetSoundPath = DunDefPath + "/Audio/" + SoundPath + ".wav";
            try{
                AssetFileDescriptor assetFD = assetManager.openFd(AssetSoundPath);
                LoadID = GSoundPool.load(assetFD, 0);
                Log.d(TAG, "loadSoundFile(from asset): " + AssetSoundPath);
            }catch(Exception e){
                Log.d(TAG, "loadSoundFile(failed): " + AssetSoundPath);
            }
        } else {
            Log.d(TAG, "loadSoundFile(from storage): " + SDCardSoundPath);
        }
        
        return LoadID;
    }
    
    
    public void JavaCallback_unloadSoundID(final int SoundID){
        // Frees the sound id that JavaCallback_loadSoundFile returned.
        GSoundPool.unload(SoundID);
    }
    
    public int JavaCallback_playSound(final int SoundID, final boolean Looping) {
        // Starts at zero volume on both channels, so nothing is heard until JavaCallback_setVolume
        // is called on the returned stream id. A loop of -1 repeats forever, 0 plays once, and the
        // rate of 1 is normal speed.
        return GSoundPool.play(SoundID, 0, 0, 0, Looping ? -1 : 0, 1);
    }
    
    public void JavaCallback_stopSound(final int StreamID) {
        GSoundPool.stop(StreamID);
    }
    
    public void JavaCallback_setVolume(final int StreamID, final float Volume) {
        // Applies one volume to both channels of an already playing stream.
        GSoundPool.setVolume(StreamID, Volume, Volume);
    }

    protected void systemCleanup() {
        // Native cleanup runs only if init was reached. The painter and Java-owned EGL are torn
        // down, and the process is then killed instead of letting the activity finish.
        Log.d(TAG, "*=*=*=*= systemCleanup =*=*=*=*");
        if (ranInit) {
            cleanup();
        }
        
        handler.removeCallbacks(painter);
        if (!nativeEGL) {
            cleanupEGL();
        }
        
        android.os.Process.killProcess(android.os.Process.myPid());
    }
	
    /*
            Per-device controller state
    */
    private static class InputDeviceState
    {
        /**
         * A button number is this list's position plus one: "KEYCODE_BUTTON_START" at position 8
         * is sent as 9, and "KEYCODE_BUTTON_R1" at 13 as 14.
         */
        private static final String[] GamePadButtonNames = { "KEYCODE_BUTTON_X", "KEYCODE_BUTTON_Y", "KEYCODE_BUTTON_A",
                                                             "KEYCODE_BUTTON_B", "KEYCODE_DPAD_LEFT", "KEYCODE_DPAD_RIGHT",
                                                             "KEYCODE_DPAD_UP", "KEYCODE_DPAD_DOWN", "KEYCODE_BUTTON_START",
                                                             "KEYCODE_BACK", "KEYCODE_BUTTON_THUMBL", "KEYCODE_BUTTON_THUMBR",
                                                             "KEYCODE_BUTTON_L1", "KEYCODE_BUTTON_R1",
                                                             "KEYCODE_BUTTON_LEFTTRIGGER", "KEYCODE_BUTTON_RIGHTTRIGGER" };
        /**
         * bIsGamePad comes from the joystick source class. bIsShield and bIsMoga come from
         * substrings of the device name. bHasMappedAxis makes UpdateAxisIndices run once per
         * state.
         */
        public boolean bIsGamePad = false;
        public boolean bHasMappedAxis = false;
        public boolean bIsShield = false;
        public boolean bIsMoga = false;
        
        /**
         * These are indices into mAxes and mAxisValues, not axis constants. Each stays -1 when the
         * device lacks that axis, and the matching getter then returns 0.
         */
        private int Axis_LX = -1;
        private int Axis_LY = -1;
        private int Axis_RX = -1;
        private int Axis_RY = -1;
        private int Axis_LeftTrigger = -1;
        private int Axis_RightTrigger = -1;
        private int Axis_DPadX = -1;
        private int Axis_DPadY = -1;
        
        private int Button_X = -1;
        private int Button_Y = -1;
        private int Button_A = -1;
        private int Button_B = -1;
        private int Button_Start = -1;
        private int Button_Select = -1;
        
        private final InputDevice mDevice;
        private final ddapp CurrentApp;
        /**
         * Axis ids of the device's joystick ranges. mAxisValues holds their latest values in the
         * same order.
         */
        private final int[] mAxes;
        private final float[] mAxisValues;
        /**
         * mKeys maps key code to 1 (held) or 0 (released). mKeysMap caches key code to button
         * number, with 0 for a key that is not a button.
         */
        private final SparseIntArray mKeys;
        private final SparseIntArray mKeysMap;

        public InputDeviceState(InputDevice device, ddapp InCurrentApp)
        {
            // Two passes over the motion ranges, one to count and one to fill, so both axis arrays
            // are sized exactly to the joystick ranges.
            mDevice = device;
            CurrentApp = InCurrentApp;
            
            bIsGamePad = (mDevice.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0;
            bIsShield = mDevice.getName().indexOf("NVIDIA") >= 0;
            bIsMoga = mDevice.getName().indexOf("Moga") >= 0;

            int numAxes = 0;
            final List<InputDevice.MotionRange> ranges = device.getMotionRanges();
            for (InputDevice.MotionRange range : ranges)
            {
                if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
                {
                    numAxes += 1;
                }
            }

            mAxes = new int[numAxes];
            mAxisValues = new float[numAxes];
            int i = 0;
            for (InputDevice.MotionRange range : ranges)
            {
                if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
                {
                    mAxes[i++] = range.getAxis();
                }
            }

            mKeys = new SparseIntArray();
            mKeysMap = new SparseIntArray();
        }
        
        // Find which of our axes hold the sticks, triggers and hat
        public void UpdateAxisIndices(MotionEvent event)
        {
            // For example, axes X, Y, Z, RZ, HAT_X and HAT_Y map to indices 0 to 5 for LX, LY, RX,
            // RY, DPadX and DPadY. The triggers stay -1 and read as 0. Z and RZ are taken as the
            // right stick, and BRAKE and GAS are accepted as triggers.
            Log.i(TAG, "UpdateAxisIndices");
            for (int AxisIter = 0; AxisIter < mAxes.length; AxisIter++)
            {
                final int axis = mAxes[AxisIter];
                String AxisString = MotionEvent.axisToString(axis);
                Log.i(TAG, "UpdateAxisIndices: Looking for " + AxisString);
                
                if (AxisString.equals("AXIS_X"))
                {
                    Log.i(TAG, "UpdateAxisIndices: Mapped AXIS_X");
                    Axis_LX = AxisIter;
                }
                else if (AxisString.equals("AXIS_Y"))
                {
                    Log.i(TAG, "UpdateAxisIndices: Mapped AXIS_Y");
                    Axis_LY = AxisIter;
                }
                else if (AxisString.equals("AXIS_Z"))
                {
                    Log.i(TAG, "UpdateAxisIndices: Mapped AXIS_Z");
                    Axis_RX = AxisIter;
                }
                else if (AxisString.equals("AXIS_RZ"))
                {
                    Log.i(TAG, "UpdateAxisIndices: Mapped AXIS_RZ");
                    Axis_RY = AxisIter;
                }
                else if (AxisString.equals("AXIS_LTRIGGER") || AxisString.equals("AXIS_BRAKE"))
                {
                    Log.i(TAG, "UpdateAxisIndices: Mapped AXIS_LTRIGGER");
                    Axis_LeftTrigger = AxisIter;
                }
                else if (AxisString.equals("AXIS_RTRIGGER") || AxisString.equals("AXIS_GAS"))
                {
                    Log.i(TAG, "UpdateAxisIndices: Mapped AXIS_RTRIGGER");
                    Axis_RightTrigger = AxisIter;
                }
                else if (AxisString.equals("AXIS_HAT_X"))
                {
                    Log.i(TAG, "UpdateAxisIndices: Mapped AXIS_HAT_X");
                    Axis_DPadX = AxisIter;
                }
                else if (AxisString.equals("AXIS_HAT_Y"))
                {
                    Log.i(TAG, "UpdateAxisIndices: Mapped AXIS_HAT_Y");
                    Axis_DPadY = AxisIter;
                }
                else
                {
                    Log.i(TAG, "UpdateAxisIndices: NO MAPPING");
                }
            }
        }
        
        // Returns the button number (index into GamePadButtonNames plus one), or 0 if unmapped
        public int GetButtonIndex(KeyEvent event)
        {
            // Looks up a key's button number. A miss is cached as 0, so the name search runs only
            // once per key code.
            int keyCode = event.getKeyCode();
            int MappedValue = mKeysMap.get(keyCode, -1);
            if (MappedValue < 0)
            {
                String ButtonString = KeyEvent.keyCodeToString(keyCode);
                int FoundButton = 0;
                for (int ButtonIter = 0; ButtonIter < GamePadButtonNames.length; ButtonIter++)
                {
                    if (ButtonString.equals(GamePadButtonNames[ButtonIter]))
                    {
                        Log.i(TAG, "GetButtonIndex: mapped " + ButtonString);
                        FoundButton = ButtonIter + 1;
                        break;
                    }
                }
                mKeysMap.put(keyCode, FoundButton);
                MappedValue = FoundButton;
            }
            return MappedValue;
        }

        public InputDevice getDevice()
        {
            return mDevice;
        }

        public int getAxisCount()
        {
            return mAxes.length;
        }

        public int getAxis(int axisIndex)
        {
            return mAxes[axisIndex];
        }

        public float getAxisValue(int axisIndex)
        {
            return mAxisValues[axisIndex];
        }
        
        public float getLeftXValue()
        {
            return Axis_LX >= 0 ? mAxisValues[Axis_LX] : 0.0f;
        }
        
        public float getLeftYValue()
        {
            return Axis_LY >= 0 ? mAxisValues[Axis_LY] : 0.0f;
        }
        
        public float getRightXValue()
        {
            return Axis_RX >= 0 ? mAxisValues[Axis_RX] : 0.0f;
        }
        
        public float getRightYValue()
        {
            return Axis_RY >= 0 ? mAxisValues[Axis_RY] : 0.0f;
        }
        
        public float getLeftTriggerValue()
        {
            return Axis_LeftTrigger >= 0 ? mAxisValues[Axis_LeftTrigger] : 0.0f;
        }
        
        public float getRightTriggerValue()
        {
            return Axis_RightTrigger >= 0 ? mAxisValues[Axis_RightTrigger] : 0.0f;
        }
        
        public float getDPadValueX()
        {
            return Axis_DPadX >= 0 ? mAxisValues[Axis_DPadX] : 0.0f;
        }
        
        public float getDPadValueY()
        {
            return Axis_DPadY >= 0 ? mAxisValues[Axis_DPadY] : 0.0f;
        }

        public int getKeyCount()
        {
            return mKeys.size();
        }

        public int getKeyCode(int keyIndex)
        {
            return mKeys.keyAt(keyIndex);
        }

        public boolean isKeyPressed(int keyIndex)
        {
            return mKeys.valueAt(keyIndex) != 0;
        }
        
        // Release every held button and center the sticks
        public void FreeKeys()
        {
            // Only keys held at value 1 that already have a cached mapping above 0 get a release.
            // Keys never passed through GetButtonIndex read -1 and are skipped.
            for (int i = 0; i < mKeys.size(); i++)
            {
                int key = mKeys.keyAt(i);
                int KeyValue = mKeys.get(key);
                if (KeyValue == 1)
                {
                    int MappedButton = mKeysMap.get(key, -1);
                    if (MappedButton > 0)
                    {
                        CurrentApp.GamePadEvent(true, MappedButton);
                    }
                }
            }
            CurrentApp.AxisEvent(0.0f, 0.0f, 0.0f, 0.0f);
        }

        public boolean onKeyDown(KeyEvent event)
        {
            // Only the first press, with repeat count 0, is recorded. Repeats still return true,
            // so dispatchKeyEvent keeps mapping them.
            final int keyCode = event.getKeyCode();
            if (isGameKey(keyCode))
            {
                if (event.getRepeatCount() == 0)
                {
                    mKeys.put(keyCode, 1);
                }
                return true;
            }
            return false;
        }

        public boolean onKeyUp(KeyEvent event)
        {
            // A release is recorded only for keys already seen. The method still returns true for
            // any game key.
            final int keyCode = event.getKeyCode();
            if (isGameKey(keyCode))
            {
                int index = mKeys.indexOfKey(keyCode);
                if (index >= 0)
                {
                    mKeys.put(keyCode, 0);
                }
                return true;
            }
            return false;
        }

        public boolean onJoystickMotion(MotionEvent event)
        {
            // Maps the axes on the first motion event, then copies every tracked axis value from
            // the event. It always returns true.
            if (!bHasMappedAxis)
            {
                UpdateAxisIndices(event);
                bHasMappedAxis = true;
            }
            
            for (int i = 0; i < mAxes.length; i++)
            {
                final int axis = mAxes[i];
                final float value = event.getAxisValue(axis);
                mAxisValues[i] = value;
            }
            return true;
        }

        private static boolean isGameKey(int keyCode)
        {
            // The d-pad keys, DPAD_CENTER and SPACE count as game keys, along with whatever the
            // platform classes as a gamepad button.
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_SPACE:
                    return true;
                default:
                    return KeyEvent.isGamepadButton(keyCode);
            }
        }
    }
	
    /**
     * Billing callbacks that deliver content to native code and keep delivery records in mPrefs.
     */
    private class ddPurchaseObserver extends PurchaseObserver {
        public ddPurchaseObserver(Handler handler) {
            super(ddapp.this, handler);
        }

        /**
         * Stores whether billing is supported. Until a restore has completed
         * ("ManagedPurchaseReturned" is 0), it asks the service to restore transactions. After
         * that, it re-delivers each locally listed "ManagedItem<i>" to native code without
         * querying the service.
         */
        @Override
        public void onBillingSupported(boolean supported) {
            Log.i(TAG, "supported: " + supported);
            bBillingSupported = supported;
            if(supported)
            {
                final BillingService finalBillingService = mBillingService;
                int HasManagedPurchaseReturned = mPrefs.getInt("ManagedPurchaseReturned", 0);
                Log.i(TAG, "onBillingSupported: " + HasManagedPurchaseReturned);
                if (HasManagedPurchaseReturned == 0){
                    Log.i(TAG, "onBillingSupported: checking for transactions");              
                    handler.post(new Runnable() {
                        public void run() {
                            finalBillingService.restoreTransactions();
                        }
                    });
                } else {
                    int ManagedItemCount = mPrefs.getInt("ManagedItemCount", 0);
                    Log.i(TAG, "onBillingSupported: installing transactions from a list:" + ManagedItemCount);
                    if(ManagedItemCount > 0)
                    {
                        for (int MIter = 0; MIter < ManagedItemCount; MIter++ )
                        {
                            String ItemID = mPrefs.getString("ManagedItem" + MIter, "null");
                            Log.i(TAG, "onBillingSupported: installing item: " + MIter + ":" + ItemID);
                            contentPurchased(ItemID);
                        }
                    }
                }
            }
        }

        /**
         * Handles only PURCHASED. Purchase time is the key that prevents double delivery: a match
         * against any "loggedPurchase<i>" record returns without delivering. Content is then
         * delivered and a new record written.
         */
        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime) {
            try {
                Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState + " purchaseTime(" + purchaseTime + ")");
                if (purchaseState == Consts.PurchaseState.PURCHASED)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("loggedPurchase");
                    Log.d(TAG, "Checking purchase times, total of " + nPurchaseCount + " purchases");
                    // The builder is reused: "loggedPurchase" is 14 characters, each pass appends
                    // an index and the delete trims back to 14. With nPurchaseCount 3 it checks
                    // loggedPurchase2, 1 and 0, and an absent record reads as 0.
                    for(int recordIndex = nPurchaseCount - 1; recordIndex >= 0; recordIndex--)
                    {
                        sb.append(recordIndex);
                        
                        long thisPurchaseTime = mPrefs.getLong(sb.toString(), 0);
                        Log.d(TAG, "Checking record " + sb.toString() + ": " + thisPurchaseTime);
                        
                        if(purchaseTime == thisPurchaseTime)
                        {
                            Log.d(TAG, "We have already delivered for this purchase.");
                            return;
                        }
                        
                        sb.delete(14, sb.length());
                    }
                    
                    // "unlockarena" is also added once to the ManagedItem list, which
                    // onBillingSupported replays on later launches.
                    if(itemId.equals("unlockarena"))
                    {
                        boolean bHasPurchase = false;
                        int CurrentManagedItemCount = mPrefs.getInt("ManagedItemCount", 0);
                        if(CurrentManagedItemCount > 0)
                        {
                            for (int MIter = 0; MIter < CurrentManagedItemCount; MIter++ )
                            {
                                String CheckItem = mPrefs.getString("ManagedItem" + MIter, "null");
                                if (CheckItem.equals(itemId))
                                {
                                    bHasPurchase = true;
                                    break;
                                }
                            }
                        }
                        if (!bHasPurchase)
                        {
                            Log.d(TAG, "NEW MANAGED UNLOCK: " + itemId);
                            int ManagedItemCount = mPrefs.getInt("ManagedItemCount", 0);
                            Editor ed2 = mPrefs.edit();
                            ed2.putString("ManagedItem" + ManagedItemCount, itemId);
                            ed2.putInt("ManagedItemCount", ManagedItemCount + 1);
                            ed2.commit();                            
                        }
                    }
                    
                    contentPurchased(itemId);
                    
                    // After the loop the builder is back to "loggedPurchase", so with a count of 3
                    // this writes "loggedPurchase3" and stores 4 as "recordedPurchases".
                    sb.append(nPurchaseCount++);
                    
                    Log.d(TAG, "Storing purchase record with purchaseTime of: " + purchaseTime + " (" + sb.toString() + ")");

                    Editor ed = mPrefs.edit();
                    ed.putInt("recordedPurchases", nPurchaseCount);
                    ed.putLong(sb.toString(), purchaseTime);
                    ed.commit();
                }
            }catch(Exception e){
                Log.d(TAG, "onPurchaseStateChange: " + e.getMessage());
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            // Only logs the outcome. Delivery happens in onPurchaseStateChange.
            Log.d(TAG, request.mProductId + ": " + responseCode);
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.i(TAG, "purchase was successfully sent to server");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                Log.i(TAG, "user canceled purchase");
            } else {
                Log.i(TAG, "purchase request failed to send");
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            // Any response other than RESULT_OK leaves the flag at 0, so onBillingSupported asks
            // for a restore again next time.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.d(TAG, "completed RestoreTransactions request");
                // Update the shared preferences so that we don't perform
                // a RestoreTransactions again.
                Editor edit = mPrefs.edit();
                edit.putInt("ManagedPurchaseReturned", 1);
                edit.commit();
            } else {
                Log.d(TAG, "RestoreTransactions error: " + responseCode);
            }
        }
    }

    /**
     * Queried in onCreate to decide whether PlayVerseConn starts before the bootstrapper.
     */
    public native boolean IsUsingPlayverse();

	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    /**
     * Static count of delivered purchase records. It is loaded from "recordedPurchases" in
     * AppInitialStartup and written back after each delivery.
     */
    private static int nPurchaseCount = 0;
}
