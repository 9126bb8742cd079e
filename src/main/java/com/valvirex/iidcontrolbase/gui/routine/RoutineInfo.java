package com.valvirex.iidcontrolbase.gui.routine;

import com.valvirex.iidcontrolbase.data.mdxprofile.MDXCCFParam;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXCCFParamGroup;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXProfileData;
import com.valvirex.iidcontrolbase.gpmlparser.GPMLFile;
import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import java.util.HashMap;

/*
 * Used to retrieve String representations of values from references within
 * the GPML database, for use by Routines.
 */
public class RoutineInfo {
    GPMLFile stringRefs;
    GPMLFile mdxEcuRefs;
    GPMLFile messageRefs;
    MDXProfileData mdxProfileRefs;
    HashMap<String,MDXCCFParamGroup> ccfs;
    byte[] rawCCF;
    String variantStr, platStr, engineStr, modelYearStr;
    int year;
    HashMap<String,String> qualifiers;

    /*
     * Retrieves the string (english) for the given gpml string ref.
     */
    public String stringForRef(int ref) {
        // This is the same value intForOperand returns for a literal operand, so it returns null
        // without a lookup.
        if(ref==IIDToolConsts.NA) { return null; }
        GPMLFileBlock block = stringRefs.getBlock(ref);
        if(block==null) { return null; }
        // Only the "eng" string of the block is used.
        return block.getString("eng");
    }


    /*
     * Retrieves the ccf param with the given stringRef from the given ParamGroup; used
     * to retrieve data parameters from CCFs.
     */
    public MDXCCFParam ccfParamInGroup(MDXCCFParamGroup group, int paramRef) {
        // The first param whose name id matches wins; an empty group or no match gives null.
        for(MDXCCFParam p : group.getParams()) {
            if(p.getNameId() == paramRef) { return p; }
        }
        return null;
    }
    
    
    /**************************************************
    ground zero for retrieving an integer value
    cases:
    1) operand begins in @ -- qualifier
    2) operand begins in 0x -- hex
    3) operand begins in ! -- literal (-123456)
    4) other? -- int
    **************************************************/
    public int intForOperand(String operand) {
        // "@name" looks up "name" in qualifiers, and an unknown key gives 0.
        if(operand.length()>=1 && operand.charAt(0)=='@') {
            // qualifier
            operand = qualifiers.get(operand.substring(1));
            if(operand==null) { return 0; }
        }
        
        // The resolved qualifier value is typed, so a qualifier may hold hex or a literal.
        RoutineDataType type = typeForOperand(operand);
        int i=0;
        if(type==RoutineDataType.Hex) {
            // read as hex
            try { i = Integer.parseInt(operand.substring(2), 16); }
            catch(Exception ex) {}
        } else if(type==RoutineDataType.Literal) {
            i = IIDToolConsts.NA;
        } else {
            // A parse failure, such as on "abc", leaves i at 0.
            try { i = Integer.parseInt(operand); }
            catch(Exception ex) {}
        }
        return i;
    }

    
    /**************************************************
     * ground zero for retrieving a decimal value
     * cases:
     * 1) operand begins in @ -- qualifier
     * 2) operand begins in 0x -- hex
     * 3) operand begins in ! -- literal (-123456)
     * 4) other? -- float
     * **************************************************/
    public float floatForOperand(String operand) {
        if(operand.length()>=1 && operand.charAt(0)=='@') {
            // qualifier
            operand = qualifiers.get(operand.substring(1));
            if(operand==null) { return 0; }
        }

        RoutineDataType type = typeForOperand(operand);
        float f=0;
        if(type==RoutineDataType.Hex) {
            // read as hex
            try { f = Long.parseLong(operand.substring(2), 16); }
            catch(Exception ex) {}
        } else if(type==RoutineDataType.Literal) {
            f = IIDToolConsts.NA;
        } else {
            // Int-typed text parses here too, so "7" gives 7.0; a failure leaves 0.
            try { f = Float.parseFloat(operand); }
            catch(Exception ex) {}
        }
        return f;
    }
        
        
    /**************************************************
     * returns the String value for an operand; an operand
     * beginning in @ is resolved as a qualifier (empty if
     * unknown), anything else is returned as is.
     * **************************************************/
    public String stringForOperand(String operand) {
        // Unlike the numeric readers, an unknown qualifier gives "", and a '!' prefix is kept.
        if(operand.length()>=1 && operand.charAt(0)=='@') {
            // qualifier
            operand = qualifiers.get(operand.substring(1));
            if(operand==null) { operand = ""; }
        }
        return operand;
    }

    
    /**************************************
     * Determines what data type we have in String.
     **************************************/
    public RoutineDataType typeForOperand(String operand) {
        if(operand.length()>=1 && operand.charAt(0)=='@') {
            // qualifier
            operand = qualifiers.get(operand.substring(1));
            // An unknown qualifier counts as Int, which matches the 0 returned by the numeric
            // readers.
            if(operand==null) { return RoutineDataType.Int; }
        }
        
        // The prefix must be lowercase, so "0X10" falls through to Int.
        if(operand.length()>=2 && operand.charAt(0)=='0' && operand.charAt(1)=='x') {
            // hex
            return RoutineDataType.Hex;
        } else if(operand.length()>=1 && operand.charAt(0)=='!') {
            return RoutineDataType.Literal;
        } else if(operand.contains(".")) {
            return RoutineDataType.Float;
        } else {
            return RoutineDataType.Int;
        }
    }

    
    /**
     * Grab the declared variables stored in the qualifiers list.
     * @return the qualifiers map
     */
    public HashMap<String, String> getQualifiers() {
        // Returns the stored map itself, so changes to it affect later operand lookups.
        return qualifiers;
    }

    
    /**
     * Set the declared variables.
     * @param qualifiers the new HashMap to use.
     */
    public void setQualifiers(HashMap<String, String> qualifiers) {
        // The map is kept by reference, so later edits by the caller are seen here.
        this.qualifiers = qualifiers;
    }
}
