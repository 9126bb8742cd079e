/*
 * Lists SMS commands and sends the chosen one through SMSModel, asking for an argument first when
 * the command needs one. A tap stores the command in currentCommand, which the dialog and picker
 * callbacks read later. An interval of -1 opens a numeric text prompt, and an interval of 0 with
 * no input list sends at once with an empty argument. Any other command shows a one-wheel picker
 * in the activity's HUD, and notifyListener gets the confirm or cancel, reporting
 * GAP_RESPONSE_DONE on either outcome. setOwner must be called before the list draws or is tapped,
 * because both use the owner's activity.
 */
package com.valvirex.iidcontrolbase.sms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialogWheelAdapter;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.model.SMSModel;

import java.util.ArrayList;

public class SMSSenderTableView extends LinearLayout implements GapProtocolListener
{
	private ArrayList<SMSCommand> elements;
	private BaseFragment owner;
	private SMSCommand currentCommand;
    private CustomDialogWheelAdapter pickerAdapter;

    public void setOwner(BaseFragment owner) {this.owner = owner;}

    @Override
    public void notifyListener(GapQueryData data)
    {
        // 8: picker value confirmed
        if (data.getQueryState() == GapQueryData.QUERY_STATE_POSITIVE) {


            // The value comes from the picker adapter set up by the last tap; an empty selection
            // skips sending, but GAP_RESPONSE_DONE is still reported.
            String val = this.pickerAdapter.getSelectedValue();
            if (!val.equalsIgnoreCase("")) {
                SMSModel.getSharedInstance().sendCommand(this.owner.getBaseActivity(), this.currentCommand.output(val));
            }
            GapProtocolModel.getStaticResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
        }
        // 9: picker cancelled
        if (data.getQueryState() == GapQueryData.QUERY_STATE_NEGATIVE) {
            GapProtocolModel.getStaticResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
        }
    }
	
	public SMSSenderTableView(Context context, ArrayList<SMSCommand> elements)
	{
		super(context);
		ListView table = GlobalFunctions.createListView(context);
		this.elements = elements;
		SMSMTableAdapter adapter = new SMSMTableAdapter(context); 
		
		table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		table.setAdapter(adapter);
		table.setDivider(null);
		
		table.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, final View clickedView, int position, long id)
			{
				// Kept in a field because the dialog button and notifyListener run later and read
				// it from there.
				currentCommand = SMSSenderTableView.this.elements.get(position);
				// An interval of -1 asks for a phone number in a text dialog with a numeric
				// keyboard: OK sends the command's output for the typed text, and Cancel only
				// closes the dialog.
				if (currentCommand.interval == -1)
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(getThis().getContext());

					alert.setTitle(owner.getBaseActivity().getString(R.string.sms_phone_number));

					final EditText input = new EditText(getThis().getContext());
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
					alert.setView(input);

					alert.setPositiveButton(owner.getBaseActivity().getString(R.string.ok_string), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							SMSModel.getSharedInstance().sendCommand(owner.getBaseActivity(), currentCommand.output(input.getText().toString()));
						} 
					});
					alert.setNegativeButton(owner.getBaseActivity().getString(R.string.cancel_string), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.cancel();
						}
					});
					alert.show();
					return;
				}
				
				// Commands with interval 0 and no input values take no argument, so they are sent
				// at once with an empty string.
				if (currentCommand.interval == 0 && currentCommand.input() == null)
				{
					SMSModel.getSharedInstance().sendCommand(owner.getBaseActivity(), currentCommand.output(""));
					return;
				}
				
				// Any other command gets a single-wheel picker that lists its input values, with
				// the first one preselected.
				ArrayList<CustomDialogWheelAdapter> wheelArray = new ArrayList<CustomDialogWheelAdapter>();
				
				pickerAdapter = new CustomDialogWheelAdapter(getContext());
				pickerAdapter.setElements(currentCommand.input());
				wheelArray.add(pickerAdapter);	
				pickerAdapter.setSelectedIndex(0);

                // The HUD is opened with this view as listener so that notifyListener receives the
                // user's answer. The picker array is set before PICKER_CHANGED is announced, and
                // WARNING_CHOICE follows.
                owner.getBaseActivity().showHUDWithMode(HUDMode.USER_TASK, getThis());

                GapProtocolModel.setPickerArray(wheelArray);
                GapProtocolModel.getStaticResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_PICKER_CHANGED);
				GapProtocolModel.getStaticResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_WARNING_CHOICE);
			}
		});
		addView(table);
	}

    /**
     * Gives the anonymous listeners a handle on this view, whose context the dialog and its text
     * field use.
     */
    private SMSSenderTableView getThis() {
        return this;
    }
	
	private class SMSMTableAdapter extends BaseAdapter
	{
		private Context ctx;
		
		public SMSMTableAdapter(Context ctx)
		{super(); this.ctx = ctx;}
		
		public int getCount()
		{return elements.size();}
		public Object getItem(int position)
		{return elements.get(position);}
		public long getItemId(int position)
		{return 0;}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				FrameLayout innerItem = new FrameLayout(this.ctx);
				innerItem.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.ctx, 50)));
				// The placeholder text is replaced below by the command's name on every row, but
				// creating it already needs owner to be set.
				TextView name = GlobalFunctions.createLabel(this.ctx, 20, Gravity.CENTER_VERTICAL, owner.getBaseActivity().getString(R.string.aux_button_string));
				FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				nameParams.setMargins(GlobalFunctions.getDIP(this.ctx, 10), 0, 0, 0);
				name.setLayoutParams(nameParams);
				innerItem.addView(name);	
				convertView = GlobalFunctions.createTableDecorator(this.ctx, innerItem);
			}

			GlobalFunctions.updateLineDecorator(this.ctx, (LinearLayout)convertView, position, this.getCount());
			
			LinearLayout decView = (LinearLayout)convertView;

			FrameLayout postDec = (FrameLayout)decView.getChildAt(1);
			TextView name = (TextView)postDec.getChildAt(0);
			
			name.setTextColor(GlobalFunctions.colorForText());

			name.setText(elements.get(position).name);
			
			return convertView;
		}
	}
}
