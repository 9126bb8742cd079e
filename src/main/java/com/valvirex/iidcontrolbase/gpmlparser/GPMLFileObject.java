/*
 * Decodes one object payload into a number, a string or a nested block, and records which in type.
 * parseObject reads a leading type code and then the value. A nested block is parsed recursively
 * from the same payload, with its child objects one level deeper, so a whole subtree is built from
 * one byte array. The getters return 0 or null for values the object does not hold.
 */
package com.valvirex.iidcontrolbase.gpmlparser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class GPMLFileObject
{
    /**
     * Set only for type codes 0 and 1.
     */
    private GPMLNumber numberValue;
    private String stringValue;
    private GPMLFileBlock blockValue;
    private GPMLObjectType type;
    
    private String tag;
    /**
     * Nesting level: 1 for objects read directly by GPMLFile, plus one for each enclosing block.
     */
    private int depth;
    
    public GPMLFileObject (String inTag)
    {
        numberValue = null;
        stringValue = null;
        blockValue = null;
        
        tag = inTag;
    }
    
    public void setDepth (int inDepth)
    {
        depth = inDepth;
    }

    /* --------------------------------------------------------------------------------------------------
     *
     * Data access
     *
     * -------------------------------------------------------------------------------------------------- */
    
    public int getInt ()
    {
        // A string or block object has no number, so the numeric getters return 0 for it.
        if (numberValue == null)
        {
            return 0;
        }
        
        return numberValue . intValue ();
    }
    
    public float getFloat ()
    {
        if (numberValue == null)
        {
            return 0;
        }
        
        return numberValue . floatValue ();
    }
    
    public double getDouble ()
    {
        if (numberValue == null)
        {
            return 0;
        }
        
        return numberValue . doubleValue ();
    }
    
    public String getString ()
    {
        if (stringValue == null)
        {
            return null;
        }
        
        return stringValue;
    }
    
    public GPMLFileBlock getBlock ()
    {
        return blockValue;
    }
    
    public String getTag ()
    {
        return tag;
    }
    
    public GPMLObjectType getType ()
    {
        return type;
    }

    /* --------------------------------------------------------------------------------------------------
     *
     * Object parsing
     *
     * -------------------------------------------------------------------------------------------------- */
    
    public void parseObject (byte[] data , int dataLength , ArrayList<String> tagArray)
    {
        // Type codes: 0 is a non-negative integer, 1 a negative integer stored as its magnitude, 2
        // a string, 3 a block. Any other code leaves every value and type null. The string takes
        // every byte after the code: with dataLength 6 and a one-byte code, it spans 5 bytes.
        GPMLNumber offset;
        int objectCode;
        offset = new GPMLNumber (0);
        
        // Get object code
        objectCode = readShortenedNumber (data , offset);
        
        if (objectCode == 0)
        {
            // Integer
            int tmpValue = readShortenedNumber (data , offset);
            numberValue = new GPMLNumber (tmpValue);
            type = GPMLObjectType . GPML_NUMBER;
        }
        
        if (objectCode == 1)
        {
            // Negative integer
            int tmpValue = readShortenedNumber (data , offset);
            // A payload of code 1 followed by 7 yields -7.
            numberValue = new GPMLNumber (-tmpValue);
            type = GPMLObjectType . GPML_NUMBER;
        }
        
        if (objectCode == 2)
        {
            // String
            stringValue = readString (data , offset , dataLength - offset . intValue ());
            type = GPMLObjectType . GPML_STRING;
        }
        
        if (objectCode == 3)
        {
            // Block
            blockValue = readBlock (data , offset , tagArray);
            type = GPMLObjectType . GPML_BLOCK;
        }
    }
    
    /**
     * Same 7-bit variable-length decoding as GPMLFile.readShortenedNumber, reading only from this
     * payload.
     */
    private int readShortenedNumber (byte[] data , GPMLNumber offset)
    {
        int res;
        int counter;
        int nextByte;
        
        res = 0;
        counter = 0;
        
        do
        {
            // Move to next byte
            nextByte = data [offset . intValue ()] & 0xff;
            offset . setInt (offset . intValue () + 1);
            
            // Parse
            res += (nextByte & 0x7f) << counter;
            counter += 7;
        }
        while (nextByte >= 128);
        
        return res;
    }
    
    private String readString (byte[] data , GPMLNumber offset , int len)
    {
        byte[] tmp;
        
        // Extract text bytes and decode as UTF-8
        tmp = Arrays . copyOfRange (data , offset . intValue () , offset . intValue () + len);
        return new String (tmp , StandardCharsets . UTF_8);
    }
    
    /**
     * Same layout as GPMLFile.readBlock: a count, then a tag index, length and payload for each
     * object. Each child gets a copy of its own bytes, so its offsets restart at 0, and the outer
     * cursor is moved past them afterward.
     */
    private GPMLFileBlock readBlock (byte[] data , GPMLNumber offset , ArrayList<String> tagArray)
    {
        GPMLFileBlock block;
        int numberOfObjects;
        int objectIndex;
        int code;
        int dataLength;
        String tag;
        GPMLFileObject object;
        
        block = new GPMLFileBlock ();
        
        // Number of objects in the block
        numberOfObjects = readShortenedNumber (data , offset);
        // Read each field (name/value)
        for (objectIndex = 0; objectIndex < numberOfObjects; objectIndex++)
        {
            // Field info:
            // Tag index
            code = readShortenedNumber (data , offset);
            // Field value data length
            dataLength = readShortenedNumber (data , offset);
        
            // Create Object and read field data
            tag = tagArray . get (code);
            object = new GPMLFileObject (tag);
            // Children sit one level below this object.
            object . setDepth (depth + 1);
            object . parseObject (Arrays . copyOfRange (data , offset . intValue () , offset . intValue () + dataLength) , dataLength , tagArray);
            offset . setInt (offset . intValue () + dataLength);
        
            block . addObject (object);
        }
    
        return block;
    }
}
