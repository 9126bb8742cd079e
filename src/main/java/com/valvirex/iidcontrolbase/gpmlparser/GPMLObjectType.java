/*
 * Kind of value a parsed object holds: number, string or block.
 */
package com.valvirex.iidcontrolbase.gpmlparser;

public enum GPMLObjectType
{
    GPML_NUMBER,
    GPML_STRING,
    GPML_BLOCK
}
