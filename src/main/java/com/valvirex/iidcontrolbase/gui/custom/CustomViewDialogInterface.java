/*
 * Empty marker interface implemented by custom dialog content views such as CustomScrollView.
 */
package com.valvirex.iidcontrolbase.gui.custom;

public interface CustomViewDialogInterface {

}
