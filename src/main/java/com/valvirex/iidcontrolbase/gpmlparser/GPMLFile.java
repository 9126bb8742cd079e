/*
 * Reads a binary file of tagged records. The constructor either loads the whole file into memory
 * (XML and RAM_ARRAY modes) or keeps the file reference so it can be reopened on each read
 * (DISK_ARRAY). It then parses the header into a table of block start offsets and a table of tag
 * names. Blocks are decoded later, either by getAllBlocks, which caches them, or by getBlock,
 * which decodes one block afresh on each call. Each low-level reader takes an open
 * RandomAccessFile or null; with null it reads ramData at the position held in a shared GPMLNumber
 * cursor, and in both cases it advances that cursor, so one set of parsing code serves both
 * sources.
 */
package com.valvirex.iidcontrolbase.gpmlparser;

import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class GPMLFile
{
    /**
     * Maps each tag string to its index in tagArray; a repeated tag keeps the index of its last
     * occurrence.
     */
    private HashMap<String , GPMLNumber> tagDico;
    /**
     * Tag names in header order; the tag indexes stored inside blocks are positions in this list.
     */
    private ArrayList<String> tagArray;
    /**
     * Cache filled by the first getAllBlocks call; getBlock never reads or fills it.
     */
    private ArrayList<GPMLFileBlock> blockArray;
    /**
     * Absolute byte offset of each block, read from the header's block index.
     */
    private ArrayList<GPMLNumber> blockIndexes;
    
    private GPMLReadMode readMode;
    
    /**
     * Whole file contents in XML and RAM_ARRAY modes; null in DISK_ARRAY mode, where every read
     * goes through a freshly opened RandomAccessFile.
     */
    private byte[] ramData;
    /**
     * Set only in DISK_ARRAY mode; the RAM modes never store it.
     */
    private ExtraFileData fileData;
    
    public GPMLFile (ExtraFileData inFileData , GPMLReadMode readMode)
    {
        tagDico = new HashMap<> ();
        tagArray = new ArrayList<> ();
        blockArray = new ArrayList<> ();
        blockIndexes = new ArrayList<> ();
        
        this.readMode = readMode;
        // XML and RAM_ARRAY are handled identically here: both read the entire file up front.
        if (this.readMode == GPMLReadMode.XML || this.readMode == GPMLReadMode.RAM_ARRAY)
        {
            ramData = GlobalFunctions.openFileAsBytes (inFileData . getFile ());
        }
        else
        {
            ramData = null;
            fileData = inFileData;
        }
        
        // Read the special GPML header
        readHeader ();
    }
    
    /**
     * Drops the in-memory copy. In RAM modes, getBlock and an uncached getAllBlocks both read
     * ramData, so call this only after every needed block has been decoded.
     */
    public void freeRamArray ()
    {
        ramData = null;
    }
    
    /**
     * Decodes every block in index order on the first call and caches the result; later calls
     * return the same list without touching the source. An IOException is printed, and the blocks
     * decoded before it are returned. With zero blocks the list stays empty, so each call
     * re-enters the decode loop, which then does nothing.
     */
    public ArrayList<GPMLFileBlock> getAllBlocks ()
    {
        int counter;
        
        if (blockArray . size () == 0)
        {
            // Blocks are being read on demand (first time)
            try
            {
                RandomAccessFile fileReader;
                
                // One handle is opened for the whole loop and closed afterward; in RAM modes, null
                // selects the ramData path in each reader.
                if (readMode == GPMLReadMode.DISK_ARRAY)
                {
                    fileReader = new RandomAccessFile (fileData . getFile () , "r");
                }
                else
                {
                    // Reading from RAM
                    fileReader = null;
                }
                
                GPMLNumber offset;
                for (counter = 0; counter < blockIndexes . size (); counter++)
                {
                    // A fresh cursor per block, copied from the stored offset, so advancing it
                    // during parsing never alters blockIndexes.
                    offset = new GPMLNumber (blockIndexes . get (counter) . intValue ());
                    if (fileReader != null)
                    {
                        // The file position must match the cursor because the disk path reads
                        // sequentially from wherever the handle points.
                        fileReader . seek (offset . intValue ());
                    }
                    GPMLFileBlock block = readBlock (fileReader , offset);
                    blockArray . add (block);
                }
                
                if (fileReader != null)
                {
                    fileReader . close ();
                }
            }
            catch (IOException ex)
            {
                ex . printStackTrace ();
            }
        }
        
        return blockArray;
    }
    
    /**
     * Decodes one block by index on every call, without caching; returns null for an index outside
     * 0 to count-1 or when reading fails.
     */
    public GPMLFileBlock getBlock (int index)
    {
        if (index < 0 || index >= blockIndexes . size ())
        {
            return null;
        }
        try
        {
            RandomAccessFile fileReader;
            
            if (readMode == GPMLReadMode.DISK_ARRAY)
            {
                fileReader = new RandomAccessFile (fileData . getFile () , "r");
            }
            else
            {
                // Reading from RAM
                fileReader = null;
            }
            
            GPMLNumber offset = new GPMLNumber (blockIndexes . get (index) . intValue ());
            if (fileReader != null)
            {
                fileReader . seek (offset . intValue ());
            }
            GPMLFileBlock block = readBlock (fileReader , offset);
            
            if (fileReader != null)
            {
                fileReader . close ();
            }
            
            return block;
        }
        catch (IOException ex)
        {
            ex . printStackTrace ();
        }
        
        return null;
    }
    
    /* --------------------------------------------------------------------------------------------------
     *
     * GPML file parsing
     *
     * -------------------------------------------------------------------------------------------------- */
    
    public void readHeader ()
    {
        // Header layout: two little-endian 32-bit offsets at byte 0. The first points to the block
        // index, a count followed by one offset per block. The second points to the tag table, a
        // count followed by each tag as a 2-byte length and that many UTF-8 bytes. The constructor
        // calls this once; a second call would append another copy of the offsets and tags.
        GPMLNumber offset;
        
        offset = new GPMLNumber (0);
        long blockIndexLocation;
        long tagSectionLocation;
        long numberOfBlocks;
        long tmpLong;
        
        try
        {
            RandomAccessFile fileReader;
            
            if (readMode == GPMLReadMode.DISK_ARRAY)
            {
                fileReader = new RandomAccessFile (fileData . getFile () , "r");
            }
            else
            {
                fileReader = null;
            }
            
            // Read data location indicators
            blockIndexLocation = readInt (fileReader , offset);
            // Each readInt advances the cursor by 4, so this second offset comes from bytes 4 to
            // 7.
            tagSectionLocation = readInt (fileReader , offset);
            
            // Move to block index
            offset . setInt ((int) blockIndexLocation);
            // The cursor and the file position are moved together so either source continues from
            // the block index.
            if (fileReader != null)
            {
                fileReader . seek (blockIndexLocation);
            }
            
            // Read number of blocks
            numberOfBlocks = readInt (fileReader , offset);
            
            for (int counter = 0; counter < numberOfBlocks; counter++)
            {
                // Read block index
                tmpLong = readInt (fileReader , offset);
                // Stored through the long constructor, which keeps only the low 32 bits.
                blockIndexes . add (new GPMLNumber (tmpLong));
            }
            
            // Move to tag definition
            offset . setInt ((int) tagSectionLocation);
            if (fileReader != null)
            {
                fileReader . seek (tagSectionLocation);
            }
            
            // Read number of tags
            tmpLong = readInt (fileReader , offset);
            
            for (int counter = 0; counter < tmpLong; counter++)
            {
                // Read tag length and value
                String tag;
                int len = readShort (fileReader , offset);
                tag = readString (fileReader , offset , len);
                
                // Log tag
                tagArray . add (tag);
                // The map value is the tag's position, the same index that blocks use to refer to
                // it.
                tagDico . put (tag , new GPMLNumber (counter));
            }
            
            if (fileReader != null)
            {
                fileReader . close ();
            }
        }
        catch (IOException ex)
        {
            ex . printStackTrace ();
        }
    }
    
    /**
     * Reads 4 bytes as an unsigned little-endian integer into a long, so values above
     * Integer.MAX_VALUE stay positive; bytes 0x10 0x02 0x00 0x00 give 16 + 2*256 = 528. On disk
     * the bytes land in a 4-byte buffer read from index 0; in RAM they are read in place from
     * ramData at the cursor.
     */
    private long readInt (RandomAccessFile reader , GPMLNumber offset) throws IOException
    {
        long res;
        byte[] num;
        int startIndx;
        
        if (reader != null)
        {
            startIndx = 0;
            num = new byte[4];
            reader . read (num , 0 , 4);
        }
        else
        {
            // Reading from RAM
            startIndx = offset . intValue ();
            num = ramData;
        }
        
        // Advanced before decoding; startIndx already holds the old position for the RAM path.
        offset . setInt (offset . intValue () + 4);
        
        res = (0xff & ((long) num [startIndx]));
        res += 256 * (0xff & ((long) num [startIndx + 1]));
        res += 256 * 256 * (0xff & ((long) num [startIndx + 2]));
        res += 256 * 256 * 256 * (0xff & ((long) num [startIndx + 3]));
        
        return res;
    }
    
    /**
     * Same scheme as readInt for 2 bytes: bytes 0x05 0x01 give 5 + 256 = 261.
     */
    private int readShort (RandomAccessFile reader , GPMLNumber offset) throws IOException
    {
        int res;
        byte[] num;
        int startIndx;
        
        if (reader != null)
        {
            startIndx = 0;
            num = new byte[2];
            reader . read (num , 0 , 2);
        }
        else
        {
            // Reading from RAM
            startIndx = offset . intValue ();
            num = ramData;
        }
        
        offset . setInt (offset . intValue () + 2);
        
        res = (0xff & ((int) num [startIndx]));
        res += 256 * (0xff & ((int) num [startIndx + 1]));
        
        return res;
    }
    
    /**
     * Decodes len bytes as UTF-8; the cursor advances by the byte count, not the character count.
     */
    private String readString (RandomAccessFile reader , GPMLNumber offset , int len) throws IOException
    {
        String retVal;
        byte[] tmp;
        
        if (reader != null)
        {
            // Read from file
            tmp = new byte[len];
            reader . read (tmp , 0 , len);
        }
        else
        {
            // Reading from RAM
            tmp = Arrays . copyOfRange (ramData , offset . intValue () , offset . intValue () + len);
        }
        
        retVal = new String (tmp , StandardCharsets . UTF_8);
        offset . setInt (offset . intValue () + len);
        
        return retVal;
    }
    
    /**
     * Reads a variable-length unsigned number. Each byte contributes its low 7 bits, least
     * significant group first, and a set high bit means another byte follows. Bytes 0xAC 0x02 give
     * 0x2C + (2 << 7) = 44 + 256 = 300; a single byte below 128 is its own value.
     */
    private int readShortenedNumber (RandomAccessFile reader , GPMLNumber offset) throws IOException
    {
        int nextByte;
        int res;
        int counter;
        
        res = 0;
        counter = 0;
        
        do
        {
            // Move to next byte
            if (reader != null)
            {
                // Reading from file
                nextByte = reader . read ();
            }
            else
            {
                // Reading from RAM
                nextByte = ramData [offset . intValue ()] & 0xff;
            }
            
            offset . setInt (offset . intValue () + 1);
            
            // Parse
            res += (nextByte & 0x7f) << counter;
            // Each further byte's bits land 7 places higher than the previous ones.
            counter += 7;
        }
        while (nextByte >= 128);
        
        return res;
    }
    
    /**
     * Decodes one block at the cursor: a count, then for each object its tag index, its payload
     * length and that many payload bytes, with counts and lengths in the shortened-number form.
     * Each payload is copied out and parsed by GPMLFileObject, and objects read here start at
     * depth 1.
     */
    private GPMLFileBlock readBlock (RandomAccessFile reader , GPMLNumber offset) throws IOException
    {
        GPMLFileBlock block;
        int numberOfObjects;
        int code;
        int dataLength;
        String tag;
        GPMLFileObject object;
        
        block = new GPMLFileBlock ();
    
        // Number of objects in the block
        numberOfObjects = readShortenedNumber (reader , offset);
        // Read each field (name/value)
        for (int objectIndex = 0; objectIndex < numberOfObjects; objectIndex++)
        {
            // Field info:
            // Tag index
            code = readShortenedNumber (reader , offset);
            // Field value data length
            dataLength = readShortenedNumber (reader , offset);
            
            if (code == 80)
            {
                code = 80;
            }
            // Create Object and read field data
            tag = tagArray . get (code);
            // The tag was looked up by index just above; an index past the tag table throws
            // IndexOutOfBoundsException, which the IOException handlers in the callers do not
            // catch.
            object = new GPMLFileObject (tag);
            object . setDepth (1);
            
            byte[] objectData;
            
            if (reader != null)
            {
                // Read from file into buffer
                objectData = new byte[dataLength];
                reader . read (objectData , 0 , dataLength);
            }
            else
            {
                // Extract object from RAM
                objectData = Arrays . copyOfRange (ramData , offset . intValue () , offset . intValue () + dataLength);
            }
            
            // parseObject receives only this object's bytes, so its own offsets start at 0.
            object . parseObject (objectData , dataLength , tagArray);
            // In disk mode the read already advanced the file; the cursor is still moved so that
            // both sources stay in step.
            offset . setInt (offset . intValue () + dataLength);
            
            block . addObject (object);
        }
        
        return block;
    }
    
}
