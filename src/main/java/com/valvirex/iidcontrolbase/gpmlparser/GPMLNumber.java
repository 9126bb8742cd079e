/*
 * Mutable holder for an int, float or double; the parsers use the int field as a shared read
 * cursor that helper methods advance in place.
 */
package com.valvirex.iidcontrolbase.gpmlparser;

public class GPMLNumber
{
    int numberInt;
    float numberFloat;
    double numberDouble;
    
    /**
     * Each constructor sets only its own field and leaves the other two at 0, so a value built
     * from an int reports 0 from floatValue and doubleValue.
     */
    public GPMLNumber (int i)
    {
        numberInt = 0;
        numberFloat = 0;
        numberDouble = 0;
        
        numberInt = i;
    }
    
    /**
     * Keeps only the low 32 bits of the long, so 4294967295 becomes -1.
     */
    public GPMLNumber (long i)
    {
        numberInt = 0;
        numberFloat = 0;
        numberDouble = 0;
        
        numberInt = (int) i;
    }
    
    public GPMLNumber (float f)
    {
        numberInt = 0;
        numberFloat = 0;
        numberDouble = 0;
        
        numberFloat = f;
    }
    
    public GPMLNumber (double d)
    {
        numberInt = 0;
        numberFloat = 0;
        numberDouble = 0;
        
        numberDouble = d;
    }
    
    public int intValue ()
    {
        return numberInt;
    }
    
    public float floatValue ()
    {
        return numberFloat;
    }
    
    public double doubleValue ()
    {
        return numberDouble;
    }
    
    /**
     * Changes only the int field, which is how parse cursors are moved.
     */
    public void setInt (int inInt)
    {
        numberInt = inInt;
    }
    
    public void setNumberFloat (float inFloat)
    {
        numberFloat = inFloat;
    }
    
    public void setNumberDouble (double inDouble)
    {
        numberDouble = inDouble;
    }
}
