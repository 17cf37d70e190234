package com.valnorel.filedyneavrdemo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

//********************************************************************
//* AVRFILE - HEX and BIN file handling
//********************************************************************

public class AVRFILE
  {

  //*************************************************************************************
  //* The DATABLOCK class holds data for an individual block within the Flash data space.
  //*************************************************************************************
  public class DATABLOCK
          {
          /**
           * Set to the block's first address. AddData uses the address masked with MaskHi.
           * LoadBinaryFile uses the running byte count, which is a multiple of BlockSize because
           * every block before the last is full.
           */
          long Addr=0;  //Address of block
          /**
           * May be less than BlockSize only for the last block of a binary load. The tail is
           * padded with 0xFF, and StoreBinaryFile writes just nBytes.
           */
          int nBytes;   //Number of data bytes valid
          byte[] Data;  //Data
          //Constructor
          DATABLOCK(int nBytes) { this.nBytes = nBytes; Data = new byte[nBytes]; }
          }

  //***************************
  //* Intel hex file record
  //***************************
  private class RECORD
          {
          byte Bytes=0;    //Number of data bytes in the record
          long Address=0;  //Address associated with the data packet
          byte Type=0;     //Type of Intel hex file record
          byte[] Data=null;//Pointer to data
          }

  //************************
  //* Public Class properties
  //************************
  public int Blocks;                      //Number of non-blank blocks
  public List<DATABLOCK> BlockList;       //Block List
  public long FileSize;                   //Number of bytes loaded from file.
  /**
   * AddData sets this to Blocks*BlockSize, padding included. LoadBinaryFile sums the bytes
   * actually read, so a short last block counts only its real length.
   */
  public long Bytes;                      //Number of bytes stored in block list. (Blocks*BlockSize)
  public int BlockSize;                   //Size of a block in bytes
  public String log;                      //Buffer of messages generated during file loading/creation

  //*************************
  //* Private Class properties
  //*************************
  private File file;                      //File handle
  private BufferedInputStream is;         //Input stream handle
  private BufferedOutputStream os;        //Output stream
  /**
   * Offset within a block (BlockSize-1). Both masks split an address cleanly only when BlockSize
   * is a power of two.
   */
  private long MaskLo;                    //Data steering mask
  /**
   * Block base address, the complement of MaskLo.
   */
  private long MaskHi;                    //Data steering mask
  /**
   * Replaced by the constructor's memsize. AddData and LoadBinaryFile both check against it.
   */
  private long MemSize=65536;             //Maximum memory size

  /**
   * ParseHex sets this before each step, so an early return leaves the step that failed. Read back
   * through test().
   */
  String lasterror = "";


  /**
   * Same as the four-argument form, starting at offset 0 in data.
   */
  public boolean AddData(long addr, byte[] data, int count)
    {
    return this.AddData(addr,data,0,count);
    }

  //**********************************************************************
  //* This function can be used to load data into the object database. The
  //* data is ANDed into blocks of BlockSize bytes, new blocks are created
  //* (filled with 0xFF) as required by the address of the data.
  //**********************************************************************
  public boolean AddData(long addr, byte[] data, int data_ofs, int count)
    {
    DATABLOCK Block;         // Block within datazone
    int Index,i,n;              // Index of data block in apropriate buffer
    boolean MatchFound;         // TRUE = match for current address found.
    long AddrLo,AddrHi;         // DWORDs used to extract bit fields from address
    //Check the data fits in the memory
    if((count+addr) > MemSize)
        {
        this.log += ("File to large for selected CPU\n");
        return(false);
        }
    //*******************************************************************
    //* Use the address of the data to determine which block the data
    //* needs to be inserted so we can decide weather to add a new block
    //* or append to an existing block.
    //*******************************************************************
    i = 0; //Data index
    // Each pass fills one block. A run that crosses a block boundary continues in the next block:
    // with BlockSize 128, addr 0x7C and count 8 put 4 bytes in block 0x00 and 4 in block 0x80.
    while(count > 0)
        {
        //Extract higher bytes
        AddrHi = addr & MaskHi;
        //Determine if match exists
        MatchFound = false;
        // Linear search. The list is kept in the order blocks were first touched, not sorted by
        // address.
        for(Index=0; Index < this.BlockList.size(); Index++)
            {
            //Get pointer to a block
            Block = this.BlockList.get(Index);
            if(Block.Addr == AddrHi)
                {
                MatchFound = true;  //Match found
                break;
                }
            }
        // After the break, Index still points at the matching block.
        if(MatchFound)
            {
            //Get pointer to buffer index identified by the address
            Block = this.BlockList.get(Index);
            }
        else
            {
            //Allocate a new block
            Block = new DATABLOCK(BlockSize);
            //Fill in the address field
            Block.Addr   = AddrHi;
            // A new block counts as fully valid. Bytes that are never written keep the 0xFF fill.
            Block.nBytes = BlockSize;
            //Init data to 0xFF
            for(n=0; n < BlockSize; n++) Block.Data[n] = (byte)0xFF;
            }
        //Write data
        AddrLo = addr & MaskLo;
        // Offset of addr within its block. For BlockSize 256 and addr 0x1234, AddrHi is 0x1200 and
        // AddrLo is 0x34.
        n=(int)AddrLo;
        while((n != BlockSize) && (count > 0))
            {
              // ANDed rather than copied. Into a fresh 0xFF block this equals a copy; writing an
              // address twice keeps only the bits set in both values.
              Block.Data[n] &= data[i+data_ofs];
            n++;
            i++;
            addr++;
            count--;
            } //Next byte
        //If this is a new block add it to the list
        if(!MatchFound) this.BlockList.add(Block);
        } //next block
    // Totals are recomputed from the list after every call, padding included.
    this.Blocks = this.BlockList.size();
    this.Bytes = this.Blocks*this.BlockSize;
    return(true);
    }

  public String test()
    {
    return(lasterror);
    }


  public String info()
    {
    return("DataBlocks: "+this.BlockList.size());
    }

  //*****************************************
  //* This function is used to load a binary
  //* file into the block list
  //*****************************************  
  public boolean LoadBinaryFile(String filename)
    {
    int nBytes;
    // Every binary load starts from an empty block list, dropping anything loaded before.
    this.BlockList = new ArrayList<DATABLOCK>();
    this.Blocks    = 0;
    this.Bytes     = 0;
    //Open source file
    if(this.OpenFile(filename))
        {
        //***************************************************************
        //* Now we need to load the whole file, we will allocate storage
        //* for blocks of data as we go and then separate out by address.
        //***************************************************************
        do
            {
            //Try to read a block
            DATABLOCK Block = new DATABLOCK(BlockSize);
            try
                {
                // read returns -1 at end of file. A count below BlockSize ends the loop after this
                // block is stored.
                nBytes = this.is.read(Block.Data, 0, BlockSize);
                if(nBytes != -1) //Was there any data?? (No data == EOF)
                    { //If we read some bytes we need to fill-up the extra space
                    Block.nBytes = nBytes;                       //Write number of bytes we got
                    // Pads the tail with 0xFF. Block.nBytes keeps the real count.
                    for(; nBytes < BlockSize; nBytes++) Block.Data[nBytes]=(byte)0xFF; //Finish the block as required
                    //Write address of block
                    Block.Addr = Bytes;
                    //Now add it to our list of blocks
                    BlockList.add(Block);
                    Blocks++;
                    //Increment the byte count
                    Bytes += Block.nBytes;
                    }//End of block loop
                }
              catch(IOException e)
                {
                // On a read error the stream is closed. Blocks read so far stay in BlockList.
                e.printStackTrace();
                //Close the file
                try { is.close(); is=null; } catch (IOException e1) { e1.printStackTrace(); }
                return false;
                }
            }
        while(nBytes == BlockSize); //Repeat while we are reading blocks
        //Close the file
        try { is.close(); is=null; } catch (IOException e1) { e1.printStackTrace(); }

        // Size is checked only after the whole file is read, so a rejected file still leaves its
        // data in BlockList. An empty file yields no blocks and returns true.
        if(this.Bytes > MemSize)
            {
            this.log += ("File to large for selected CPU\n");
            return(false);
            } 
        return(true);    
        }
    return(false);
    }

  //**************************************
  //* This function will store a binary
  //* file
  //**************************************
  public boolean StoreBinaryFile(String filename)
    {
    int i;
    // CreateFile refuses an existing file, so this returns false and never overwrites.
    if(this.CreateFile(filename))
        {
        // Walks the Blocks field, not the list size, so Blocks must agree with BlockList.
        for(i=0; i < Blocks; i++)
            {
            //Get pointer to data
            DATABLOCK Block = BlockList.get(i);
            try
                {
                // Writes only the valid bytes, not the padding. Blocks go out in list order and
                // nothing fills gaps between their addresses.
                os.write(Block.Data,0,Block.nBytes);
                this.FileSize += Block.nBytes;
                }
              catch(IOException e)
                {
                e.printStackTrace();
                try { os.close();os=null; } catch (IOException e1) { e1.printStackTrace(); }
                return false;
                }
            }
        //Close file and return result
        try
        {
            os.flush();
            os.close();
            os=null;
            }
        catch(IOException e)
            {
            e.printStackTrace();
            try { os.close(); } catch (IOException e1) { e1.printStackTrace(); }
            return false;
            } 
        return(true);    
        }
    return(false);
    }

  //********************************************************************
  //* StoreIntelHexFile
  //*
  //* This function is used to store data within the object database to
  //* an Intel hex format file of the given filename, using extended
  //* segment address records where required.
  //********************************************************************
  public boolean StoreIntelHexFile(String filename)
    {
    byte checksum;
    long LastBaseAddr;
    long BaseAddr;
    int BlockCnt;
      int i,nBytes,bytein;
    String buf;
    LastBaseAddr=0;                //Where we keep track of the last base address
    FileSize    =0;                //Number of bytes in hex file
    //Set-up destination file
    if(this.CreateFile(filename))
        {
        //Get number of blocks
        Blocks = this.BlockList.size();//Read number of blocks from block list
        //Now go through data blocks
        for(BlockCnt=0; BlockCnt < Blocks; BlockCnt++)
            {
            //Get next block
            DATABLOCK Block = BlockList.get(BlockCnt);
            //****************************************************************
            //* There are two basic cases here:
            //* i) We are still within the same extended address as last time.
            //* ii) We have hit a new extented address block.
            //*****************************************************************
            BaseAddr = Block.Addr & 0xFFFF0000;           //Extended Segment Address
            // LastBaseAddr starts at 0, so blocks below 0x10000 get no extended segment record.
            if(LastBaseAddr != BaseAddr) //Need extended segment address record
                {
                LastBaseAddr = BaseAddr;    //Update the last base address
                // Example: Block.Addr 0x10000 gives segment byte 0x10. The checksum is
                // 0x100-(0x04+0x10)=0xEC, so the line is ":020000021000EC".
                buf = ":02000002";            //Write the record header
                buf += ByteToHex((byte)((Block.Addr>>12) & 0xFF));
                buf += "00";
                checksum  = (byte)0x04;                               //Init checksum
                checksum += (byte)(((Block.Addr>>12) & 0xFF));
                checksum  = (byte)(0x100 - checksum);
                buf += ByteToHex(checksum)+"\r\n"; //Write the record checksum
                // Output is ASCII, so the string length equals the bytes written.
                try {os.write(buf.getBytes());this.FileSize += buf.length();}
                  catch(IOException er)
                    {
                    er.printStackTrace();
                    try { os.close(); } catch (IOException e1) { e1.printStackTrace(); }
                    return false;
                    }
                }
            //Write out the data
            nBytes    = Block.nBytes;    //Get number of bytes to write out
            // Records carry at most 16 bytes: a 40-byte block gives records of 16, 16 and 8.
            i = 0;
            while(i < Block.nBytes)
                {
                bytein = (nBytes<16)?nBytes:16;
                byte a = (byte)bytein;
                //Init record fields
                buf = ":"+ByteToHex(a);
                checksum  = a;                               //Init checksum
                // The record address is the low 16 bits of the block address plus the offset i
                // within this block.
                a = (byte)((Block.Addr+i)>>8);
                buf += ByteToHex(a);
                checksum += a;
                a = (byte)(Block.Addr+i);
                buf += ByteToHex(a);
                checksum += a;
                //Record type byte
                buf += "00";
                //Loop for next byte
                while(bytein != 0)
                    {
                    checksum += Block.Data[i];
                    buf += ByteToHex(Block.Data[i]);
                    i++;
                    nBytes--;
                    bytein--;
                    }
                //Compute the checksum
                checksum = (byte)(0x100 - checksum);
                buf += ByteToHex(checksum);
                //Add newline markers
                buf += "\r\n";
                try
                    {
                    os.write(buf.getBytes());
                    this.FileSize += buf.length();
                    }
                  catch(IOException er)
                    {
                    er.printStackTrace();
                    try { os.close(); } catch (IOException e1) { e1.printStackTrace(); }
                    return false;
                    }
                }
            }
        //Add end of file marker and than close the hex file
        buf = ":00000001FF\r\n";
        try
            {
            os.write(buf.getBytes());
            this.FileSize += buf.length();
            os.flush();
            os.close();
            }
          catch(IOException e)
            {
            e.printStackTrace();
            try { os.close(); } catch (IOException e1) { e1.printStackTrace(); }
            return false;
            }
        return(true);
        }
    else return(false);
    }

  //********************************************************************
  //* LoadIntelHexFile
  //*
  //* This function is used to parse/interprate data within an Intel hex
  //* format file. This function accepts one parameter: The name of
  //* the hex file to load with the appropriate path specified. The data
  //* is stored in the object database.
  //********************************************************************
  public boolean LoadIntelHexFile(String filename)
    {  
    //Open source file
    if(this.OpenFile(filename))
        {
        //****************************************
        //* Now we need to parse/extract from the
        //* the Intel hex file data and store it
        //* in the data base.
        //***********************************************
        boolean res = this.ParseHex(); //Now interprate all the data
        //Close source file
        try { is.close(); is=null; } catch (IOException e1) { e1.printStackTrace(); }
        //Return result code
        if(res) return(true);
        }
    // The block list is not cleared here, so hex data is ANDed into whatever is already loaded. If
    // the file cannot be opened, lasterror keeps its previous value.
    return(false);
    }


  //***************************
  //* Parse the opened Intel hex file, lasterror holds the reason of a failure
  //***************************
  private boolean ParseHex()
    {
    RECORD r = new RECORD();     //Pointer to records
      int n,i,j;          //General counter and loop variables
      int linecnt;        //Contents of line currently being processed
      long base_address;     //Base address di Hex record in sequence
      byte checksum;
    int s;
    String buf;
    // Reads through the same stream. LoadIntelHexFile closes it after parsing.
    BufferedReader inx = new BufferedReader(new InputStreamReader(this.is));
    linecnt      = 1;        //No lines in source file processed yet
    base_address = 0;        //Assume base address of zero
      do
          {
        //Load a line from file into buffer
        try { buf = inx.readLine(); } catch (IOException e) { e.printStackTrace();lasterror = "Unexpected EOF";return(false); }
        // Input that ends before a type 01 record fails. The only successful exit is the
        // end-of-file record.
        if(buf == null)
            {
            lasterror = "Unexpected EOF";
            return(false);
            }
        // 11 chars is the smallest record: ':' plus length(2), address(4), type(2) and
        // checksum(2).
        if(buf.length() < 11)
            {
            lasterror = "Hex line to short";
            //Intell hex file record is minimum length 11
            return(false);
            }            
        // Preset so that any hex-decode failure below reports this reason.
        lasterror = "Invalid chars";
        s = 0;            //Start parsing at the begining of the buffer
        //Check for a colon
        if(buf.charAt(s++) != ':') return(false); //Invalid Intel HEX file data
        //********************************************
        //* Process each record into block of data
        //********************************************
        else
            {
            //1. byte count
            n = (int)HexToLong(buf,s,2); if(n == -1) return(false); r.Bytes = (byte)n; s+=2; //Read-number of data bytes
            if(buf.length() < 11+n*2) { lasterror = "Hex line to short"; return(false); }
            //Compute checksum
            checksum = r.Bytes;
            //2. AAAA = 16 bit address
            n = (int)HexToLong(buf,s,4); if(n == -1) return(false); r.Address = n; r.Address += base_address; s+=4; //Read address
            //Compute checksum
            checksum += (byte)(n & 0xFF);
            // The checksum covers both address bytes as well as the length, type and data.
            checksum += (byte)((n>>8) & 0xFF);
            //3. TT = record type
            n = (int)HexToLong(buf,s,2); if(n == -1) return(false); r.Type = (byte)n; s+=2; //Read record type
            //Compute checksum
            checksum += r.Type;
            //Read the record data
            if(r.Bytes > 0)
                {
                r.Data = new byte[r.Bytes];
                //Read each byte
                for(i=0; i < r.Bytes; i++)
                    {
                    // The line was checked above to hold every byte its length field claims.
                    n = (int)HexToLong(buf,s,2); if(n == -1) return(false); r.Data[i] = (byte)n; s+=2; //Read data byte
                    //Compute checksum
                    checksum += r.Data[i];
                    }
                }
            //Read the checksum
            n = (int)HexToLong(buf,9+r.Bytes*2,2); if(n == -1) return(false);
            //Add checksum to overall total
            checksum += (byte)n;
            //Debug
            lasterror = "CheckSum =" + (int)(byte)HexToLong(buf,9+r.Bytes*2,2) + " " + checksum;
            //Ensure contents of buffer indicate no transcription errors
            if(checksum != 0) return(false);
            //**************************************************************************************
            //* Interpret the data we just read processed, currently it can be one of the following:
            //**************************************************************************************
            lasterror = "State Machine";
            // Only runs after the checksum test passes, so a corrupt line never reaches the data
            // base.
            switch(r.Type)
                {
                // Data record, stored through AddData, which also enforces MemSize.
                case 0x00:
                           //* At this point we have data to put into a block within the database
                           //*******************************************************************
                           //Write data to data base added address/block information as necessary
                           if(!this.AddData(r.Address,r.Data,r.Bytes)) return(false);
                         break;
                  //Intel hex end of file marker
                case 0x01: lasterror=""; return(true);
                // Bytes are combined big-endian into a segment that counts 16-byte units: data
                // 10 00 gives 0x1000, base 0x10000. This replaces, not accumulates, the previous
                // base.
                case 0x02:   //Record contains a base address
                            //*******************************************************
                            //* We now need to extract the address from the data bytes
                            //* and we also need to repeat the process for all
                            //* subsequent addresses.
                            //*******************************************************
                            base_address = 0;                  //Reset base address before reading a new record
                            for(j=0; j < r.Bytes; j++)             //Combine data bytes into base address
                                  {
                                  base_address <<= 8; //Make room for next period
                                  base_address |= r.Data[j]&0xFF;     //Combine MSB and LSB into address
                                  }
                            base_address <<= 4;                //Segment to byte address
                          break;
                  // Any other record type stops the load with failure.
                  default: lasterror = "Type of drecord not supported"+linecnt;
                        return(false);
                }
            }
        // Used only in the unsupported-type message.
        linecnt++;                               //Increment line count read in source file
        } while(true);
    }




  //********************************
  //* Convert count hex chars starting at
  //* from to a value, -1 on invalid chars
  //********************************
  private long HexToLong(String str, int from, int count)
    {
      // Parses count chars as hex: "1F" gives 31. For count up to 15 a valid result is never
      // negative, so -1 cannot be mistaken for data.
      long res,u;
      res=0;
      while(count--!=0)
          {
          u=str.charAt(from);
          res<<=4;
          // Accepts '0'-'9', 'A'-'F' and 'a'-'f' by character code only.
          if((u >= 0x30) && (u <= 0x39))
              {
              u -= 0x30;
              res |= u;
              }
          else if((u >= 0x41) && (u <= 0x46))
              {
              u -= 0x41;
              res |= (u+10);
              }
          else if((u >= 0x61) && (u <= 0x66))
              {
              u -= 0x61;
              res |= (u+10);
              }
          else return(-1);
          from++;
          //Increment buffer pointer to next char
          }
      return(res);    
    }
  
  private String ByteToHex(byte data)
    {
    String table  = "0123456789ABCDEF";
    String ret = new String();
    // The shift sign-extends negative bytes, and &0xF drops that: (byte)0xEC>>4 is -2, masked to
    // 0xE, so the result is "EC".
    char a = table.charAt((data>>4)&0xF);
    ret = ret + a;
    a = table.charAt((data&0xF));
    ret = ret + a;
    return(ret);
    }
  
  //********************************
  //* Create named file for writting
  //********************************
  boolean CreateFile(String filename)
    {
    this.FileSize = 0; //clear filesize
    this.file = new File(filename);
    // An existing file is never overwritten; the call just fails.
    if(this.file.exists()) 
        return(false);
    try
        {
        file.createNewFile();
        os = new BufferedOutputStream(new FileOutputStream(file));
        }
      catch(IOException e)
        {
        e.printStackTrace();
        return(false);
        }
    return(true);
    }

  //********************************
  //* Open named file for data reading
  //********************************
  boolean OpenFile(String filename)
    {
    this.FileSize = 0; //clear filesize
    this.file = new File(filename);
    // Directories and missing paths are rejected before opening.
    if(this.file.exists() == false || this.file.isFile() == false)
        return(false);
    try
        {
          // FileSize is the length on disk, whichever format is then parsed.
          this.FileSize = this.file.length();
          this.is = new BufferedInputStream(new FileInputStream(this.file));
        }
      catch (FileNotFoundException e)
        {
        e.printStackTrace();
        return(false);
        }
    return(true);
    }

  //********************
  //* Class constructor
  //********************
  public AVRFILE(int size, long memsize)
    {
    // size must be a positive power of two for the masks to work: 256 gives MaskLo 0xFF and MaskHi
    // ...FF00.
    BlockSize = size;
    MaskLo = this.BlockSize-1;
    MaskHi = ~MaskLo;
    //Initialize list pointer
    this.BlockList = new ArrayList<DATABLOCK>();

    this.log       = "";
    // AddData rejects data ending past this, and LoadBinaryFile rejects files longer than it.
    this.MemSize = memsize;
    }
  }
