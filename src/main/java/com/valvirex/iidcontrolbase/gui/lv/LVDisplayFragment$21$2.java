package com.valvirex.iidcontrolbase.gui.lv;

import android.view.View;

import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

class LVDisplayFragment$21$2
  implements View.OnClickListener
{
  final LVDisplayFragment$21 outer;
  final CustomDialog dialog;
  
  LVDisplayFragment$21$2(LVDisplayFragment$21 outerListener, CustomDialog customDialog)
  {
    this.outer = outerListener;
    this.dialog = customDialog;
  }
  
  // Toggles the trigger, refreshes the fragment and closes the trigger validation dialog.
  @Override
  public void onClick(View paramView)
  {
    // Each click flips the shared trigger flag, so a second click restores the previous state.
    CarDataModel.getSharedInstance().setTriggerOn(!CarDataModel.getSharedInstance().isTriggerOn());
    // goFS is skipped while the model is logging.
    if (!CarDataModel.getSharedInstance().isLogging()) {
      this.outer.this$0.goFS();
    }
    LVDisplayFragment.access$1802(this.outer.this$0, true);
    // The notification follows the flag change, so delegates read the new trigger state.
    CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.TRIGGER_CHANGED);
    LVDisplayFragment.access$1900(this.outer.this$0);
    ((TriggerValidationView)this.dialog.getCustomView()).setDialogRef(null);
    this.dialog.dismiss();
  }
}
