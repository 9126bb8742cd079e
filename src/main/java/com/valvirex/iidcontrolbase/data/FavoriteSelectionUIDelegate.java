/*
 * Callbacks a favorite-selection screen implements to apply deletions and leave editing.
 */
package com.valvirex.iidcontrolbase.data;

public interface FavoriteSelectionUIDelegate
{
    void applyDelete();
    void cancelEditing();
    void cancelEditingMode();
}
