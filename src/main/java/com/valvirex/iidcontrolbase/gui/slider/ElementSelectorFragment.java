/*
 * Shows a full-screen list of strings for the user to pick one, with an optional extra last row
 * that opens a dialog for typing a custom value. Choices go to an ElementSelectorDelegate. Callers
 * set the elements, title, original index, delegate and flags before the view is built, because
 * onCreateView reads them to create the adapter and the bottom bar. A row tap or the dialog's OK
 * reports the chosen string and position, the Select button reports a close, and Back reports an
 * empty string with position -1. selectedIndex is shared with the adapter, which uses it to colour
 * the highlighted row.
 */
package com.valvirex.iidcontrolbase.gui.slider;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;

import java.util.ArrayList;

public class ElementSelectorFragment extends BaseFragment {

    private ArrayList<String> elements;
    private String titleString;
    private ListView table;
    private int originalIndex;
    private ElementSelectorFragmentAdapter adapter;
    private EditText textField;
    private String chosenElement;
    private int chosenPosition;
    private AlertDialog dialog;
    /**
     * When true, the adapter adds one row after the elements, labelled with the other_string
     * resource, and tapping that row opens the free-text dialog.
     */
    private boolean isOthersShown = false;
    /**
     * Row drawn in the selected colour and scrolled to on resume. It starts at -1 and is set by
     * setOriginalIndex and by each row tap.
     */
    public int selectedIndex = -1;
    /**
     * Controls whether the bottom bar with the Select button is visible; only showTab turns it on.
     */
    private boolean showTab = false;

    private ElementSelectorDelegate delegate;

    public ArrayList<String> getElements() {
        return elements;
    }

    public void setElements(ArrayList<String> elements) {
        this.elements = elements;
    }

    public int getOriginalIndex() {
        return originalIndex;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    public void setOthersShown(boolean othersShown) {
        this.isOthersShown = othersShown;
    }

    /**
     * Sets both the remembered original index and the row currently drawn as selected.
     */
    public void setOriginalIndex(int originalIndex) {
        this.selectedIndex = originalIndex;
        this.originalIndex = originalIndex;
    }

    public void showTab(){
        showTab = true;
    }

    public ElementSelectorDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(ElementSelectorDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setBaseActivity((BaseActivity)getActivity());
        // The element list is handed over as is; the adapter replaces a null list with an empty
        // one.
        adapter = new ElementSelectorFragmentAdapter(getBaseActivity(), elements);
        LinearLayout mainHolder = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), titleString);


        ToolBarView bar1 = new ToolBarView(getBaseActivity());
        bar1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(),40)));
        Button closeButton = new Button(getBaseActivity());
        closeButton.setText(getResources().getString(R.string.confirm_string));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Confirm");
                close();



            }
        });
        bar1.addButton(closeButton);

        table = GlobalFunctions.createListView(getBaseActivity());
        table.setAdapter(adapter);
        table.setDivider(null);
        // Zero height with weight 1 makes the list take all the space left between the title bar
        // and the bottom bar.
        table.setLayoutParams(new LinearLayout.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 0, 1f));

        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(
                    AdapterView<?> adapterView,
                    View view,
                    int index,
                    long id) {

                // Both indices are set before branching, so the delegate call and the dialog's OK
                // path both see the tapped position, including the extra row's.
                selectedIndex = index;
                chosenPosition = index;
                if (isOthersShown)

                {
                    // With the extra row, getCount is elements.size() + 1, so the last index
                    // equals elements.size(); for example, three elements give a count of 4, and a
                    // tap on index 3 opens the dialog.
                    if (index >= adapter.getCount() - 1)

                    {
                        textField = new EditText(getBaseActivity());
                        textField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
                        AlertDialog.Builder b = new AlertDialog.Builder(getBaseActivity());
                        b.setTitle(titleString);
                        b.setMessage(getResources().getString(R.string.other_string_title));
                        b.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel");
                                InputMethodManager imm = (InputMethodManager)getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
                                View v = getBaseActivity().getCurrentFocus();
                                if(v != null)
                                    getBaseActivity().getCurrentFocus().clearFocus();
                                dialog.dismiss();
                            }
                        });
                        b.setPositiveButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
                                saveTextDialog();
                            }
                        });
                        b.setView(textField);
                        // The dialog is kept in a field so that saveTextDialog and the key
                        // listener can dismiss it later.
                        dialog = b.create();
                        dialog.show();


                        // On phones the dialog window is told to keep the keyboard visible; on
                        // other models the text field just takes focus.
                        if(getBaseActivity().getModel() == BaseModel.PHONE){
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }else{
                            textField.requestFocus();
                        }
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Whichever way the dialog closes, the text field loses focus and
                                // the activity window's keyboard is set to hidden.
                                textField.clearFocus();
                                getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            }
                        });

                        textField.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                // Back in the text field dismisses the dialog without reporting a
                                // choice; returning false leaves the key event to any other
                                // handlers.
                                if (event != null) {
                                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel");
                                        dialog.dismiss();
                                    }
                                }
                                return false;
                            }
                        });

                        AppLogging.log(AppLogging.LOG_GUI, 1, "Warning Other naming");
                        // Returns early, so nothing is reported to the delegate until the user
                        // presses OK, which goes through saveTextDialog.
                        return;
                    } else

                    {
                        chosenElement = (String) adapter.getItem(index);
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + chosenElement);
                        // Redraws the rows so that the new selectedIndex shows in the selected
                        // colour.
                        adapter.notifyDataSetChanged();
                    }

                } else

                {
                    if (index < adapter.getCount())

                    {
                        chosenElement = (String) adapter.getItem(index);
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + chosenElement);
                        adapter.notifyDataSetChanged();
                    }
                }
                // Reached for every tap except one on the extra row, and reports the string and
                // its position.
                delegate.notifyNewElementSelected(getBaseActivity(),getScreenDestination(),chosenElement,chosenPosition);
            }
        });


        ToolBarView bar = new ToolBarView(getBaseActivity());
        bar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(),44)));
        bar.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());

        // The bottom bar is built every time but hidden unless showTab was called.
        if(!showTab)
        {
            bar.setVisibility(View.GONE);
        }

        Button select = new Button(getBaseActivity());
        select.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        select.setText(getResources().getString(R.string.select_string));
        select.setGravity(Gravity.CENTER);
        select.setTextSize(18f);
        select.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        select.setBackground(null);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select only asks the delegate to close and sends no element with the request.
                delegate.notifyClose(getBaseActivity(),getScreenDestination());
            }
        });
        bar.addButton(select);

        // assemble all the view of the fragment

        mainHolder.addView(titleBar);
        mainHolder.addView(table);
        mainHolder.addView(bar);


        return super.finalizeFragment(mainHolder);
    }

    @Override
    public BaseBackAction onBackPressed(){
        // Back becomes a selection report with an empty string and position -1, and the delegate
        // decides what follows.
        delegate.notifyNewElementSelected(getBaseActivity(),getScreenDestination(),"", -1);
        return BaseBackAction.IGNORE;
    }

    @Override
    public boolean backAllowed(){
        // Sends the same empty report as onBackPressed and returns false, so a back step is never
        // allowed here.
        onBackPressed();
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scrolls the list to the highlighted row each time the fragment resumes.
        table.setSelection(selectedIndex);
    }

    private void close()
    {
        delegate.notifyClose(getBaseActivity(),getScreenDestination());
    }

    private void saveTextDialog(){
        // The typed text becomes the chosen element; chosenPosition still holds the extra row's
        // index from the tap that opened the dialog.
        chosenElement = textField.getText().toString();
        InputMethodManager imm = (InputMethodManager)getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden and focus cleared before dismissing, so the keyboard doesn't stay
        // up over the list.
        imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
        View v = getBaseActivity().getCurrentFocus();
        if(v != null)
            getBaseActivity().getCurrentFocus().clearFocus();
        dialog.dismiss();
        delegate.notifyNewElementSelected(getBaseActivity(),getScreenDestination(),chosenElement,chosenPosition);
    }

    /**
     * Reads the outer fragment's isOthersShown and selectedIndex each time it counts or draws, so
     * changes to either take effect on the next redraw.
     */
    public class ElementSelectorFragmentAdapter extends BaseAdapter {

        private Context ctx;
        private ArrayList<String> elements;

        private ElementSelectorFragmentAdapter(Context context, ArrayList<String> elementList) {
            this.ctx = context;
            if (elementList == null) {
                this.elements = new ArrayList<>();
            } else {
                this.elements = elementList;
            }
        }

        @Override
        public int getCount() {
            if (isOthersShown) {
                return elements.size() + 1;
            }
            return elements.size();
        }

        @Override
        public Object getItem(int i) {
            return elements.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        public View getView(final int index, View convertView, ViewGroup parent) {

            // Rows are built only when there is no recycled view; reused rows get only their text,
            // colour and line decorator updated.
            if (convertView == null) {
                LinearLayout vertical = GlobalFunctions.createVerticalLayout(ctx);
                vertical.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                TextView label = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, "test");
                label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                label.setPadding(40,20,0,20);
                vertical.addView(label);
                convertView = GlobalFunctions.createTableDecorator(ctx, vertical);


            }

            // The decorator gets the row index and the full count, including any extra row.
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout)convertView, index, getCount());


            // The label starts as the other text and is replaced for any index inside the element
            // list, so only the extra row keeps it.
            String text = getResources().getString(R.string.other_string);
            if (index < elements.size()) {
                text = elements.get(index);
            }

            // This cast path assumes the decorator holds the vertical layout as its second child,
            // with the label as that layout's first child, as built above.
            TextView label = (TextView)((LinearLayout)((LinearLayout)convertView).getChildAt(1)).getChildAt(0);
            label.setText(text);
            // Only the row equal to selectedIndex gets the selected text colour; every other row
            // gets the normal text colour.
            if(selectedIndex == index)
            {
                label.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
                label.setHighlightColor(GlobalFunctions.customSettings.TEXT_SELECTED());
            }
            else
            {
                label.setTextColor(GlobalFunctions.colorForText());
                label.setHighlightColor(GlobalFunctions.customSettings.TEXT_SELECTED_HIGHLIGHT());
            }
            return convertView;
        }
    }

}
