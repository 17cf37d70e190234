/*
 * Drives a USB in-system programmer from an Android activity. It finds the device by vendor and
 * product ID, exchanges fixed-layout command packets over one bulk IN and one bulk OUT endpoint,
 * and takes timing, block-size and memory-size values from the loaded device description in
 * DeviceXml. Public methods such as WriteFlash, VerifyEeprom, EraseChip or the file-picker result
 * handler only set flags in TC and call RunThread. Its worker thread loads input files, connects,
 * enters programming mode, checks the signature and then runs each flagged step in a fixed order.
 * Progress text is appended to log and announced to the supplied Handler through Notify, with what
 * codes 1 (text added), 4 (operation finished) and 10 (Detect found a signature), while USB state
 * and the Busy guard are static and shared by every instance.
 */
package com.valnorel.filedyneavrdemo;

import java.util.HashMap;
import java.util.Iterator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

public class AVRISPMKIIDEMO {
	
	/**
	 * Compared in Open against each attached device's IDs; the first device in the UsbManager list
	 * that matches both is used.
	 */
	private static int PID = 0x2104; // USB product ID
	private static int VID = 0x03EB; // USB vendor ID
	
	/**
	 * Expected in reply byte 1, and for some commands also in the last reply byte; any other value
	 * makes the command method return false.
	 */
	private static final byte STATUS_CMD_OK                        = 0x00;
	
	/**
	 * The target-connection status is read as a bit set: 0 means ready, and Connect tests each of
	 * the bits below on its own, so one reply can log several errors.
	 */
	private static final byte STATUS_ISP_READY                     = 0x00;
	private static final byte STATUS_CONN_FAIL_MOSI               = 0x01;
	private static final byte STATUS_CONN_FAIL_RST                 = 0x02;
	private static final byte STATUS_CONN_FAIL_SCK                 = 0x04;
	private static final byte STATUS_TGT_NOT_DETECTED              = 0x10;
	private static final byte STATUS_TGT_REVERSE_INSERTED         = 0x20;
	
	/**
	 * Largest piece that Write and Read hand to a single bulkTransfer; longer packets are split
	 * into pieces of this size.
	 */
	private static final byte BLOCK_SIZE_MAX                = 64;
	
	
	/**
	 * First byte of each request; the programmer echoes it in reply byte 0, and several command
	 * methods check that echo.
	 */
	private static final byte  CMD_SIGN_ON                       = 0x01;
	private static final byte  CMD_SET_PARAMETER                 = 0x02;
	private static final byte  CMD_GET_PARAMETER                 = 0x03;
	private static final byte  CMD_LOAD_ADDRESS                  = 0x06;
	private static final byte  CMD_RESET_PROTECTION              = 0x0A;
	
	private static final byte  CMD_ENTER_PROGMODE_ISP            = 0x10;
	private static final byte  CMD_LEAVE_PROGMODE_ISP            = 0x11;
	private static final byte  CMD_CHIP_ERASE_ISP                = 0x12;
	private static final byte  CMD_PROGRAM_FLASH_ISP             = 0x13;
	private static final byte  CMD_READ_FLASH_ISP                = 0x14;
	private static final byte  CMD_PROGRAM_EEPROM_ISP            = 0x15;
	private static final byte  CMD_READ_EEPROM_ISP               = 0x16;
	private static final byte  CMD_READ_SIGNATURE_ISP            = 0x1B;
	
	
	/* states for CMD_GET_PARAMETER */
	private static final byte 	PARAM_HW_VER                      = (byte) 0x90;
	private static final byte 	PARAM_SW_MAJOR                    = (byte) 0x91;
	private static final byte 	PARAM_SW_MINOR                    = (byte) 0x92;
	
	
	
	
	/* states of CMD_SET_PARAMETER */
	private static final byte  PARAM_VTARGET                     = (byte) 0x94;
	/**
	 * Parameter IDs used by Connect: discharge delay, SCK duration index and reset polarity are
	 * set, while target voltage and connection status are read back.
	 */
	private static final byte  PARAM_SCK_DURATION                = (byte) 0x98;
	private static final byte  PARAM_RESET_POLARITY              = (byte) 0x9E;
	private static final byte  PARAM_STATUS_TGT_CONN             = (byte) 0xA1;
	private static final byte  PARAM_DISCHARGEDELAY              = (byte) 0xA4;
	
	
	/**
	 * All USB handles are static: the constructor overwrites parent and usbManager, and Open and
	 * Close update the rest, so every instance works on one shared connection.
	 */
	private static Activity parent = null;
	private static UsbManager usbManager = null;
	private static UsbDevice usbDevice = null;
	private static UsbDeviceConnection usbDevConn = null;
	private static UsbEndpoint epRead = null;
	private static UsbEndpoint epWrite = null;
	/**
	 * True only between a successful Open and the next Close; Write, Read and the command methods
	 * test it before any transfer.
	 */
	private static boolean Opened = false;
	/**
	 * Set by RunThread or Detect when a worker starts and cleared as that worker's last step, so
	 * only one job runs at a time; a request made while it is set returns false without starting.
	 */
	private static boolean Busy = false;
	
	/**
	 * SCK frequencies in Hz, in descending order, one for each SCK_DURATION setting; CalcSckDur
	 * returns an index into this table, not a frequency.
	 */
	private static double avrispmkIIfreqs[] = {
		8000000.0, 4000000.0, 2000000.0, 1000000.0, 500000.0, 250000.0, 125000.0, 96386.0, 89888.0, 84211.0,
		79208.0, 74767.0, 70797.0, 67227.0, 64000.0, 61069.0, 58395.0, 55945.0, 51613.0, 49690.0, 47905.0,
		46243.0, 43244.0, 41885.0, 39409.0, 38278.0, 36200.0, 34335.0, 32654.0, 31129.0, 29740.0, 28470.0,
		27304.0, 25724.0, 24768.0, 23461.0, 22285.0, 21221.0, 20254.0, 19371.0, 18562.0, 17583.0, 16914.0,
		16097.0, 15356.0, 14520.0, 13914.0, 13224.0, 12599.0, 12031.0, 11511.0, 10944.0, 10431.0, 9963.0,
		9468.0, 9081.0, 8612.0, 8239.0, 7851.0, 7498.0, 7137.0, 6809.0, 6478.0, 6178.0, 5879.0, 5607.0,
		5359.0, 5093.0, 4870.0, 4633.0, 4418.0, 4209.0, 4019.0, 3823.0, 3645.0, 3474.0, 3310.0, 3161.0,
		3011.0, 2869.0, 2734.0, 2611.0, 2484.0, 2369.0, 2257.0, 2152.0, 2052.0, 1956.0, 1866.0, 1779.0,
		1695.0, 1615.0, 1539.0, 1468.0, 1398.0, 1333.0, 1271.0, 1212.0, 1155.0, 1101.0, 1049.0, 1000.0,
		953.0, 909.0, 866.0, 826.0, 787.0, 750.0, 715.0, 682.0, 650.0, 619.0, 590.0, 563.0, 536.0,
		511.0, 487.0, 465.0, 443.0, 422.0, 402.0, 384.0, 366.0, 349.0, 332.0, 317.0, 302.0, 288.0, 274.0, 261.0,
		249.0, 238.0, 226.0, 216.0, 206.0, 196.0, 187.0, 178.0, 170.0, 162.0, 154.0, 147.0, 140.0,
		134.0, 128.0, 122.0, 116.0, 111.0, 105.0, 100.0, 95.4, 90.9, 86.6, 82.6, 78.7, 75.0, 71.5,
		68.2, 65.0, 61.9, 59.0, 56.3, 53.6, 51.1};
		
	/**
	 * Requested ISP clock in Hz. Connect turns it into a table index with CalcSckDur, and 125000
	 * matches entry 6 exactly.
	 */
	private int AvrIspFreq = 125000;
	
	/**
	 * Receives the Message codes posted by Notify; when it is null nothing is posted.
	 */
	private Handler ExtHandler = null;
	
	/**
	 * Progress text built by the worker threads. Log only appends while it is non-null; RunThread
	 * resets it to an empty string, and Detect sets it to null so that Connect's messages are
	 * dropped.
	 */
	public String log;
	
	/**
	 * Holds what the programmer reported: the sign-on text, the version bytes and the three
	 * signature bytes.
	 */
	DEVICE Device;
	/**
	 * Target description that supplies every timing, block size, memory size and expected
	 * signature used below; SetDevice replaces it.
	 */
	public DEVICEXML DeviceXml;

	public String szSignISP = null;
	public byte HwVer = 0;
	public byte SwMajor = 0;
	public byte SwMinor = 0;
	
	/*
	 * Application specific
	 */
	
	public THREADCONTROL TC;
	
	/**
	 * Per-job flags: a caller sets the steps it wants and the worker reads them in order. Any
	 * failure calls Clear, so every later step is skipped.
	 */
	public class THREADCONTROL
	{
		/**
		 * Set true by the worker at start; Clear resets it, and this stops file loading and
		 * connecting.
		 */
		public boolean bContinue    =  false;   
		public boolean bReadSign    =  false;   
		public boolean bReadFuse    =  false;   
		public boolean bWriteFuse   =  false;   
		public boolean bReadLock    =  false;   
		public boolean bWriteLock   =  false;   
		public boolean bReadEeprom  =  false;  
		public boolean bReadFlash   =  false;
		public boolean bWriteFlash  =  false;   
		public boolean bWriteEeprom =  false;   
		public boolean bVerifyEeprom =  false;   
		public boolean bVerifyFlash  =  false;   
		public boolean bEraseChip   =  false;
		/**
		 * True after Clear and reset to false when a worker starts, so it remains true only if
		 * Clear aborted the job.
		 */
		public boolean bFail   =  false;
		/**
		 * Drops all requested steps and marks failure. The public operation methods also call it
		 * before setting their own flags; the worker then resets bFail and bContinue when it
		 * starts.
		 */
		public void Clear()   
		{
			bContinue    =  false;   
			bReadSign    =  false;   
			bReadFuse    =  false;   
			bWriteFuse   =  false;   
			bReadLock    =  false;   
			bWriteLock   =  false;   
			bWriteFlash  =  false;   
			bWriteEeprom =  false;   
			bReadEeprom  =  false;  
			bReadFlash   =  false;
			bVerifyEeprom =  false;   
			bVerifyFlash  =  false;   
			bEraseChip   =  false;
			bFail        =  true;
		}
	}
	/**
	 * Paths chosen through the file picker and stored by FileNameHandler. The Write names are the
	 * inputs for writing and verifying; the Read names are output targets.
	 */
	public String FileNameWriteFlash = null; 
	public String FileNameWriteEeprom = null; 
	public String FileNameReadFlash = null; 
	public String FileNameReadEeprom = null;
	public String Prefix = null;

	/**
	 * Copied out of DeviceXml by UpdateLock and UpdateFuse; the worker thread here never sends
	 * them to the target.
	 */
	public byte LockBits;
	
	public byte FuseLow;
	public byte FuseHigh;
	public byte FuseExt;
	
	/**
	 * Format codes from the picker. For writing, 0 tries Intel HEX and then raw binary, 1 is
	 * binary only and 2 is Intel HEX only; for reading, 1 stores binary and any other value stores
	 * Intel HEX.
	 */
	public int FileTypeReadFlash;
	public int FileTypeWriteFlash;
	public int FileTypeReadEeprom;
	public int FileTypeWriteEeprom;
	
	
	/**
	 * Reports the phone's own battery; RunThread refuses to work when the charge is too low.
	 */
	public BATTERY Battery;
	
	
	/* Constructor */
	public AVRISPMKIIDEMO(Activity parent, Handler Handler)
	{
		// Only fields are set up here; no USB device is opened until a worker calls Connect.
		TC = new THREADCONTROL();
		Device = new DEVICE();
		AVRISPMKIIDEMO.parent = parent;
		
	    // Clearing these lets Open search the device list again, because it only searches when
	    // both are null.
	    usbManager = (UsbManager) parent.getSystemService(Context.USB_SERVICE);
	    usbDevice = null;
	    usbDevConn = null;
	    
	    // A default description is used until SetDevice loads a file.
	    DeviceXml = new DEVICEXML(parent);
	    
	    ExtHandler = Handler;
	    
	    Battery = new BATTERY(parent);
	}
	
	// Notify external thread handler
	private void Notify(int what)
	{
		// Each message carries only the what code; the text itself stays in log.
		if(ExtHandler != null)
		{
			Message m = Message.obtain();
			m.what = what;
			ExtHandler.sendMessage(m);
		}
	}
	
	private void Log(String s)
	{
		// While log is null the text is dropped and no message is sent.
		if(log != null)
		{
			log += s;
			Notify(1);
		}
	}
	
	public boolean SetDevice(String DeviceFileName)
	{
		// The old description is replaced before loading, so a failed Load still leaves the new
		// DEVICEXML in place rather than the previous description.
		DeviceXml = new DEVICEXML(parent);
		return DeviceXml.Load(DeviceFileName);
	}


	/*
	 * Fuses and Lockbits
	 */
	public void CreateFuseViews(LinearLayout MainLinearLayout)
	{
		// The fuse and lock lists come from the current description, so SetDevice must run first
		// whenever the target changes.
		DeviceXml.FuseList.CreateViews(MainLinearLayout);
	}
	
	
	public void UpdateFuseViews(LinearLayout MainLinearLayout)
	{
		DeviceXml.FuseList.UpdateViews(MainLinearLayout);
	}
	
	public void UpdateFuse(LinearLayout MainLinearLayout)
	{
		// A fuse byte keeps -1 (0xFF as a byte) when the description does not define it. The list
		// order gives low, high and extended, so a list of two leaves FuseExt at -1.
		FuseLow = -1;
		FuseHigh = -1;
		FuseExt = -1;
		
		DeviceXml.FuseList.UpdateFuse(MainLinearLayout);
		if(DeviceXml.FuseList.FuseBytes.size() > 0) FuseLow = DeviceXml.FuseList.FuseBytes.get(0).Value;
		if(DeviceXml.FuseList.FuseBytes.size() > 1) FuseHigh = DeviceXml.FuseList.FuseBytes.get(1).Value;
		if(DeviceXml.FuseList.FuseBytes.size() > 2) FuseExt = DeviceXml.FuseList.FuseBytes.get(2).Value;
	}
	

	
	public void CreateLockViews(LinearLayout MainLinearLayout)
	{
		DeviceXml.LockBits.CreateViews(MainLinearLayout);
	}

	public void UpdateLockViews(LinearLayout MainLinearLayout)
	{
		DeviceXml.LockBits.UpdateViews(MainLinearLayout);
	}
	
	public void UpdateLock(LinearLayout MainLinearLayout)
	{
		// The bit settings are read out of the views into DeviceXml first, and only then is the
		// resulting byte copied.
		DeviceXml.LockBits.UpdateLockbits(MainLinearLayout);
		LockBits = DeviceXml.LockBits.LockBits.Value;
	}
	
	public String GetDeviceInfo()
	{
		return DeviceXml.getInfo();
	}
	
	/*
	 * Filepicker methods
	 */
	
	public void SelectFlash()
	{
		// Every picker is started with request code 1; FileNameHandler tells the four requests
		// apart by the OWNER extra, which runs from 1000 to 1003.
		final int OWNER_ID = 1000;
		Intent i = new Intent(parent, FILEPICKERDEMO.class);
		i.putExtra("OWNER",OWNER_ID);
		i.putExtra("OPEN_FILENAME",0);
		parent.startActivityForResult(i,1);
	}
	
	public void SelectEeprom()
	{
		final int OWNER_ID = 1001;
		Intent i = new Intent(parent, FILEPICKERDEMO.class);
		i.putExtra("OWNER",OWNER_ID);
		i.putExtra("OPEN_FILENAME",0);
		parent.startActivityForResult(i,1);
	}
	
	public void ReadFlash()
	{
    	final int OWNER_ID = 1002;

    	Intent i = new Intent(parent, FILEPICKERDEMO.class);
		i.putExtra("OWNER",OWNER_ID);
		// Passes SAVE_FILENAME instead of OPEN_FILENAME. The target is only read once
		// FileNameHandler receives the chosen path.
		i.putExtra("SAVE_FILENAME",0);
		parent.startActivityForResult(i,1);
	}
	
	public void ReadEeprom()
	{
    	final int OWNER_ID = 1003;

    	Intent i = new Intent(parent, FILEPICKERDEMO.class);
		i.putExtra("OWNER",OWNER_ID);
		i.putExtra("SAVE_FILENAME",0);
		parent.startActivityForResult(i,1);
	}
	
	public void WriteFlash(boolean bVerifyFlash)
    {
        // Clear first drops the flags left by the previous job. Writing flash always erases and
        // checks the signature as well, and the worker would force the erase anyway.
        TC.Clear();
        if(FileNameWriteFlash != null)
        {
        	TC.bEraseChip = true;
            TC.bWriteFlash = true;
            TC.bVerifyFlash = bVerifyFlash;
            TC.bReadSign = true;
            RunThread();
        }
        else
        {
        	// With no file selected, log is replaced and codes 1 and 4 are sent directly. The
        	// handler therefore sees an operation end without any thread starting.
        	log = "Error: You have to select flash file first.\n";
        	Notify(1);
        	Notify(4);
        }
    }
	
	public void WriteEeprom(boolean bVerifyEeprom)
    {
        TC.Clear();
        if(FileNameWriteEeprom != null)
        {
            TC.bWriteEeprom = true;
            TC.bVerifyEeprom = bVerifyEeprom;
            TC.bReadSign = true;
            RunThread();
        }
        else
        {
        	log = "Error: You have to select EEPROM file first.\n";
        	Notify(1);
        	Notify(4);
        }
    }
    
    public void VerifyFlash()
    {
        TC.Clear();
        if(FileNameWriteFlash != null)
        {
            TC.bVerifyFlash = true;
            TC.bReadSign = true;
            RunThread();
        }
        else
        {
            log = "Error: You have to select flash file first.\n";
            Notify(1);
            Notify(4);
        }
    }
    
    public void VerifyEeprom()
    {
        TC.Clear();
        if(FileNameWriteEeprom != null)
        {
            TC.bVerifyEeprom = true;
            TC.bReadSign = true;
            RunThread();
        }
        else
        {
            log = "Error: You have to select EEPROM file first.\n";
            Notify(1);
            Notify(4);
        }
    }
    
    /**
     * Needs both files. One erase comes before both writes, and the verify flag turns on both
     * verifications.
     */
    public void WriteBoth(boolean verify)
    {
        TC.Clear();
        if(FileNameWriteFlash != null && FileNameWriteEeprom != null)
        {
            TC.bEraseChip = true;
            TC.bWriteFlash = true;
            TC.bWriteEeprom = true;
            if(verify)
            {
                TC.bVerifyFlash = true;
                TC.bVerifyEeprom = true;
            }
            TC.bReadSign = true;
            RunThread();
        }
        else
        {
            log = "Error: You have to select both flash and eeprom files before this\n";
            Notify(1);
            Notify(4);
        }
    }
    
    /**
     * This is the only operation that returns RunThread's result. It runs without a signature
     * check, because bReadSign stays false.
     */
    public boolean EraseChip()
    {
        TC.Clear();
        TC.bEraseChip = true;
        return RunThread();
    }
	
	/*
	 * Filename Handler
	 */
	public boolean FileNameHandler(int requestCode, int resultCode, Intent data)
	{
	    // Returns false for any result other than RESULT_OK, for a result without OWNER, and for
	    // an owner outside 1000 to 1003 or one that carries no FILE string.
	    if (resultCode == Activity.RESULT_OK && data.hasExtra("OWNER"))
		{
			final int OWNER_ID = data.getIntExtra("OWNER", 0);
			
			switch(OWNER_ID)
			{
			case 1000: // Select Flash
				{
					if(data.getStringExtra("FILE") != null)
					{
						FileNameWriteFlash = data.getStringExtra("FILE");
						FileTypeWriteFlash = data.getIntExtra("TYPE", 0);
						return true;
					}
				}
				break;

			case 1001: // Select Eeprom
				{
					if(data.getStringExtra("FILE") != null)
					{
						FileNameWriteEeprom = data.getStringExtra("FILE");
						FileTypeWriteEeprom = data.getIntExtra("TYPE", 0);
						return true;
					}
				}
				break;
				
			case 1002: // Read Flash
				{
					if(data.getStringExtra("FILE") != null)
					{
						FileNameReadFlash = data.getStringExtra("FILE");
						FileTypeReadFlash = data.getIntExtra("TYPE", 0);
						
						// Unlike selecting a write file, choosing a read target starts the read at
						// once; TYPE later decides the output format.
						TC.Clear();
						TC.bReadFlash = true;
						TC.bReadSign = true;
						RunThread();
						
						return true;
					}
				}
				break;
				
			case 1003: // Read Eeprom
				{
					if(data.getStringExtra("FILE") != null)
					{
						FileNameReadEeprom = data.getStringExtra("FILE");
						FileTypeReadEeprom = data.getIntExtra("TYPE", 0);
						
						TC.Clear();
						TC.bReadEeprom = true;
						TC.bReadSign = true;
						RunThread();
						
						return true;
					}
				}
				break;
			}
	    }
	    
	    return false;
	}
	
	/*
	 * USB related
	 */
	
	public boolean Open()
	{
		// Returns true at once if the device is already open. Otherwise it searches only when
		// neither a device nor a connection is held, so any half-open state returns false.
		boolean ret = false;
		
		if(Opened)
		{
			return true;
		}
		else if(usbManager != null && usbDevice == null && usbDevConn == null)
		{
			HashMap<String,UsbDevice> deviceList = usbManager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			
	        while(deviceIterator.hasNext())
	        {
	            UsbDevice tempDevice = deviceIterator.next();
	            int tempDevice_vid = tempDevice.getVendorId();
	            int tempDevice_pid = tempDevice.getProductId();
	    		// The first attached device with both IDs is taken; any others with the same IDs
	    		// are ignored.
	    		if( tempDevice_vid == VID && tempDevice_pid == PID )
	    		{
	    			usbDevice = tempDevice;
	    			break;
	    		}
	        }
			
	        // Try to get deviceConnection
	    	if(usbDevice == null) return false;
	    	usbDevConn = usbManager.openDevice(usbDevice);
	    	if(usbDevConn == null)
	    	{
	    		// Without a connection the device reference is cleared, so the next Open can
	    		// search again.
	    		usbDevice = null;
	    		return false;
	    	}
			
	        // Claim all interfaces, not exclusive mode
	        for(int i=0; i < usbDevice.getInterfaceCount(); i++)
	        {
	        	{
	        		// Passing true asks Android to take the interface even from a kernel driver;
	        		// whether the claim succeeded is not checked.
	        		usbDevConn.claimInterface( usbDevice.getInterface(i), true );
	        	}
	        }
	        // Endpoint 0 of interface 0 carries replies and endpoint 1 carries requests; no other
	        // endpoint is used for traffic.
	        epRead = usbDevice.getInterface(0).getEndpoint(0);
	        epWrite = usbDevice.getInterface(0).getEndpoint(1);

			if(epRead != null && epWrite != null)
			{
				Opened = true;
				ret = true;
			}
			else
			{
				// On failure everything is released, so Open can start over.
				usbDevConn.close();
	    		usbDevConn = null;
	    		usbDevice = null;
	    		ret = false;
			}
		}
		else
		{
			ret = false;
		}

		return ret;
	}
	
	public boolean Close()
	{
		boolean ret = false;
		
		// Opened and usbDevice are reset even when no connection object exists; the result is true
		// only when a connection was actually closed.
		if(Opened)
		{
			if(usbDevConn != null)
			{
				usbDevConn.close();
				usbDevConn = null;
				epRead = null;
				epWrite = null;
				ret = true;
			}
			else
			{
				ret = false;
			}
			usbDevice = null;
			Opened=false;
		}
		else
		{
			ret = false;
		}
		return ret;
	}
	
	public boolean IsOpened()
	{
		return Opened;
	}
	
	private boolean Write(byte[] byteArrayData, int len, int timeOutMillis)
	{
		// Sends len bytes from the start of byteArrayData in pieces of at most 64 bytes, copying
		// each piece into a scratch buffer first. For example, len 42 is one transfer of 42 and
		// len 130 is transfers of 64, 64 and 2. A transfer that moves fewer bytes than asked, or a
		// closed connection, returns false at once, after the earlier pieces have already gone
		// out.
		int i=0;
		int ptr=0;
		int bytesSent = 0;
		byte[] byteArrayWriteSegment = new byte[BLOCK_SIZE_MAX];
		
		while( len > 0 )
		{	
			if(Opened && epRead!=null && usbDevConn!=null )
			{
				bytesSent = (len < BLOCK_SIZE_MAX) ? len : BLOCK_SIZE_MAX;
				for(i=0; i < bytesSent; i++)
				{
					byteArrayWriteSegment[i] = byteArrayData[ptr++];
				}
		        if( usbDevConn.bulkTransfer(epWrite, byteArrayWriteSegment, bytesSent, timeOutMillis) != bytesSent ) 
		        {
		        	return false;
		        }
		        len -= bytesSent;
			}
			else
			{
				return false;
			}
		}
		
		return true;
	}
	private boolean Read( byte[] byteArrayData, int len, int timeOutMillis)
	{
		// Fills byteArrayData from index 0 in pieces of at most 64 bytes. It goes on only while
		// the last piece was a full 64 bytes and bytes remain: len 259 reads 64, 64, 64, 64 and 3,
		// while len 13 reads once. A piece shorter than asked returns false after its bytes are
		// copied, and len 0 returns true without any transfer.
		int i=0;
		int ptr=0;
		int bytesRead =0;
		byte[] byteArrayReadSegment = new byte[BLOCK_SIZE_MAX];

	    do {
	    	if( len > 0 )
    		{
				if(Opened && epRead!=null && usbDevConn!=null )
				{
					bytesRead = (len < BLOCK_SIZE_MAX) ? len : BLOCK_SIZE_MAX;
			    	int BulkRead=0;
			        if( (BulkRead = usbDevConn.bulkTransfer(epRead, byteArrayReadSegment, bytesRead,timeOutMillis)) > 0 )
			        {
				    	for(i=0;i<BulkRead;i++)
				    	{
				    		byteArrayData[ptr++] = byteArrayReadSegment[i];
				    	}
			        }
			        if( BulkRead != bytesRead ) return false;
			        len -= BulkRead;
				}
				else
				{
					return false;
				}
    		}
	    } while( bytesRead == BLOCK_SIZE_MAX && len > 0 );
	    return true;
	}

	/*
	 * AVRISPMKII
	 */
	
	private boolean CmdSignOn()
	{
		// The reply is read as 13 bytes: byte 1 is the status, byte 2 the name length, and the
		// name is copied from byte 3 on.
		szSignISP = null;
		byte[] buf;
		buf = new byte[13];
		if(Opened)
		{
			buf[0] = CMD_SIGN_ON;
	    	if(Write(buf,1,1000))
	    	{
				if(Read(buf,13,10000))
				{
					if(buf[1]==STATUS_CMD_OK)
					{
				    	byte length = buf[2];
				    	byte[] byteArraySignOn = new byte[length+1];
				    	for(int i=0; i<length; i++)
				    	{
				    		byteArraySignOn[i] = buf[3+i];
				    	}
				    	// A zero byte is placed after the name before it is turned into a String
				    	// with the platform default charset.
				    	byteArraySignOn[length] = 0x00;
				    	Device.SIGN_ON = new String(byteArraySignOn);
				    	
				    	// CmdGetParameter returns -1 on failure, and a reply byte of 0x80 or more
				    	// also comes back negative; either way sign-on ends with false.
				    	Device.HW_VER = (byte) CmdGetParameter(PARAM_HW_VER);
				    	if(Device.HW_VER < 0) return false;
						Device.SW_MAJOR = (byte) CmdGetParameter(PARAM_SW_MAJOR);
						if(Device.SW_MAJOR < 0) return false;
						Device.SW_MINOR = (byte) CmdGetParameter(PARAM_SW_MINOR);
				    	return (Device.SW_MINOR >= 0);
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Sends the command, the parameter ID and the value, and accepts any two-byte reply whose byte
	 * 1 is STATUS_CMD_OK; the echo in byte 0 is not checked.
	 */
	private boolean CmdSetParameter(byte param, byte value)
	{
		byte[] buf;
		buf = new byte[3];
		if(Opened)
		{
			buf[0] = CMD_SET_PARAMETER;
			buf[1] = param;
			buf[2] = value;
	    	if(Write(buf,3,1000))
	    	{
				if(Read(buf,2,10000))
				{
					if(buf[1]==STATUS_CMD_OK)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the value byte sign-extended, so 0x32 gives 50 and 0xF0 gives -16. A failed write or
	 * a status other than OK gives -1.
	 */
	private int CmdGetParameter(byte param)
	{
		byte[] buf;
		buf = new byte[3];
		if(Opened)
		{
			buf[0] = CMD_GET_PARAMETER;
			buf[1] = param;
			if(Write(buf,2,1000))
			{
				Read(buf,3,1000);
			    if(buf[1]==STATUS_CMD_OK)
			    {
			    	return buf[2];
			    }
			}
		}	
		return -1;
	}
	
	private boolean CmdResetProtection()
	{
		byte[] buf;
		buf = new byte[2];
		if(Opened)
		{
			// Only the command byte is filled in, so the second byte sent is 0.
			buf[0] = CMD_RESET_PROTECTION;
			if(Write(buf,2,1000))
			{
				if(Read(buf,2,1000) && buf[1]==STATUS_CMD_OK)
				{
					return true;
				}
			}
		}	
		return false;
	}
	
	private int CmdStatusTgtConn()
	{
		if(Opened)
		{
			// The result is a bit set tested in Connect; the -1 returned on failure has every bit
			// set.
			return CmdGetParameter(PARAM_STATUS_TGT_CONN);
		}
		else 
		{
			return -1;
		}
	}
	
	/**
	 * Returns the index of the first table entry at or below value, which, with the table
	 * descending, is the fastest listed frequency that does not exceed the request. Examples:
	 * 125000 gives 6, 100000 gives 7 (96386 Hz), 9000000 gives 0, and anything below 51.1 gives
	 * the last index.
	 */
	private int CalcSckDur(long value)
	{
		int iMax = avrispmkIIfreqs.length;
    	int iLower = iMax -1;
    	
    	for(int i=0; i < iMax; i++)
    	{
    		if(avrispmkIIfreqs[i] <= value)
    		{
    			iLower = i;
    			break;
    		}
    	}

    	return iLower;
	}
	
	private boolean CmdEnterProgModeIsp()
	{
		byte[] buf;
		
		// Every timing field comes from the description's enter-programming-mode entry; if that
		// entry is not valid, nothing is sent and false is returned.
		if(DeviceXml.IspEnterProgMode.Valid())
		{
			buf = new byte[12];
			buf[0] = CMD_ENTER_PROGMODE_ISP;
			buf[1] = DeviceXml.IspEnterProgMode.timeout;
			buf[2] = DeviceXml.IspEnterProgMode.stabDelay;
			buf[3] = DeviceXml.IspEnterProgMode.cmdexeDelay;
			buf[4] = DeviceXml.IspEnterProgMode.synchLoops;
			buf[5] = DeviceXml.IspEnterProgMode.byteDelay;
			buf[6] = DeviceXml.IspEnterProgMode.pollValue;
			buf[7] = DeviceXml.IspEnterProgMode.pollIndex;
			buf[8] = (byte)0xAC; // 3&4 instruction byte
			buf[9] = (byte)0x53;
			buf[10] = (byte)0x00; // 2&3 matching byte
			buf[11] = (byte)0x00;
			if(Write(buf,12,1000))
			{
				if(Read(buf,2,1000))
				{
					// Success needs both the echoed command and an OK status; only two reply bytes
					// are read.
					if(buf[0]==CMD_ENTER_PROGMODE_ISP)
					{
				    	if(buf[1]==STATUS_CMD_OK)
				    	{
				    		return true;
				    	}
					}
				}
			}
		}	
		return false;
	}
	
	private boolean CmdLeaveProgMode()
	{
		byte[] buf;
		
		if(DeviceXml.IspLeaveProgMode.Valid())
		{
			buf = new byte[3];
			buf[0] = CMD_LEAVE_PROGMODE_ISP;
			// Both delays come from the description; the caller logs a failure but carries on.
			buf[1] = DeviceXml.IspLeaveProgMode.preDelay;
			buf[2] = DeviceXml.IspLeaveProgMode.postDelay;
			if(Write(buf,3,1000))
			{
				if(Read(buf,2,1000))
				{
					if(buf[0]==CMD_LEAVE_PROGMODE_ISP)
					{
				    	if(buf[1]==STATUS_CMD_OK)
				    	{
				    		return true;
				    	}
					}
				}
			}
		}	
		return false;
	}
	
	/**
	 * The three signature bytes are read one at a time, with buf[4] selecting the index. Each
	 * reply is the echo, the status, the value and a trailing status.
	 */
	private boolean CmdReadSign()
	{
		byte[] buf;
		
		if(DeviceXml.IspReadSign.Valid())
		{
			// One six-byte request is reused for all three reads, with only buf[4] changing, and
			// the four-byte reply buffer is overwritten each time.
			buf = new byte[6];
			buf[0] = CMD_READ_SIGNATURE_ISP;
			buf[1] = DeviceXml.IspReadSign.pollIndex;
			buf[2] = 0x30; // 3&4 instruction byte
			buf[3] = 0x00;
			buf[4] = 0x00; // 2&3 matching byte
			buf[5] = 0x00;
			byte[] bufrec = new byte[4];
			// Read byte 0
			if(Write(buf,6,1000))
			{
				if(Read(bufrec,4,1000)) 
				{
					if(bufrec[0]==CMD_READ_SIGNATURE_ISP)
					{
				    	if(bufrec[1]==STATUS_CMD_OK)
				    	{
				    		if(bufrec[3] == STATUS_CMD_OK)
				    		{
				    			// Each byte is stored only after both status bytes are OK. If a
				    			// later byte fails, false is returned but the SIGN fields already
				    			// stored stay updated.
				    			Device.SIGN000 = bufrec[2];
				    			
				    			// Read byte 1
				    			buf[4] = 0x01;
				    			if(Write(buf,6,1000))
				    			{
				    				if(Read(bufrec, 4, 1000))
				    				{
				    					if(bufrec[0]==CMD_READ_SIGNATURE_ISP)
										{
									    	if(bufrec[1]==STATUS_CMD_OK)
									    	{
									    		if(bufrec[3] == STATUS_CMD_OK)
									    		{
									    			Device.SIGN001 = bufrec[2];
									    			
									    			// Read byte 2
									    			buf[4] = 0x02;
									    			if(Write(buf,6,1000))
									    			{
									    				if(Read(bufrec, 4, 1000))
									    				{
									    					if(bufrec[0]==CMD_READ_SIGNATURE_ISP)
															{
														    	if(bufrec[1]==STATUS_CMD_OK)
														    	{
														    		if(bufrec[3] == STATUS_CMD_OK)
														    		{
														    			Device.SIGN002 = bufrec[2];
														    			return true;
														    		}
														    	}
															}
									    				}
									    			}
									    		}
									    	}
										}
				    				}
				    			}
				    		}
				    	}
					}
				}
			}
		}	
		return false;
	}

	private boolean CmdChipErase()
	{
		byte[] buf;
		
		// Erase delay and poll method come from the description; the reply is checked the same way
		// as for entering programming mode.
		if(DeviceXml.IspChipErase.Valid())
		{
			buf = new byte[7];
			buf[0] = CMD_CHIP_ERASE_ISP;
			buf[1] = DeviceXml.IspChipErase.eraseDelay;
			buf[2] = DeviceXml.IspChipErase.pollMethod;
			buf[3] = (byte) 0xAC; // 4&3 instruction byte
			buf[4] = (byte) 0x80;
			buf[5] = 0x00; // 2&3 matching byte
			buf[6] = 0x00;
			if(Write(buf,7,1000))
			{
				if(Read(buf,2,1000))
				{
					if(buf[0]==CMD_CHIP_ERASE_ISP)
					{
				    	if(buf[1]==STATUS_CMD_OK)
				    	{
				    		return true;
				    	}
					}
				}
			}
		}	
		return false;
	}
	
	/**
	 * Sends the address big-endian in four bytes, so 0x1234 goes out as 00 00 12 34. Flash callers
	 * pass a word address (byte address / 2); EEPROM callers pass a byte address.
	 */
	private boolean CmdLoadAddress(long address)
	{
        byte[] buf;
        buf = new byte[5];
        buf[0] = CMD_LOAD_ADDRESS;
        buf[1] = (byte)(0x000000FF&(address >> 24));
        buf[2] = (byte)(0x0000FF&(address >> 16));
        buf[3] = (byte)(0x00FF&(address >> 8));
        buf[4] = (byte)(0xFF&(address));
        if(Write(buf,5,1000))
        {
	        if(Read(buf,2,1000))
	        {
	            if(buf[1] == STATUS_CMD_OK) 
				{
	            	return true;
				}
	        }
        }
        return false;
	}
	
	private boolean CmdProgramEeprom(byte[] buffer, long address, long length)
	{
        byte[] buf;
        
		// Sends buffer in chunks of at most 32 data bytes behind a 10-byte header: command,
		// two-byte count, mode, delay, three instruction bytes and two poll values. The cap keeps
		// every packet at 42 bytes or less, under the 64-byte transfer size. Bit 0 of mode chooses
		// the paged loop below; otherwise the simple loop runs.
		if(DeviceXml.IspProgramEeprom.Valid())
		{
	        buf = new byte[2];
	        
	        byte mode = DeviceXml.IspProgramEeprom.mode;
	    	boolean bWordAddress = false;
	    	if((mode & 1) != 0) bWordAddress = true;

	        int maxBlock = DeviceXml.IspProgramEeprom.blockSize;
	        if (maxBlock > 32) maxBlock = 32;
	        
	        byte[] segBuf = new byte[maxBlock+10];

	        segBuf[0] = CMD_PROGRAM_EEPROM_ISP;
	        segBuf[1] = 0;
	        segBuf[2] = (byte) maxBlock;
	        segBuf[3] = mode;
	        segBuf[4] = DeviceXml.IspProgramEeprom.delay;
	        segBuf[5] = (byte) 0xC0;
	        segBuf[6] = 0x00;
	        segBuf[7] = (byte) 0xA0;
	        segBuf[8] = DeviceXml.IspProgramEeprom.pollVal1;
	        segBuf[9] = DeviceXml.IspProgramEeprom.pollVal2;

	        if (bWordAddress)
	        {
	            segBuf[5] = (byte) 0xC1;
	            segBuf[6] = (byte) 0xC2;
	            
	            // Page mask from the described block size, so 64 gives 63. The address is advanced
	            // for each byte, so the copy can stop where a page ends.
	            long mask = (DeviceXml.IspProgramEeprom.blockSize -1);
	            int i, ptr = 0;
	            
	            while(true)
	            {
	                // The smaller of the remaining length and maxBlock, which is at most 32 and so
	                // always fits in a byte.
	                byte sizeToWrite = (length < maxBlock) ? (byte) length : (byte) maxBlock;
	                
	                segBuf[3] = mode;
	                for (i = 0; i < sizeToWrite; )
	                {
	                    segBuf[i + 10] = buffer[ptr];
	                    i++;
	                    ptr++;
	                    address++;
	                    // stop copying when the next address starts a new page
	                    if ((address & mask) == 0)
	                    {
	                    	// The top mode bit is set on the chunk that ends a page, and further
	                    	// down on the last chunk as well.
	                    	segBuf[3] = (byte) (segBuf[3] | 0x80);
	                    	break;
	                    }
	                }
	                // When the copy stopped early at a page end, the rest of the chunk is padded
	                // with 0xFF.
	                for (; i < sizeToWrite; i++) segBuf[i + 10] = (byte)0xFF;
					
	                // length counts down by the chunk size; once it reaches zero the chunk is
	                // marked last, and the method returns true after that chunk's reply.
	                length -= sizeToWrite;
	                if (length <= 0) segBuf[3] = (byte) (segBuf[3] | 0x80);
	                
	                segBuf[2] = sizeToWrite;
	                
	                // Each chunk waits for a two-byte reply that must echo the command with an OK
	                // status, and one dot is logged per chunk.
	                if (Write(segBuf, sizeToWrite + 10, 2000)==false) return false;
	                if (Read(buf,2, 2000)==false) return false;
	                if (buf[0] != CMD_PROGRAM_EEPROM_ISP || buf[1] != STATUS_CMD_OK) return false;
	                else
	                {
	                	Log(".");
	                }
	                if (length <= 0) return true;
	            }
	        }
	        else
	        {
	            
	            int i, ptr=0;
	            
	            while (true)
	            {
	                byte sizeToWrite = (length < maxBlock) ? (byte) length : (byte) maxBlock;
	                // Data is copied from buffer at ptr, and the slots up to maxBlock are filled
	                // with 0xFF, but only sizeToWrite data bytes are sent.
	                for (i = 0; i < sizeToWrite; i++, ptr++) segBuf[i + 10] = buffer[ptr];
	                for (; i < maxBlock; i++) segBuf[i + 10] = (byte)0xFF;
	                
	                segBuf[2] = sizeToWrite;
	                                
	                if (Write(segBuf, sizeToWrite + 10, 2000)==false) return false;
	                if (Read(buf, 2, 2000) == false) return false;
	                if (buf[0] != CMD_PROGRAM_EEPROM_ISP || buf[1] != STATUS_CMD_OK) return false;
	                else
	                {
	                	Log(".");
	                }
					
	                // Ends after the reply to the chunk that brings ptr up to length.
	                if (ptr >= length) return true;
	            }
	        }
		}
        return false;
	}
	
	private boolean CmdProgramFlash(byte[] buffer, long address, long length)
	{
        byte[] buf;
        
		// Uses the same packet layout and the same two loops as CmdProgramEeprom, with the flash
		// command and instruction bytes. address is the byte address of buffer[0] and serves only
		// the page-boundary checks; the target address was already set by CmdLoadAddress.
		if(DeviceXml.IspProgramFlash.Valid())
		{
	        buf = new byte[2];
	        
	        byte mode = DeviceXml.IspProgramFlash.mode;
	    	boolean bWordAddress = false;
	    	if((mode & 1) != 0) bWordAddress = true;

	        int maxBlock = DeviceXml.IspProgramFlash.blockSize;
	        if (maxBlock > 32) maxBlock = 32;
	        
	        byte[] segBuf = new byte[maxBlock+10];

	        segBuf[0] = CMD_PROGRAM_FLASH_ISP;
	        segBuf[1] = 0;
	        segBuf[2] = (byte) maxBlock;
	        segBuf[3] = mode;
	        segBuf[4] = DeviceXml.IspProgramFlash.delay;
	        segBuf[5] = (byte) 0x40;
	        segBuf[6] = (byte) 0x4C;
	        segBuf[7] = (byte) 0x20;
	        segBuf[8] = DeviceXml.IspProgramFlash.pollVal1;
	        segBuf[9] = DeviceXml.IspProgramFlash.pollVal2;

	        if (bWordAddress)
	        {
	            // Example with blockSize 64 (mask 63), address 0 and length 100: chunk 1 sends 32
	            // bytes. Chunk 2 sends 32 and ends at address 64, so it gets the top mode bit.
	            // Chunk 3 sends 32, and chunk 4 sends 4; with length now 0 it also gets the bit,
	            // and the method returns true.
	            long mask = (DeviceXml.IspProgramFlash.blockSize -1);
	            int i, ptr = 0;
	            
	            while(true)
	            {
	                byte sizeToWrite = (length < maxBlock) ? (byte) length : (byte) maxBlock;
	                
	                // Mode is reset for each chunk, so the top bit set for the previous page does
	                // not carry over.
	                segBuf[3] = mode;
	                for (i = 0; i < sizeToWrite; )
	                {
	                    segBuf[i + 10] = buffer[ptr];
	                    i++;
	                    ptr++;
	                    address++;
	                    // stop copying when the next address starts a new page
	                    if ((address & mask) == 0)
	                    {
	                    	segBuf[3] = (byte) (segBuf[3] | 0x80);
	                    	break;
	                    }
	                }
	                for (; i < sizeToWrite; i++) segBuf[i + 10] = (byte)0xFF;
					
	                length -= sizeToWrite;
	                if (length <= 0) segBuf[3] = (byte) (segBuf[3] | 0x80);
	                
	                segBuf[2] = sizeToWrite;
	                
	                if (Write(segBuf, sizeToWrite + 10, 2000)==false) return false;
	                if (Read(buf,2, 2000)==false) return false;
	                if (buf[0] != CMD_PROGRAM_FLASH_ISP || buf[1] != STATUS_CMD_OK) return false;
	                else
	                {
	                	Log(".");
	                }
	                if (length <= 0) return true;
	            }
	        }
	        else
	        {
	            
	            int i, ptr=0;
	            
	            while (true)
	            {
	                byte sizeToWrite = (length < maxBlock) ? (byte) length : (byte) maxBlock;
	                for (i = 0; i < sizeToWrite; i++, ptr++) segBuf[i + 10] = buffer[ptr];
	                for (; i < maxBlock; i++) segBuf[i + 10] = (byte)0xFF;
	                
	                segBuf[2] = sizeToWrite;
	                
	                if (Write(segBuf, sizeToWrite + 10, 2000)==false) return false;
	                if (Read(buf, 2, 2000) == false) return false;
	                if (buf[0] != CMD_PROGRAM_FLASH_ISP || buf[1] != STATUS_CMD_OK) return false;
	                else
	                {
	                	Log(".");
	                }
					
	                // Unlike the EEPROM path, a newline is logged after the dot of the final
	                // chunk.
	                if (ptr >= length)
	                {
	                	Log("\n");
	                	return true;
	                }
	            }
	        }
		}
        return false;
	}
	
	/**
	 * Opens the USB device and prepares it in a fixed order: sign-on, discharge delay, target
	 * voltage check, reset polarity, SCK speed, protection reset and target status. Each step runs
	 * only if the step before it succeeded. Any failure after Open logs the reason and closes the
	 * device, so a true result always leaves the device open for the caller to close.
	 */
	private boolean Connect()
	{
		if(Open())
		{
		    Log("USB Connection opened - OK\n");
			if(CmdSignOn())
			{
				Log("Found " + Device.SIGN_ON + " HW=" + Device.HW_VER + ", SW=" + Device.SW_MAJOR +"."+ Device.SW_MINOR +" - OK\n");

				
				if(CmdSetParameter(PARAM_DISCHARGEDELAY, (byte)0x0A))
				{
					Log("Discharge delay set - OK\n");
					// The voltage parameter is in tenths of a volt, so 50 gives 5.0 V and 33 gives
					// 3.3 V. A failed query returns -1, which gives -0.1 V and lands in the
					// too-low branch together with the power hint.
					float volt = (float) (CmdGetParameter(PARAM_VTARGET) * 1.0 / 10.0);
					// Only the first three characters are kept, so 5.0 prints as "5.0" and 12.5 as
					// "12."; the comparisons below use the float itself.
					String szVoltage = Float.toString(volt).substring(0, 3);
					
					// From 2.7 V up the connection continues: up to and including 3.3 V it only
					// warns, and above 3.3 V it logs OK.
					if(volt >= 2.7)
					{
						if(volt > 3.3)
						{
							Log("Target voltage = " + szVoltage + "V - OK\n");
						}
						else
						{
							Log ("WARNING: Target voltage = " + szVoltage + "V\n");
						}
						if(CmdSetParameter(PARAM_RESET_POLARITY,(byte)0x01))
						{
							Log("Reset line polarity set - OK\n");
							// With the default 125000 Hz this sends index 6.
							if(CmdSetParameter(PARAM_SCK_DURATION, (byte)CalcSckDur(AvrIspFreq)))
							{
								Log("Speed set to " + AvrIspFreq + " - OK\n");

								if(CmdResetProtection())
								{
									Log("Protection flags reset - OK\n");
									int status = CmdStatusTgtConn();
									// 0 means ready. Any other value logs each set bit and closes
									// the device; a failed status query returns -1, so every error
									// line is logged.
									if (status == STATUS_ISP_READY)
									{
										Log("Target status check - OK\n");
										return true;
									}

									if ((status & STATUS_CONN_FAIL_MOSI)!=0)
									{
										Log("Error: STATUS_CONN_FAIL_MOSI\n");
									}
									if ((status & STATUS_CONN_FAIL_RST)!=0)
									{
										Log("Error: STATUS_CONN_FAIL_RST\n");
									}
									if ((status & STATUS_CONN_FAIL_SCK)!=0)
									{
										Log("Error: STATUS_CONN_FAIL_SCK\n");
									}
									if ((status & STATUS_TGT_NOT_DETECTED)!=0)
									{
										Log("Error: STATUS_TGT_NOT_DETECTED\n");
									}
									if ((status & STATUS_TGT_REVERSE_INSERTED)!=0)
									{
										Log("Error: STATUS_TGT_REVERSE_INSERTED\n");
									}
									if ((status & STATUS_TGT_REVERSE_INSERTED)!=0)
									{
										Log("Error: STATUS_TGT_REVERSE_INSERTED\n");
									}
									Close();
									Log("Device closed - OK\n");
									return false;
								}
								else
								{
									Log("Error: failed to reset protection\n");
									Close();
									Log("Device closed - OK\n");
									return false;
								}
							}
							else
							{
								Log("Error: Failed to set ISP Frequency\n");
								Close();
								Log("Device closed - OK\n");
								return false;
							}
						}
						else
						{
							Log("Error: Failed to set reset line polarity\n");
							Close();
							Log("Device closed - OK\n");
							return false;
						}
					}
					else
					{
						Log ("Error: Target voltage is to low "+szVoltage+"V\n");
						if(volt <= 0.2) Log ("Please apply power to AVR Device and try again.\n");
						Close();
						Log("Device closed - OK\n");
						return false;
					}
				}
				else
				{
					Log("Error: Failed to set PARAM_DISCHARGEDELAY\n");
					Close();
					Log("Device closed - OK\n");
					return false;
				}
			}
			else
			{
				Log("Error: Failed to send CMD_SIGN_ON\n");
				Close();
				Log("Device closed - OK\n");
				return false;
			}
		}
		else
		{
			Log("Error: Failed to open AVRISPmkII.\n\nNote that the order You connect the USB contacts makes difference. Correct order: USB OTG Adapter to mobile device first, then AVRISP to OTG adapter. Mobile device will then suggest to use this application, choose it and try again.\n\n");
			return false;
		}
	}
	
	private boolean Disconnect()
	{
		// Close returns false when nothing was open, and that is logged as an error.
		boolean success = Close();
		if(success)
		{
			Log("Device closed - OK\n");
			return true;
		}
		else
		{
			Log("Error: Device was not opened before close\n;");
			return false;
		}
	}
	
	/**
	 * Starts one worker that carries out the flags in TC and returns true, or returns false
	 * without starting anything while another job runs. The thread object is built before the Busy
	 * check but started only when Busy is false, and the worker clears Busy as its last step.
	 */
	public boolean RunThread()
	{
		Thread t;
		t = new Thread()
		{

			// Address, size and data of the block being written, shared by the flash and EEPROM
			// write loops.
			long a, s;
			
			byte[] buffer;
			
			public void run()
			{
				// The flags set by the caller are kept and only bFail and bContinue are reset, so
				// a Clear made before RunThread does not cancel the job.
				TC.bFail     = false;
				
				TC.bContinue = true;

				log = "";
				// The battery status text is logged first, and producing it also refreshes the
				// readings.
				Log("Thread started\n" + Battery.Status());
				Battery.Refresh();
				// Aborts by clearing all flags when the level is above 0 and either the level is
				// under 20 or the voltage lies from 0.1 up to 3.3 V. Example: 15% at 3.9 V aborts,
				// while 0% never aborts whatever the voltage. The rest of the run still goes
				// through and sends code 4.
				if(   ((Battery.Voltage < 3.3 && Battery.Voltage >= 0.1) || 
					  Battery.Level < 20) && 
					   Battery.Level > 0 )
				{
					TC.Clear();
					Log("Battery charge to low. All actions aborted. \n");
				}
				
				// Writing flash always erases first, even when the caller did not ask for it.
				if(TC.bWriteFlash) TC.bEraseChip = true;
				
				AVRFILE FileFlash=null, FileEeprom=null;
				
				// Load Filename File WriteFlash
				if((TC.bWriteFlash || TC.bVerifyFlash) && TC.bContinue )
				{
					FileFlash = new AVRFILE(DeviceXml.IspProgramFlash.blockSize, DeviceXml.Memory.PROG_FLASH);
					// Type 0 tries Intel HEX and falls back to raw binary. If both fail, every
					// flag is cleared and nothing below runs.
					if(FileTypeWriteFlash == 0)
					{
						if( FileFlash.LoadIntelHexFile(FileNameWriteFlash))
						{
							Log("LoadIntelHexFile ok\n");
						}
						else if( FileFlash.LoadBinaryFile(FileNameWriteFlash))
						{
							Log("LoadBinaryFile ok\n");
						}
						else
						{
							TC.Clear();
							Log("Error: File error\n" + FileFlash.log);
						}
					}
					else if(FileTypeWriteFlash == 1)
					{
						if( FileFlash.LoadBinaryFile(FileNameWriteFlash))
						{
							Log("LoadBinaryFile ok\n");
						}
						else
						{
							TC.Clear();
							Log("Error: File error\n" + FileFlash.log);
						}
					}
					else if(FileTypeWriteFlash == 2)
					{
						if( FileFlash.LoadIntelHexFile(FileNameWriteFlash))
						{
							Log("LoadIntelHexFile ok\n");
							Log("Sections: " + FileFlash.Blocks + "\n");
						}
						else
						{
							TC.Clear();
							Log("Error: File error\n" + FileFlash.log);
						}
					}
					if(TC.bContinue == true)
					{
						if( FileFlash.Blocks != 0 )
						{
							Log("File loaded: " + FileFlash.Blocks + " Blocks, " + FileFlash.BlockSize + " bytes each\n");
						}
					}
				}
				
				// Load Filename File WriteEeprom
				if((TC.bWriteEeprom || TC.bVerifyEeprom) && TC.bContinue)
				{
					FileEeprom = new AVRFILE(DeviceXml.IspProgramEeprom.blockSize, DeviceXml.Memory.EEPROM);
					if(FileTypeWriteEeprom == 0)
					{
						if( FileEeprom.LoadIntelHexFile(FileNameWriteEeprom))
						{
							Log("LoadIntelHexFile ok\n");
						}
						else if( FileEeprom.LoadBinaryFile(FileNameWriteEeprom))
						{
							Log("LoadBinaryFile ok\n");
						}
						else
						{
							TC.Clear();
							Log("Error: File error\n" + FileEeprom.log);
						}
					}
					else if(FileTypeWriteEeprom == 1)
					{
						if( FileEeprom.LoadBinaryFile(FileNameWriteEeprom))
						{
							Log("LoadBinaryFile ok\n");
						}
						else
						{
							TC.Clear();
							Log("Error: File error\n" + FileEeprom.log);
						}
					}
					else if(FileTypeWriteEeprom == 2)
					{
						if( FileEeprom.LoadIntelHexFile(FileNameWriteEeprom))
						{
							Log("LoadIntelHexFile ok\n");
						}
						else
						{
							TC.Clear();
							Log("Error: File error\n" + FileEeprom.log);
						}
					}
					if(TC.bContinue == true)
					{
						if( FileEeprom.Blocks != 0 )
						{
							Log("File loaded: " + FileEeprom.Blocks + " Blocks, " + FileEeprom.BlockSize + " bytes each\n");
						}
					}
				}
				
				
				if(TC.bContinue)
				{
					// Connect closes the device itself on failure, so only the success path calls
					// Disconnect below.
					if(Connect())
					{
						// If entering programming mode fails, no step runs, but the device is
						// still disconnected.
						if(CmdEnterProgModeIsp())
						{
							Log("Enter programming mode - OK\n");
							if(TC.bReadSign)
							{
								if(CmdReadSign())
								{
									// Each byte prints as two hex digits and a space, taken
									// unsigned, so 0x1E gives "1E " and 0x93 gives "93 ".
									String SIGN000 = String.format("%02X ",Device.SIGN000);
									String SIGN001 = String.format("%02X ",Device.SIGN001);
									String SIGN002 = String.format("%02X ",Device.SIGN002);
									
									Log("Read signature bytes: " + (SIGN000+SIGN001+SIGN002) + "- OK\n");
									// The bytes read must equal the expected signature in the
									// description. On a mismatch every flag is cleared, so erase
									// and writes are skipped, though programming mode is still
									// left.
									if(     Device.SIGN000 == DeviceXml.Admin.ADDR000 &&
											Device.SIGN001 == DeviceXml.Admin.ADDR001 &&
											Device.SIGN002 == DeviceXml.Admin.ADDR002 )
									{
										Log("Matches selected device - OK\n");
									}
									else
									{
										TC.Clear();
										Log("Error: Signature dont match\n");
									}
								}
								else
								{
									TC.Clear();
									Log("Error: Could not read signature bytes\n");
								}
							}

							// Fuse and lock requests only get a notice in the log; no command is
							// sent for them.
							if(TC.bWriteFuse)
							{
								Log("Writing fuse bits is only supported in full version.\n");
							}
							
							if(TC.bReadFuse)
							{
								Log("Reading fuse bits is only supported in full version.\n");
							}
							
							if(TC.bReadLock)
							{
								Log("Reading lock bits is only supported in full version.\n");
							}
							
							// Steps run in this order: erase, flash write, EEPROM write, flash
							// read, EEPROM read. Each one is skipped once an earlier failure has
							// cleared the flags.
							if(TC.bEraseChip)
							{
								if(CmdChipErase())
								{
									Log("Erasing chip - OK\n");
								}
								else
								{
									TC.Clear();
									Log("Error: Unable to erase chip\n");
								}
							}
							if(TC.bWriteFlash)
							{
								Log("Writing flash memory...\n");
								// An empty or unloaded file clears all flags and logs that there
								// is nothing to write.
								if(FileFlash != null && FileFlash.Blocks != 0)
								{
									int blocks = FileFlash.Blocks;
									for(int i=0;i<blocks;i++)
									{
										a = FileFlash.BlockList.get(i).Addr;
										s = FileFlash.BlockList.get(i).nBytes;
										buffer = FileFlash.BlockList.get(i).Data;
										// Flash addresses are loaded as words, so a block at byte
										// 0x400 is loaded as 0x200, while CmdProgramFlash receives
										// the byte address for its page checks.
										if(CmdLoadAddress(a/2)) 
										{
											if(!CmdProgramFlash(buffer,a,s))
											{
												TC.Clear();
												Log("\nError: Could not program flash\n");
												Log("\na=" + a + 
														" s=" + s);
												// The first failing block stops the loop; blocks
												// written before it stay written.
												break;
											}
										}
										else
										{
											TC.Clear();
											Log("\nError: Could not load address\n");
											break;
										}
									}
									if(TC.bContinue)
									{
										Log("\nDownloaded " + blocks + " blocks - OK\n");
									}
								}
								else
								{
									TC.Clear();
									Log("Error: Flash, Nothing to write\n");
								}
							}
							if(TC.bWriteEeprom)
							{
								Log("Writing EEPROM memory...\n");
								if(FileEeprom != null && FileEeprom.Blocks != 0)
								{
									int blocks = FileEeprom.Blocks;
									for(int i=0;i<blocks;i++)
									{
										a = FileEeprom.BlockList.get(i).Addr;
										s = FileEeprom.BlockList.get(i).nBytes;
										buffer = FileEeprom.BlockList.get(i).Data;
										// EEPROM addresses are loaded as byte addresses, unlike
										// flash.
										if(CmdLoadAddress(a)) 
										{
											if(!CmdProgramEeprom(buffer,a,s))
											{
												TC.Clear();
												Log("\nError: Could not program eeprom\n");
												break;
											}
										}
										else
										{
											TC.Clear();
											Log("\nError: Could not load address\n");
											break;
										}
									}
									if(TC.bContinue)
									{
										Log("\nDownloaded " + blocks + " blocks - OK\n");
									}
								}
								else
								{
									TC.Clear();
									Log("Error: EEPROM, Nothing to write\n");
								}
							}
							if(TC.bReadFlash)
							{
								Log("Reading flash memory...\n");
								// The result is collected in an AVRFILE and stored only after the
								// whole memory has been read.
								AVRFILE FileRead = new AVRFILE(DeviceXml.IspReadFlash.blockSize, DeviceXml.Memory.PROG_FLASH);
								if(TC.bContinue)
								{
									// The address is loaded once at 0; each following request goes
									// out without a new address.
									if(CmdLoadAddress(0L))
									{
										Log("Load address 0 - OK\n");
										// Each reply holds dsize data bytes after a two-byte
										// header and before a trailing status byte. With dsize
										// 256, rec_size is 259, which Read takes as four 64-byte
										// pieces and one of 3.
										int dsize = DeviceXml.IspReadFlash.blockSize;
										int offset = 2;
										int rec_size = dsize + 1 + offset;
										
										byte[] flashReadRequestCommand = new byte[offset + 2];
										byte[] flashReadReceivedCommand = new byte[rec_size];
										int a = 0;
									    flashReadRequestCommand[0] = CMD_READ_FLASH_ISP;
									    // The request is the command, the 16-bit count high byte
									    // first, and a fixed instruction byte; dsize 256 gives 01
									    // 00.
									    flashReadRequestCommand[1] = (byte) ((dsize >> 8) & 0xFF);
									    flashReadRequestCommand[2] = (byte) (dsize & 0xFF);
									    flashReadRequestCommand[3] = (byte) 0x20;
										Log("Reading FLASH...\n");
										// a steps through 0, dsize, 2*dsize and so on while below
										// the described flash size; a size of 32768 with dsize 256
										// takes 128 requests.
										while(a < DeviceXml.Memory.PROG_FLASH)
									    {
									        if(Write(flashReadRequestCommand,4,1000) == false)
									        {
												TC.Clear();
												Log("Error: Failed request CMD_READ_FLASH_ISP\n");
												break;
									        }
									        if(Read(flashReadReceivedCommand,rec_size,1000) == false)
									        {
												TC.Clear();
												Log("Error: Failed read CMD_READ_FLASH_ISP\n");
												break;
									        }
									        
									        // A reply is accepted only if it echoes the command and
									        // reports STATUS_CMD_OK in byte 1 and in its last byte.
									        // Any other reply aborts the whole read.
									        if ( (flashReadReceivedCommand[0] != CMD_READ_FLASH_ISP) || flashReadReceivedCommand[1] != STATUS_CMD_OK || flashReadReceivedCommand[rec_size - 1] != STATUS_CMD_OK)
									        {
												TC.Clear();
												Log("Error: Error in read CMD_READ_FLASH_ISP\n");
												break;
									        }
      										else
      										{
      											Log(".");
      										}

									        // AddData copies dsize bytes, starting at index 2 of
									        // the reply, to address a; if it fails, its own log
									        // text is passed on unchanged.
									        if(FileRead.AddData(a, flashReadReceivedCommand, offset, dsize) == true)
									        {
									        	a += dsize;
									        }
									        else
									        {
												TC.Clear();
												Log(FileRead.log);
												break;
									        }
									    } 
										Log("\n");
									    if (TC.bContinue)
									    {
									        Log("Reading " + a + " bytes from FLASH - OK\n");
									        boolean success = false;
									        // Type 1 stores raw binary; every other type stores
									        // Intel HEX.
									        if(FileTypeReadFlash == 1)
									        {
										        success = FileRead.StoreBinaryFile(FileNameReadFlash);
									        }
									        else
									        {
										        success = FileRead.StoreIntelHexFile(FileNameReadFlash);
									        }
									        if(success)
									        {
										        Log("Written output file - OK\n");
									        }
									        else
									        {
												TC.Clear();
												Log("Error: File output error\n");
									        }
									    }
									}
									else
									{
										TC.Clear();
										Log("Error: Failed to load address\n");
									}
								}
							}
							if(TC.bReadEeprom)
							{
								Log("Reading EEPROM memory...\n");
								// Same loop as the flash read, using the EEPROM command,
								// instruction byte and size.
								AVRFILE FileRead = new AVRFILE(DeviceXml.IspReadEeprom.blockSize, DeviceXml.Memory.EEPROM);
								if(TC.bContinue)
								{
									if(CmdLoadAddress(0L))
									{
										Log("Load address 0 - OK\n");

										int dsize = DeviceXml.IspReadEeprom.blockSize;
										int offset = 2;
										int rec_size = dsize + 1 + offset;
										
										byte[] eepromReadRequestCommand = new byte[offset + 2];
										byte[] eepromReadReceivedCommand = new byte[rec_size];
										int a = 0;
									    eepromReadRequestCommand[0] = CMD_READ_EEPROM_ISP;
									    eepromReadRequestCommand[1] = (byte) ((dsize >> 8) & 0xFF);
									    eepromReadRequestCommand[2] = (byte) (dsize & 0xFF);
									    eepromReadRequestCommand[3] = (byte) 0xA0;
										Log("Reading EEPROM...\n");
										while(a < DeviceXml.Memory.EEPROM)
									    {
									        if(Write(eepromReadRequestCommand,4,1000) == false)
									        {
												TC.Clear();
												Log("Error: Failed request CMD_READ_EEPROM_ISP\n");
												break;
									        }
									        if(Read(eepromReadReceivedCommand,rec_size,1000) == false)
									        {
												TC.Clear();
												Log("Error: Failed read CMD_READ_EEPROM_ISP\n");
												break;
									        }
									        
									        if ( (eepromReadReceivedCommand[0] != CMD_READ_EEPROM_ISP) || eepromReadReceivedCommand[1] != STATUS_CMD_OK || eepromReadReceivedCommand[rec_size - 1] != STATUS_CMD_OK)
									        {
												TC.Clear();
												Log("Error: Error in read CMD_READ_EEPROM_ISP\n");
												break;
									        }
      										else
      										{
      											Log(".");
      										}

									        if(FileRead.AddData(a, eepromReadReceivedCommand, offset, dsize) == true)
									        {
									        	a += dsize;
									        }
									        else
									        {
												TC.Clear();
												Log(FileRead.log);
												break;
									        }
									    } 
										Log("\n");
									    if (TC.bContinue)
									    {
									        Log("Reading " + a + " bytes from EEPROM - OK\n");
									        boolean success = false;
									        if(FileTypeReadEeprom == 1)
									        {
										        success = FileRead.StoreBinaryFile(FileNameReadEeprom);
									        }
									        else
									        {
										        success = FileRead.StoreIntelHexFile(FileNameReadEeprom);
									        }
									        if(success)
									        {
										        Log("Written output file - OK\n");
									        }
									        else
									        {
												TC.Clear();
												Log("Error: File output error\n");
									        }
									    }
									}
									else
									{
										TC.Clear();
										Log("Error: Failed to load address\n");
									}
								}
							}
							
							if(TC.bWriteLock)
							{
								Log("Writing lock bits is only supported in full version.\n");
							}
							// Programming mode is left even after a failure inside it, and the
							// result is only logged.
							if(CmdLeaveProgMode())
							{
								Log("Leaving programming mode - OK\n");
							}
							else
							{
								Log("Error: Failed to send leave programming mode\n");
							}
						}
						else
						{
							Log("Error: Failed to enter programming mode\n");
						}
						Disconnect();
					}
					else
					{
						TC.Clear();
					}
				}
				else
				{
					TC.Clear();
				}
				// Appended directly, without a code 1 message, just before code 4 ends the job.
				log += "\n" + Battery.Status();
				Notify(4);
				// Cleared last, so a new job can start only after the final message has been
				// posted.
				Busy = false;
			}
		};

		// Busy is what keeps a second job from starting while one is running.
		if(Busy == true)
		{
			return false;
		}
		else if(t.isAlive()) 
		{
			return false;
		}
		else
		{
			Busy = true;
			t.start();
			return true;
		}
	}
	
	public String GetPrefixXml()
	{
		// This packs the bytes the same way as Detect, so the two strings can be compared. Bytes
		// are taken unsigned. Example: ADDR000=0x01, ADDR001=0x02, ADDR002=0x03 gives "197121".
		long signature = ((DeviceXml.Admin.ADDR002 & 0xFF) << 16) | ((DeviceXml.Admin.ADDR001 & 0xFF) << 8) | (DeviceXml.Admin.ADDR000 & 0xFF);
		return signature + "";
	}
	
	/**
	 * Runs a short job in its own thread: connect, enter programming mode, read the signature,
	 * publish it in Prefix with code 10, then leave programming mode and close. It shares Busy
	 * with RunThread and returns false, starting nothing, while either job runs.
	 */
	public boolean Detect()
	{
		Thread t;
		t = new Thread()
		{
			public void run()
			{
				// Setting log to null silences logging, so Connect's messages are dropped and no
				// code 1 or 4 is sent.
				log = null;
				if(Connect())
				{
					if(CmdEnterProgModeIsp())
					{
						if(CmdReadSign())
						{
							// The three signature bytes are packed with SIGN002 highest. Example:
							// 0x01, 0x02, 0x03 (SIGN000 to SIGN002) gives 0x030201 = 197121.
							// Bytes are taken unsigned, so 1E 93 07 gives 0x07931E.
							long signature = ((Device.SIGN002 & 0xFF) << 16) | ((Device.SIGN001 & 0xFF) << 8) | (Device.SIGN000 & 0xFF);
							Prefix = signature + "";
							// Only a successful read posts code 10; a failure sends no message at
							// all.
							Notify(10);
						}
						// Programming mode is left and the device is closed whether or not the
						// signature was read, and Close is called directly rather than through
						// Disconnect.
						CmdLeaveProgMode();
					}
					Close();
				}
				Busy = false;
			}
		};

		if(Busy == true)
		{
			return false;
		}
		else if(t.isAlive()) 
		{
			return false;
		}
		else
		{
			Busy = true;
			t.start();
			return true;
		}
	}
	
    /**
     * Filled by CmdSignOn (text and versions) and CmdReadSign (signature bytes), then read by
     * RunThread and Detect.
     */
    private class DEVICE
    {
    	public String SIGN_ON;
    	public byte HW_VER;
    	public byte SW_MAJOR;
    	public byte SW_MINOR;
    	
    	public byte SIGN000;
    	public byte SIGN001;
    	public byte SIGN002;
    }

	/**
	 * Reads the phone battery from the sticky ACTION_BATTERY_CHANGED broadcast; Level and Voltage
	 * keep the values from the last reading.
	 */
	public class BATTERY
	{
		public int Level = 0;
		public float Voltage = 0;
		Activity parent;
		
		BATTERY(Activity parent)
		{
			this.parent = parent;
		}

		/**
		 * Refreshes first, then picks one of three texts: a voltage at or below 3.3 V or a level
		 * under 20% warns, a voltage below 3.75 V is ok, and anything higher is good. Examples:
		 * 55% at 3.9 V is good, 55% at 3.6 V is ok, and 15% at 4.1 V warns.
		 */
		public String Status()
		{
			Refresh();
			String Msg = "";
			String vstr = Float.toString(Voltage);
			// The voltage text is cut to four characters, so 3.912 prints as 3.91.
			if(vstr.length() > 4)
			{
				vstr = vstr.substring(0, 4);
			}
			if(   Voltage <= 3.3
			|| Level < 20 )
			{
				Msg += "!!! WARNING !!!\n";
				Msg += "Battery level unsafe: " + Level + "% " + vstr + "V\n\n";
			}
			else if(Voltage < 3.75)
			{
				Msg += "Battery level ok - " + Level + "% " + vstr + "V\n\n";
			}
			else
			{
				Msg += "Battery level good - " + Level + "% " + vstr + "V\n\n";
			}
			return Msg;
			
		}
		
		
		float Refresh()
		{
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			
			// Registering a null receiver returns the current sticky battery intent without
			// registering anything.
			Intent batteryStatus = parent.registerReceiver(null, ifilter);
			
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			
			// Level becomes a percentage: level 45 on scale 100 gives 45, and level 180 on scale
			// 200 gives 90. Voltage arrives in millivolts, so 3900 becomes 3.9.
			Level = level * 100 / scale;
			Voltage = (1.0F * batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)) / 1000;
					
			return Voltage;
		}

	}
}
