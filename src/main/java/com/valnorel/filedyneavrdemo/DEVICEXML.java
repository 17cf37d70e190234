/*
 * Reads an AVR part description XML from the app's assets into nested holder objects: STK500_2 ISP
 * timing and polling parameters, part name and signature bytes, memory sizes, and fuse and
 * lock-bit definitions. Load walks the document with a pull parser and keeps the open element path
 * in an XMLPATH. On each closing tag it stores the last text seen into whichever field that path
 * selects. Fuse definitions form a tree of FUSEBYTE, FUSEGROUP (one per mask) and FUSEVALUE, which
 * getInfo prints and CreateViews turns into toggle buttons and spinners. UpdateViews and
 * UpdateFuse then copy bits between each byte's Value and those views, relying on the order
 * CreateViews added them.
 */
package com.valnorel.filedyneavrdemo;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Load must succeed before getInfo or any view method is used, since FuseList and LockBits stay
 * null until the XML creates them.
 */
public class DEVICEXML {
	
	/**
	 * Supplies the asset manager for Load and the Context for the views built in
	 * FUSEBYTE.CreateViews.
	 */
	private Activity parent=null;
	/**
	 * Shared converter: each END_TAG passes its text to ConvertString, and the getByte, getInt or
	 * getLong call that follows reads the converted value.
	 */
	private HEXBIN HexBin=new HEXBIN();
	
	/**
	 * Each holder below pairs every value with a b-prefixed flag set from the status ConvertString
	 * returned for it; a flag stays false if its element never appears.
	 */
	protected ISPENTERPROGMODE IspEnterProgMode=new ISPENTERPROGMODE();
	protected ISPLEAVEPROGMODE IspLeaveProgMode=new ISPLEAVEPROGMODE();
	protected ISPCHIPERASE IspChipErase=new ISPCHIPERASE();
	protected ISPPROGRAMFLASH IspProgramFlash=new ISPPROGRAMFLASH();
	protected ISPREADFLASH IspReadFlash=new ISPREADFLASH();
	protected ISPPROGRAMEEPROM IspProgramEeprom=new ISPPROGRAMEEPROM();
	protected ISPREADEEPROM IspReadEeprom=new ISPREADEEPROM();
	protected ISPREADFUSE IspReadFuse=new ISPREADFUSE();
	protected ISPREADLOCK IspReadLock=new ISPREADLOCK();
	protected ISPREADSIGN IspReadSign=new ISPREADSIGN();
	protected ISPREADOSCCAL IspReadOsccal=new ISPREADOSCCAL();
	protected ADMIN Admin=new ADMIN();
	protected MEMORY Memory=new MEMORY();
	/**
	 * Created only when the XML holds a FUSE/LIST element; fuse entries need it to exist before
	 * they are added.
	 */
	protected FUSELIST FuseList;
	/**
	 * Created only when a LOCKBIT child at path index 2 named TEXT closes.
	 */
	protected LOCKBITS LockBits;
	
	public DEVICEXML(Activity Parent)
	{
		parent=Parent;

	}

 	/**
 	 * Returns true only if the whole document parsed without an XmlPullParserException or
 	 * IOException; failures are printed, not thrown, and fields set before a failure keep their
 	 * values.
 	 */
 	public boolean Load(String filename)
 	{
 		boolean Success=false;
 		InputStream is;
		try {
			is = parent.getAssets().open(filename);
			XmlPullParserFactory xmlFactoryObject;
			try
	 		{
				// Text is not cleared on START_TAG, so a closing tag sees the last TEXT event,
				// which may be whitespace between tags or an earlier element's content.
				String Text="";
				XMLPATH XmlPath=new XMLPATH();
				// Scratch mask, value and text gathered from child elements until an entry is
				// complete; shared by the FUSE and LOCKBIT branches.
				FUSE Fuse=new FUSE();
	 			xmlFactoryObject = XmlPullParserFactory.newInstance();
				xmlFactoryObject.setNamespaceAware(true);
				XmlPullParser myParser = xmlFactoryObject.newPullParser();
				myParser.setInput(is, "UTF-8");
				int event = myParser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					switch(event) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							// Pushes the element so index 0 is the root and the closing element is
							// still the deepest entry when its END_TAG is handled.
							XmlPath.Enter(myParser.getName());
							break;
						case XmlPullParser.END_TAG: {
							// Converted on every closing tag whether or not the path is used; the
							// b-flags below store this status and the get calls read the converted
							// value.
							boolean ConvertStatus=HexBin.ConvertString(Text);
							// Paths match by index, case-insensitively; e.g.
							// AVRPART/ICE_SETTINGS/STK500_2/IspEnterProgMode/timeout closing
							// selects the timeout byte.
							if(XmlPath.ElementEquals(0, "AVRPART")) {
								if (XmlPath.ElementEquals(1, "ICE_SETTINGS")) {
									if (XmlPath.ElementEquals(2, "STK500_2")) {
										if (XmlPath.ElementEquals(3, "IspEnterProgMode")) {
											if (XmlPath.ElementEquals(4, "timeout")) {
												IspEnterProgMode.btimeout = ConvertStatus;
												IspEnterProgMode.timeout = HexBin.getByte();
											} else if (XmlPath.ElementEquals(4, "stabDelay")) {
												IspEnterProgMode.bstabDelay = ConvertStatus;
												IspEnterProgMode.stabDelay = HexBin.getByte();
											} else if (XmlPath.ElementEquals(4, "cmdexeDelay")) {
												IspEnterProgMode.bcmdexeDelay = ConvertStatus;
												IspEnterProgMode.cmdexeDelay = HexBin.getByte();
											} else if (XmlPath.ElementEquals(4, "synchLoops")) {
												IspEnterProgMode.bsynchLoops = ConvertStatus;
												IspEnterProgMode.synchLoops = HexBin.getByte();
											} else if (XmlPath.ElementEquals(4, "byteDelay")) {
												IspEnterProgMode.bbyteDelay = ConvertStatus;
												IspEnterProgMode.byteDelay = HexBin.getByte();
											} else if (XmlPath.ElementEquals(4, "pollValue")) {
												IspEnterProgMode.bpollValue = ConvertStatus;
												IspEnterProgMode.pollValue = HexBin.getByte();
											} else if (XmlPath.ElementEquals(4, "pollIndex")) {
												IspEnterProgMode.bpollIndex = ConvertStatus;
												IspEnterProgMode.pollIndex = HexBin.getByte();
											}
										} else if (XmlPath.ElementEquals(3, "IspLeaveProgMode")) {
											if (XmlPath.ElementEquals(4, "preDelay")) {
												IspLeaveProgMode.bpreDelay = ConvertStatus;
												IspLeaveProgMode.preDelay = HexBin.getByte();
											} else if (XmlPath.ElementEquals(4, "postDelay")) {
												IspLeaveProgMode.bpostDelay = ConvertStatus;
												IspLeaveProgMode.postDelay = HexBin.getByte();
											}
										} else if (XmlPath.ElementEquals(3, "IspChipErase")) {
											if (XmlPath.ElementEquals(4, "eraseDelay")) {
												IspChipErase.beraseDelay = ConvertStatus;
												IspChipErase.eraseDelay = HexBin.getByte();
											} else if (XmlPath.ElementEquals(4, "pollMethod")) {
												IspChipErase.bpollMethod = ConvertStatus;
												IspChipErase.pollMethod = HexBin.getByte();
											}
										} else if (XmlPath.ElementEquals(3, "IspProgramFlash")) {
											if (XmlPath.ElementEquals(4, "mode")) {
												IspProgramFlash.bmode = ConvertStatus;
												IspProgramFlash.mode = HexBin.getByte();
											} else if (XmlPath.ElementEquals(4, "delay")) {
												IspProgramFlash.bdelay = ConvertStatus;
												IspProgramFlash.delay = HexBin.getByte();
											} else if (XmlPath.ElementEquals(4, "pollVal1")) {
												IspProgramFlash.bpollVal1 = ConvertStatus;
												IspProgramFlash.pollVal1 = HexBin.getByte();
											} else if (XmlPath.ElementEquals(4, "pollVal2")) {
												IspProgramFlash.bpollVal2 = ConvertStatus;
												IspProgramFlash.pollVal2 = HexBin.getByte();
											} else if (XmlPath.ElementEquals(4, "blockSize")) {
												IspProgramFlash.bblockSize = ConvertStatus;
												// blockSize is read as an int, unlike the byte-sized
												// parameters.
												IspProgramFlash.blockSize = HexBin.getInt();
											}
										} else if (XmlPath.ElementEquals(3, "IspProgramEeprom")) {
											if (XmlPath.ElementEquals(4, "mode")) {
												IspProgramEeprom.bmode = ConvertStatus;
												IspProgramEeprom.mode = HexBin.getByte();
											} else if (XmlPath.ElementEquals(4, "delay")) {
												IspProgramEeprom.bdelay = ConvertStatus;
												IspProgramEeprom.delay = HexBin.getByte();
											} else if (XmlPath.ElementEquals(4, "pollVal1")) {
												IspProgramEeprom.bpollVal1 = ConvertStatus;
												IspProgramEeprom.pollVal1 = HexBin.getByte();
											} else if (XmlPath.ElementEquals(4, "pollVal2")) {
												IspProgramEeprom.bpollVal2 = ConvertStatus;
												IspProgramEeprom.pollVal2 = HexBin.getByte();
											} else if (XmlPath.ElementEquals(4, "blockSize")) {
												IspProgramEeprom.bblockSize = ConvertStatus;
												IspProgramEeprom.blockSize = HexBin.getInt();
											}
										} else if (XmlPath.ElementEquals(3, "IspReadFlash")) {
											if (XmlPath.ElementEquals(4, "blockSize")) {
												IspReadFlash.bblockSize = ConvertStatus;
												IspReadFlash.blockSize = HexBin.getInt();
											}
										} else if (XmlPath.ElementEquals(3, "IspReadEeprom")) {
											if (XmlPath.ElementEquals(4, "blockSize")) {
												IspReadEeprom.bblockSize = ConvertStatus;
												IspReadEeprom.blockSize = HexBin.getInt();
											}
										} else if (XmlPath.ElementEquals(3, "IspReadFuse")) {
											if (XmlPath.ElementEquals(4, "pollIndex")) {
												IspReadFuse.bpollIndex = ConvertStatus;
												IspReadFuse.pollIndex = HexBin.getByte();
											}
										} else if (XmlPath.ElementEquals(3, "IspReadLock")) {
											if (XmlPath.ElementEquals(4, "pollIndex")) {
												IspReadLock.bpollIndex = ConvertStatus;
												IspReadLock.pollIndex = HexBin.getByte();
											}
										} else if (XmlPath.ElementEquals(3, "IspReadSign")) {
											if (XmlPath.ElementEquals(4, "pollIndex")) {
												IspReadSign.bpollIndex = ConvertStatus;
												IspReadSign.pollIndex = HexBin.getByte();
											}
										} else if (XmlPath.ElementEquals(3, "IspReadOsccal")) {
											if (XmlPath.ElementEquals(4, "pollIndex")) {
												IspReadOsccal.bpollIndex = ConvertStatus;
												IspReadOsccal.pollIndex = HexBin.getByte();
											}
										}
									}
								} else if (XmlPath.ElementEquals(1, "ADMIN")) {
									if (XmlPath.ElementEquals(2, "PART_NAME")) {
										// Stored as raw text; ConvertStatus is not used for the
										// name.
										Admin.PART_NAME = Text;
									} else if (XmlPath.ElementEquals(2, "SIGNATURE")) {
										if (XmlPath.ElementEquals(3, "ADDR000")) {
											Admin.bADDR000 = ConvertStatus;
											Admin.ADDR000 = HexBin.getByte();
										} else if (XmlPath.ElementEquals(3, "ADDR001")) {
											Admin.bADDR001 = ConvertStatus;
											Admin.ADDR001 = HexBin.getByte();
										} else if (XmlPath.ElementEquals(3, "ADDR002")) {
											Admin.bADDR002 = ConvertStatus;
											Admin.ADDR002 = HexBin.getByte();
										}
									}
								} else if (XmlPath.ElementEquals(1, "MEMORY")) {
									if (XmlPath.ElementEquals(2, "PROG_FLASH")) {
										Memory.bPROG_FLASH = ConvertStatus;
										// Memory sizes are read as long.
										Memory.PROG_FLASH = HexBin.getLong();
									}
									if (XmlPath.ElementEquals(2, "EEPROM")) {
										Memory.bEEPROM = ConvertStatus;
										Memory.EEPROM = HexBin.getLong();
									}
								} else if (XmlPath.ElementEquals(1, "FUSE")) {
									// The LIST text names the fuse bytes in bracketed form, e.g.
									// [LOW:HIGH:EXTENDED]; see the FUSELIST constructor.
									if (XmlPath.ElementEquals(2, "LIST")) {
										FuseList = new FUSELIST(Text);
									} else if (XmlPath.ElementEquals(4, "MASK")) {
										HexBin.ConvertString(Text);
										Fuse.mask = HexBin.getByte();
									} else if (XmlPath.ElementEquals(4, "VALUE")) {
										HexBin.ConvertString(Text);
										Fuse.value = HexBin.getByte();
									} else if (XmlPath.ElementEquals(4, "TEXT")) {
										Fuse.text = Text;
									}
									// An entry is complete when its TEXTn element itself closes,
									// which is when the path is exactly 4 deep; index 2 names the
									// fuse byte. startsWith is case-sensitive, unlike
									// ElementEquals.
									if (XmlPath.Element(3).startsWith("TEXT")) {
										if (XmlPath.Elements() == 4) {
											// Throws NullPointerException if no LIST came first;
											// entries naming a byte not in the list are dropped by
											// FUSELIST.add.
											FuseList.add(XmlPath.Element(2), Fuse.mask, Fuse.value, Fuse.text);
											// Reset so the next TEXTn entry starts from zeroed
											// scratch values.
											Fuse.mask = (byte) 0;
											Fuse.value = (byte) 0;
											Fuse.text = "";
										}
									}
								} else if (XmlPath.ElementEquals(1, "LOCKBIT")) {
									// Lock-bit entries sit one level higher than fuse entries:
									// entry at index 2, MASK, VALUE and TEXT at index 3. A closing
									// index-2 element named TEXT replaces LockBits with a new
									// empty LOCKBITS before the add check below runs.
									if (XmlPath.ElementEquals(2, "TEXT")) {
										LockBits = new LOCKBITS();
									} else if (XmlPath.ElementEquals(3, "MASK")) {
										HexBin.ConvertString(Text);
										Fuse.mask = HexBin.getByte();
									} else if (XmlPath.ElementEquals(3, "VALUE")) {
										HexBin.ConvertString(Text);
										Fuse.value = HexBin.getByte();
									} else if (XmlPath.ElementEquals(3, "TEXT")) {
										Fuse.text = Text;
									}
									if (XmlPath.Element(2).startsWith("TEXT")) {
										if (XmlPath.Elements() == 3) {
											// Entries with a zero mask are skipped. Fuse is not
											// reset here, so a later entry starts from the
											// previous entry's mask, value and text unless its own
											// children overwrite them.
											if (Fuse.mask != (byte) 0)
												LockBits.add(Fuse.mask, Fuse.value, Fuse.text);
										}
									}
								}
							}
							// Popped only after dispatch, so the branches above see the closing
							// element in the path.
							XmlPath.Exit();
							break;
						}
						case XmlPullParser.TEXT:
							// Held for the next END_TAG.
							Text = myParser.getText();
							break;
					}
					// next() can throw XmlPullParserException or IOException, leaving Success
					// false.
					event = myParser.next();
				}
				is.close();
				Success=true;

	 		} catch (XmlPullParserException e) {

	 			e.printStackTrace();
	 			// close() here can itself throw IOException, which the outer handler catches.
	 			is.close();
	 		}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return(Success);
 	}
	
	/**
	 * Builds a multi-line text dump of everything Load stored; throws NullPointerException if
	 * FuseList or LockBits was never created.
	 */
	protected String getInfo()
    {
		long signature=0;
		// Masking with 0xff drops each byte's sign extension: ADDR000=0x1E, ADDR001=0x95,
		// ADDR002=0x0F gives 0x1e950f, while unmasked 0x95 would widen to 0xffffff95 and overwrite
		// the higher bytes.
		signature=Admin.ADDR000&0xff;
		signature <<=8;
		signature |=Admin.ADDR001&0xff;
		signature <<=8;
		signature |=Admin.ADDR002&0xff;
		signature &=0xffffff;
    	String s=new String();
		s+="Device = " + Admin.PART_NAME;
		// Long.toHexString prints lowercase with no leading zeros.
		s+="\nSignature bytes = 0x" + Long.toHexString(signature);
		s+="\nFLASH=" + Memory.PROG_FLASH + " EEPROM=" + Memory.EEPROM + "\n";
		s+="\n---IspEnterProgMode---";
		// Byte fields print as signed decimal, e.g. 0xC8 shows as -56.
		s+="\ntimeout = " + IspEnterProgMode.timeout;
		s+="\nstabDelay = " + IspEnterProgMode.stabDelay;
		s+="\ncmdexeDelay = " + IspEnterProgMode.cmdexeDelay;
		s+="\nsynchLoops = " + IspEnterProgMode.synchLoops;
		s+="\nbyteDelay = " + IspEnterProgMode.byteDelay;
		s+="\npollValue = " + IspEnterProgMode.pollValue;
		s+="\npollIndex = " + IspEnterProgMode.pollIndex;
		s+="\n---IspLeaveProgMode---";
		s+="\npreDelay = " + IspLeaveProgMode.preDelay;
		s+="\npostDelay = " + IspLeaveProgMode.postDelay;
		s+="\n---IspChipErase---";
		s+="\neraseDelay = " + IspChipErase.eraseDelay;
		s+="\npollMethod = " + IspChipErase.pollMethod;
		s+="\n---IspProgramFlash---";
		s+="\nmode = " + IspProgramFlash.mode;
		s+="\ndelay = " + IspProgramFlash.delay;
		s+="\npollVal1 = " + IspProgramFlash.pollVal1;
		s+="\npollVal2 = " + IspProgramFlash.pollVal2;
		s+="\nblockSize = " + IspProgramFlash.blockSize;
		s+="\n---IspReadFlash---";
		s+="\nblockSize =" + IspReadFlash.blockSize;
		s+="\n---IspProgramEeprom---";
		s+="\nmode = " + IspProgramEeprom.mode;
		s+="\ndelay = " + IspProgramEeprom.delay;
		s+="\npollVal1 = " + IspProgramEeprom.pollVal1;
		s+="\npollVal2 = " + IspProgramEeprom.pollVal2;
		s+="\nblockSize = " + IspProgramEeprom.blockSize;
		s+="\n---IspReadEeprom---";
		s+="\nblockSize =" + IspReadEeprom.blockSize;
		s+="\n---FUSE,LOCK,SIGN,OSCCAL---";
		// The four pollIndex lines come in order fuse, lock, sign, osccal and share one label.
		s+="\npollIndex = " + IspReadFuse.pollIndex;
		s+="\npollIndex = " + IspReadLock.pollIndex;
		s+="\npollIndex = " + IspReadSign.pollIndex;
		s+="\npollIndex = " + IspReadOsccal.pollIndex;
		s+="\n---FUSES---";
		s+=FuseList.info();
		s+="\n---LOCKBITS---";
		s+=LockBits.info();
		return(s);
    }
	

	/**
	 * Stack of open element names; Ruler always holds exactly NestLevel entries because Enter
	 * inserts at NestLevel and Exit removes from it.
	 */
	private class XMLPATH
	{
		private List<String> Ruler=new ArrayList<String>();
		private int NestLevel=0;
		
		public XMLPATH()
		{
			
		}
		
		public void Enter(String Element)
		{
			Ruler.add(NestLevel,Element);
			NestLevel++;
		}
		public void Exit()
		{
			// Ignores an Exit with nothing open instead of failing.
			if(NestLevel>0)
			{
				NestLevel--;
				Ruler.remove(NestLevel);
			}
		}
		/**
		 * Returns an empty string rather than failing when n is at or past the current depth.
		 */
		public String Element(int n)
		{
			String s="";

				if (NestLevel > n)
					s = Ruler.get(n);
			return(s);
		}
		/**
		 * Case-insensitive; false whenever the path is not deeper than n.
		 */
		public boolean ElementEquals(int n,String ValueToCompareWith)
		{
			boolean Equals=false;
			if(NestLevel>n)
			{
				Equals=Element(n).equalsIgnoreCase(ValueToCompareWith);
			}
			return(Equals);
		}
		/**
		 * Current depth, e.g. 4 while handling the closing tag of AVRPART/FUSE/LOW/TEXT1.
		 */
		public int Elements()
		{
			return(NestLevel);
		}
	}

	protected class ISPENTERPROGMODE
	{
		protected boolean btimeout=false;
		protected boolean bstabDelay=false;
		protected boolean bcmdexeDelay=false;
		protected boolean bsynchLoops=false;
		protected boolean bbyteDelay=false;
		protected boolean bpollValue=false;
		protected boolean bpollIndex=false;
		protected byte timeout=(byte)0;
		protected byte stabDelay=(byte)0;
		protected byte cmdexeDelay=(byte)0;
		protected byte synchLoops=(byte)0;
		protected byte byteDelay=(byte)0;
		protected byte pollValue=(byte)0;
		protected byte pollIndex=(byte)0;
		public ISPENTERPROGMODE()
		{
			
		}
		/**
		 * Non-short-circuit AND of all flags: true only if every element appeared and its last
		 * conversion reported success.
		 */
		public boolean Valid()
		{
			return(btimeout & bstabDelay & bcmdexeDelay & bsynchLoops & bbyteDelay & bpollValue & bpollIndex);
		}
	}
	protected class ISPLEAVEPROGMODE
	{
		protected boolean bpreDelay=false;
		protected boolean bpostDelay=false;
		protected byte preDelay=(byte)0;
		protected byte postDelay=(byte)0;
		public ISPLEAVEPROGMODE()
		{
			
		}
		public boolean Valid()
		{
			return(bpreDelay & bpostDelay);
		}
	}
	protected class ISPCHIPERASE
	{
		protected boolean beraseDelay=false;
		protected boolean bpollMethod=false;
		protected byte eraseDelay=(byte)0;
		protected byte pollMethod=(byte)0;
		public ISPCHIPERASE()
		{
			
		}
		public boolean Valid()
		{
			return(beraseDelay & bpollMethod);
		}
	}
	protected class ISPPROGRAMFLASH
	{
		protected boolean bmode=false;
		protected boolean bdelay=false;
		protected boolean bpollVal1=false;
		protected boolean bpollVal2=false;
		protected boolean bblockSize=false;
		protected byte mode=(byte)0;
		protected byte delay=(byte)0;
		protected byte pollVal1=(byte)0;
		protected byte pollVal2=(byte)0;
		protected int blockSize=0;
		public ISPPROGRAMFLASH()
		{
			
		}
		public boolean Valid()
		{
			return(bmode & bdelay & bpollVal1 & bpollVal2 & bblockSize);
		}
	}
	protected class ISPREADFLASH
	{
		protected boolean bblockSize=false;
		protected int blockSize=0;
		public ISPREADFLASH()
		{
			
		}
		public boolean Valid()
		{
			return(bblockSize);
		}
	}
	protected class ISPPROGRAMEEPROM
	{
		protected boolean bmode=false;
		protected boolean bdelay=false;
		protected boolean bpollVal1=false;
		protected boolean bpollVal2=false;
		protected boolean bblockSize=false;
		protected byte mode=(byte)0;
		protected byte delay=(byte)0;
		protected byte pollVal1=(byte)0;
		protected byte pollVal2=(byte)0;
		protected int blockSize=0;
		public ISPPROGRAMEEPROM()
		{
			
		}
		public boolean Valid()
		{
			return(bmode & bdelay & bpollVal1 & bpollVal2 & bblockSize);
		}
	}
	protected class ISPREADEEPROM
	{
		protected boolean bblockSize=false;
		protected int blockSize=0;
		public ISPREADEEPROM()
		{
			
		}
		public boolean Valid()
		{
			return(bblockSize);
		}
	}
	protected class ISPREADFUSE
	{
		protected boolean bpollIndex=false;
		protected byte pollIndex=(byte)0;
		public ISPREADFUSE()
		{
			
		}
		public boolean Valid()
		{
			return(bpollIndex);
		}
	}
	protected class ISPREADLOCK
	{
		protected boolean bpollIndex=false;
		protected byte pollIndex=(byte)0;
		public ISPREADLOCK()
		{
			
		}
		public boolean Valid()
		{
			return(bpollIndex);
		}
	}
	protected class ISPREADSIGN
	{
		protected boolean bpollIndex=false;
		protected byte pollIndex=(byte)0;
		public ISPREADSIGN()
		{
			
		}
		public boolean Valid()
		{
			return(bpollIndex);
		}
	}
	protected class ISPREADOSCCAL
	{
		protected boolean bpollIndex=false;
		protected byte pollIndex=(byte)0;
		public ISPREADOSCCAL()
		{
			
		}
		public boolean Valid()
		{
			return(bpollIndex);
		}
	}
	protected class ADMIN
	{
		protected String PART_NAME=null;
		protected boolean bADDR000=false;
		protected boolean bADDR001=false;
		protected boolean bADDR002=false;
		protected byte ADDR000=(byte)0;
		protected byte ADDR001=(byte)0;
		protected byte ADDR002=(byte)0;
		public ADMIN()
		{
			
		}
		
		/**
		 * Also requires PART_NAME to have been set from the XML.
		 */
		public boolean Valid()
		{
			if(PART_NAME==null)
				return(false);
			return(bADDR000 & bADDR001 &bADDR002);
		}
	}
	/**
	 * Holds only flags and sizes, without a Valid check.
	 */
	protected class MEMORY
	{
		protected boolean bPROG_FLASH=false;
		protected boolean bEEPROM=false;
		protected long PROG_FLASH=0;
		protected long EEPROM=0;
		public MEMORY()
		{
			
		}
		
	}
	/**
	 * Root of the fuse definition tree: one FUSEBYTE per name in the LIST text, in list order.
	 */
	protected class FUSELIST
	{
		List<FUSEBYTE> FuseBytes=new ArrayList<FUSEBYTE>();
		/**
		 * '[' resets the name, ':' ends one, ']' ends the last and stops. E.g. [LOW:HIGH] yields
		 * LOW then HIGH; characters after ']' are ignored, and text with no ']' drops its final
		 * name.
		 */
		public FUSELIST(String FuseByteListDefinition)
		{
			String FuseByte="";
			for(int n=0;n<FuseByteListDefinition.length();n++)
			{
				char c=FuseByteListDefinition.toCharArray()[n];
				if(c=='[')
					FuseByte="";
				else if(c==':')
				{
					FuseBytes.add(new FUSEBYTE(FuseByte));
					FuseByte="";
				}
				else if(c==']')
				{
					FuseBytes.add(new FUSEBYTE(FuseByte));
					break;
				}
				else
					FuseByte+=c;
			}
		}
		/**
		 * Adds to the first byte whose name matches case-insensitively; unknown names are ignored.
		 */
		protected void add(String FuseByte,byte mask,byte value,String text)
		{
			for(int n=0;n<FuseBytes.size();n++)
			{
				if(FuseBytes.get(n).Name.equalsIgnoreCase(FuseByte))
				{	
					FuseBytes.get(n).add(mask, value, text);
					break;
				}
			}
		}
		/**
		 * Mask and Value print as signed decimal bytes.
		 */
		public String info()
		{
			String s="";
			for(int n=0;n<FuseBytes.size();n++)
			{
				s+="\n";
				s+=FuseBytes.get(n).Name;
				for (int m=0;m<FuseBytes.get(n).Groups.size();m++) {
					s+="\n Mask=";
					s+=FuseBytes.get(n).Groups.get(m).Mask;
					s+=" nValues=";
					s+=FuseBytes.get(n).Groups.get(m).nValues();
					for (int id=0;id<FuseBytes.get(n).Groups.get(m).Values.size();id++)
					{
						s+="\n  Value=";
						s+=FuseBytes.get(n).Groups.get(m).Values.get(id).Value;
						s+="\n  "+FuseBytes.get(n).Groups.get(m).Values.get(id).Descr;
					}
				}
			}
			return(s);
		}
		/**
		 * These view methods iterate the outer DEVICEXML's FuseList, not this instance, so they
		 * act on whichever list Load last created.
		 */
		public void CreateViews(LinearLayout layout)
		{
			for(int n=0;n<FuseList.FuseBytes.size();n++)
				FuseList.FuseBytes.get(n).CreateViews(layout);
		}
		/**
		 * Returns the index just past the last child used; each FUSEBYTE consumes one child per
		 * group starting at 0, so the layout must begin with exactly the views CreateViews added,
		 * in the same order.
		 */
		public int UpdateViews(LinearLayout layout)
		{
			int View=0;
			for(int n=0;n<FuseList.FuseBytes.size();n++)
				View=FuseList.FuseBytes.get(n).UpdateViews(layout,View);
			return(View);
		}
		/**
		 * Reverse of UpdateViews: reads the views back into each byte's Value, walking children in
		 * the same order.
		 */
		public int UpdateFuse(LinearLayout layout)
		{
			int View=0;
			for(int n=0;n<FuseList.FuseBytes.size();n++)
				View=FuseList.FuseBytes.get(n).UpdateFuse(layout,View);
			return(View);
		}
		/**
		 * Maps byte names to array slots, LOW to 0, HIGH to 1, EXTENDED to 2; other names are left
		 * unchanged. The array needs an entry for every slot a present name uses.
		 */
		public void SetFuseValues(byte[] values)
		{
			for(int n=0;n<FuseList.FuseBytes.size();n++)
			{
				if(FuseList.FuseBytes.get(n).Name.equalsIgnoreCase("LOW"))
					FuseList.FuseBytes.get(n).Value=values[0];
				else if(FuseList.FuseBytes.get(n).Name.equalsIgnoreCase("HIGH"))
					FuseList.FuseBytes.get(n).Value=values[1];
				else if(FuseList.FuseBytes.get(n).Name.equalsIgnoreCase("EXTENDED"))
					FuseList.FuseBytes.get(n).Value=values[2];
			}
		}
	}
	/**
	 * Wraps one FUSEBYTE named LOCK; its view methods start at child 0, so the lock-bit views must
	 * be the first children of the layout given.
	 */
	protected class LOCKBITS
	{
		FUSEBYTE LockBits=new FUSEBYTE("LOCK");
		public LOCKBITS()
		{
			
		}
		protected void add(byte mask,byte value,String descr)
		{
			LockBits.add(mask, value, descr);
		}
		public void CreateViews(LinearLayout layout)
		{
			LockBits.CreateViews(layout);
		}
		public void UpdateViews(LinearLayout layout)
		{
			LockBits.UpdateViews(layout,0);
		}
		public void UpdateLockbits(LinearLayout layout)
		{
			LockBits.UpdateFuse(layout,0);
		}
		/**
		 * Sets the byte that UpdateViews shows and UpdateLockbits rewrites.
		 */
		public void SetLockbitsValues(byte value)
		{
			LockBits.Value=value;
		}
		public String info()
		{
			String s="";
			for (int m=0;m<LockBits.Groups.size();m++) {
				s+="\n Mask=";
				s+=LockBits.Groups.get(m).Mask;
				s+=" nValues=";
				s+=LockBits.Groups.get(m).nValues();
				for (int id=0;id<LockBits.Groups.get(m).Values.size();id++)
				{
					s+="\n  Value=";
					s+=LockBits.Groups.get(m).Values.get(id).Value;
					s+="\n  "+LockBits.Groups.get(m).Values.get(id).Descr;
				}
			}
			return(s);
		}
	}
	/**
	 * One fuse or lock byte: its groups, one per distinct mask, and the current byte Value the
	 * views are synced with.
	 */
	protected class FUSEBYTE
	{
		List<FUSEGROUP> Groups=new ArrayList<FUSEGROUP>();
		String Name;
		/**
		 * Starts with all eight bits set until a SetFuseValues, SetLockbitsValues or UpdateFuse
		 * call changes it.
		 */
		byte Value=(byte)0xff;
		public FUSEBYTE(String name)
		{
			Name=name;
		}
		/**
		 * A value whose mask is already present joins that group, otherwise a new group starts;
		 * masks compare as exact bytes, so 0x03 and 0x01 form separate groups.
		 */
		protected void add(byte mask,byte value,String descr)
		{
			for(int n=0;n<Groups.size();n++)
			{
				if(Groups.get(n).Mask==mask)
				{
					Groups.get(n).add(value, descr);
					return;
				}
			}
			Groups.add(new FUSEGROUP(mask,value,descr));
		}
		protected void CreateViews(LinearLayout layout)
		{
			for(int n=0;n<Groups.size();n++)
			{
				// Every group holds at least one value from its constructor, so this branch means
				// exactly one value and gets a ToggleButton; groups with more values get a
				// Spinner.
				if(Groups.get(n).Values.size()<=1)
				{
					ToggleButton button=new ToggleButton(parent);
					String TextOff=Groups.get(n).Values.get(0).Descr;
					// With a single value TextOn equals TextOff, so both states show the same
					// description, marked (L) when checked and (H) when unchecked.
					String TextOn=TextOff;
					if(Groups.get(n).Values.size()>=2)
						TextOn=Groups.get(n).Values.get(1).Descr;
					if(Groups.get(n).Values.get(0).Value==(byte)0)
					{
						button.setTextOn(TextOff+" (L)");
						button.setTextOff(TextOn+" (H)");
					}
					else
					{
						button.setTextOn(TextOn+" (L)");
						button.setTextOff(TextOff+" (H)");
					}
					button.setChecked(false);
					// The id is a type tag shared by all such views; UpdateViews and UpdateFuse
					// read it to decide the cast.
					button.setId(R.id.FuseTOGGLE);
					layout.addView(button);
				}
				else
				{
					Spinner MySpinner = new Spinner(parent);
					List<String> StringArray = new ArrayList<String>();
					for(int id=0;id<Groups.get(n).Values.size();id++)
						StringArray.add(Groups.get(n).Values.get(id).Descr);
					// Spinner positions follow Values order, which UpdateViews and UpdateFuse rely
					// on to map positions to values.
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(parent,R.layout.spinner_item, StringArray);
					dataAdapter.setDropDownViewResource(R.layout.spinner_item);
					MySpinner.setAdapter(dataAdapter);
					MySpinner.setId(R.id.FuseSPINNER);
					layout.addView(MySpinner);
				}
			}
		}
		protected int UpdateViews(LinearLayout layout,int View)
		{
			for(int n=0;n<Groups.size();n++)
			{	
				// Throws if the layout has fewer children than the groups walked so far.
				int Type=layout.getChildAt(View).getId();
				if(Type==R.id.FuseTOGGLE)
				{
					ToggleButton button=(ToggleButton) layout.getChildAt(View); 
					byte mask=Groups.get(n).Mask;
					// Unchecked only when every mask bit is 1. Both operands widen with the same
					// sign extension, so mask 0x80 still compares correctly; e.g. mask 0x80, Value
					// 0x7f gives 0x00, not 0x80, so checked.
					if((Value&mask)==mask)
						button.setChecked(false);
					else
						button.setChecked(true);
				}
				else if(Type==R.id.FuseSPINNER)
				{
					Spinner spinner=(Spinner) layout.getChildAt(View);
					// Selects the first value equal to the masked bits; if none matches, the
					// selection is left unchanged.
					byte value=(byte) (Groups.get(n).Mask & Value);
					for(int id=0;id<Groups.get(n).Values.size();id++)
					{
						if(Groups.get(n).Values.get(id).Value==value)
						{
							spinner.setSelection(id);
							break;
						}
					}
				}
				// Advances once per group, even when the child is neither type.
				View++;
			}
			return(View);
		}
		protected int UpdateFuse(LinearLayout layout,int View)
		{
			for(int n=0;n<Groups.size();n++)
			{	
				int Type=layout.getChildAt(View).getId();
				if(Type==R.id.FuseTOGGLE)
				{
					ToggleButton button=(ToggleButton) layout.getChildAt(View); 
					byte mask=Groups.get(n).Mask;
					byte value=Value;
					// Checked clears the mask bits, unchecked sets them; e.g. Value 0xff, mask
					// 0x40, checked gives 0xbf.
					if(button.isChecked())
					{	
						value=(byte) (value &(mask^(byte)0xff));
					}
					else
					{
						value=(byte) (value &(mask^(byte)0xff));
						value=(byte) (value|mask);
					}
					Value=value;
				}
				else if(Type==R.id.FuseSPINNER)
				{
					Spinner spinner=(Spinner) layout.getChildAt(View);
					byte mask=Groups.get(n).Mask;
					byte value=Value;
					int selection=spinner.getSelectedItemPosition();
					// Clears the group bits that are currently 1, then ORs in the selected value,
					// giving (Value & ~mask) | selected when the selection lies within the mask.
					// E.g. Value 0xff, mask 0x30, selection 0x10: 0x30, then 0xcf, then 0xcf, then
					// 0xdf.
					mask&=value;
					mask^=(byte)0xff;
					value&=mask;
					value|=Groups.get(n).Values.get(selection).Value;
					Value=value;
				}
				View++;
			}
			return(View);
		}
	}
	/**
	 * All values sharing one mask, kept in insertion order.
	 */
	protected class FUSEGROUP
	{
		List<FUSEVALUE> Values=new ArrayList<FUSEVALUE>();
		byte Mask;
		public FUSEGROUP(byte mask,byte value,String descr)
		{
			Mask=mask;
			Values.add(new FUSEVALUE(value,descr));
		}
		/**
		 * Counts set bits by testing bit 7 and shifting left; a negative mask widens with extra
		 * high bits, which only add loop passes because each shift feeds zeros into the low byte.
		 * E.g. 0x30 gives 2.
		 */
		public int nBits()
		{
			int n=Mask;int bits=0;
			while(n!=0)
			{
				if((n&0x80)==0x80)
					bits++;
				n<<=1;
			}
			return(bits);
		}
		/**
		 * Returns 2 to the power of the set-bit count, built as a run of ones plus one: mask 0x30
		 * gives 0b11 + 1 = 4, and a zero mask gives 0.
		 */
		public int nValues()
		{
			int n=Mask;
			int nValues=0;
			while(n!=0)
			{
				if((n&0x80)==0x80)
					nValues=(nValues<<1)+1;
				n<<=1;
			}
			if(nValues!=0)
				nValues++;
			return(nValues);
		}
		protected void add(byte value,String descr)
		{
			Values.add(new FUSEVALUE(value,descr));
		}
	}
	protected class FUSEVALUE
	{
		byte Value;
		String Descr;
		public FUSEVALUE(byte value,String descr)
		{
			Value=value;
			Descr=descr;
		}
	}
	/**
	 * Scratch record used only by Load while an entry's child elements are read.
	 */
	private class FUSE
	{
		byte mask;
		byte value;
		String text;
		public FUSE()
		{
			
		}
	}
}
