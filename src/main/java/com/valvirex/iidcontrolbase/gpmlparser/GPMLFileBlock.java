/*
 * Holds one decoded block as two maps keyed by tag: plain value objects in attributes and
 * nested-block objects in children. addObject routes each parsed object by whether it carries a
 * block. The getters convert attribute values on demand, preferring a string value parsed as a
 * number over the stored number. Child blocks are returned by tag as the first match, as a list,
 * or as a map of all lists.
 */
package com.valvirex.iidcontrolbase.gpmlparser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import com.valvirex.iidcontrolbase.model.IIDToolConsts;

public class GPMLFileBlock
{
    /**
     * Non-block objects by tag; a second object with the same tag replaces the first.
     */
    HashMap<String, GPMLFileObject> attributes;
    /**
     * Block-valued objects by tag, in the order added, so repeated tags keep every block.
     */
    HashMap<String, ArrayList<GPMLFileObject>> children;
    
    public GPMLFileBlock ()
    {
        attributes = new HashMap<> ();
        children = new HashMap<> ();
    }
    
    /* --------------------------------------------------------------------------------------------------
     *
     * Data access
     *
     * -------------------------------------------------------------------------------------------------- */

    public void addObject (GPMLFileObject in)
    {
        // Objects without a block go to attributes, including any whose type code was not
        // recognized, since those carry no value at all.
        if (in . getBlock () == null)
        {
            // Log simple attribute object
            attributes . put (in . getTag () , in);
        }
        else
        {
            // Add to value to array
            if (!children . containsKey (in . getTag ()))
            {
                children . put (in . getTag () , new ArrayList<GPMLFileObject> ());
            }
            children . get (in . getTag ()) . add (in);
        }
    }
    
    public String getString (String attribute)
    {
        GPMLFileObject object;
        
        // Get atribute
        object = attributes . get (attribute);
        if (object == null)
        {
            return null;
        }
        
        return object . getString ();
    }
    
    /**
     * Returns IIDToolConsts.NA when the tag is absent, the parsed string for a string value (0 if
     * it does not parse), and otherwise the stored integer. A string "42" gives 42; "4x" gives 0.
     */
    public int getInt (String attribute)
    {
        GPMLFileObject object;
        
        // Get atribute
        object = attributes . get (attribute);
        if (object == null)
        {
            return IIDToolConsts.NA;
        }
        
        if (object . getString () != null)
        {
            try
            {
                return Integer . parseInt (object . getString ());
            }
            catch (Exception e)
            {
                return 0;
            }
        }
        return object . getInt ();
    }
    
    /**
     * Same order of cases as getInt; the numeric fallback reads the object's float field.
     */
    public float getFloat (String attribute)
    {
        GPMLFileObject object;
        
        // Get atribute
        object = attributes . get (attribute);
        if (object == null)
        {
            return IIDToolConsts.NA;
        }
        
        if (object . getString () != null)
        {
            try
            {
                return Float . parseFloat (object . getString ());
            }
            catch (Exception e)
            {
                return 0;
            }
        }
        return object . getFloat ();
    }
    
    /**
     * Same cases again, with Double.parseDouble for strings and the object's double field
     * otherwise.
     */
    public double getDouble (String attribute)
    {
        GPMLFileObject object;
        
        // Get atribute
        object = attributes . get (attribute);
        if (object == null)
        {
            return IIDToolConsts.NA;
        }
        
        if (object . getString () != null)
        {
            try
            {
                return Double . parseDouble (object . getString ());
            }
            catch (Exception e)
            {
                return 0;
            }
        }
        return object . getDouble ();
    }
    
    /**
     * Returns null when no child has this tag, otherwise the block of the earliest one added.
     */
    public GPMLFileBlock getFirstBlock (String childBlockName)
    {
        ArrayList<GPMLFileObject> tmp;
        
        tmp = children . get (childBlockName);
        if (tmp == null || tmp . size () == 0)
        {
            return null;
        }
        
        return tmp . get (0) . getBlock ();
    }
    
    /**
     * Builds a fresh map and fresh lists on each call, so changing them leaves this block's
     * children untouched.
     */
    public HashMap<String, ArrayList<GPMLFileBlock>> getAllBlocks ()
    {
        HashMap<String, ArrayList<GPMLFileBlock>> retValues;
        ArrayList<GPMLFileObject> objList;
        ArrayList<GPMLFileBlock> retList;
        Iterator<String> iterator;
        String key;
        
        retValues = new HashMap<> ();
        iterator = children . keySet () . iterator ();
        while (iterator . hasNext ())
        {
            key = iterator . next ();
            objList = children . get (key);
            retList = new ArrayList<> ();
            
            for (GPMLFileObject tmpObj : objList)
            {
                retList . add (tmpObj . getBlock ());
            }
            retValues . put (key , retList);
        }
        
        return retValues;
    }
    
    /**
     * Returns an empty list rather than null for an unknown tag.
     */
    public ArrayList<GPMLFileBlock> getBlocks (String childBlockName)
    {
        ArrayList<GPMLFileObject> objList;
        ArrayList<GPMLFileBlock> retList;
        
        objList = children . get (childBlockName);
        if (objList == null || objList . size () == 0)
        {
            return new ArrayList<> ();
        }
        
        retList = new ArrayList<> ();
        for (GPMLFileObject tmpObj : objList)
        {
            retList . add (tmpObj . getBlock ());
        }
        
        return retList;
    }
}
