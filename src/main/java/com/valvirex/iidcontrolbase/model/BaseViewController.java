/*
 * Adds no members of its own. View controllers inherit BaseActivity through it.
 */
package com.valvirex.iidcontrolbase.model;

import com.valvirex.iidcontrolbase.framework.BaseActivity;

public class BaseViewController extends BaseActivity
{
}
