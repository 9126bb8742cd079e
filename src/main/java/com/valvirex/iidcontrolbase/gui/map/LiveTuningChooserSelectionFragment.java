/*
 * Shows the tunes of the shared car data model's tune pack as a full-height list, with a checkmark
 * on each tune that is marked shown. Tapping a row flips that tune's shown flag, unless the tune
 * is the pack's current or default tune, and then redraws the list. Leaving with back packs the
 * shown flags into a bitmask, one bit per list position. It stores that mask as the pack's default
 * config and sends the pack through the protocol model. The fragment registers as a car data
 * listener while alive and drops that registration and its queued protocol queries when killed.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.LiveTune;
import com.valvirex.iidcontrolbase.data.LiveTunePack;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.util.ArrayList;
import java.util.Locale;

public class LiveTuningChooserSelectionFragment extends BaseFragment implements GapProtocolListener, CarDataListener {

    /**
     * Used as the list height together with a layout weight of 1.0, so the list takes all vertical
     * space left below the title bar and space line.
     */
    final static int BORDER_BOTTOM_HEIGHT = 0;
    /**
     * Built in onCreateView and also used by backAllowed and onResume to reach the tune pack and
     * refresh the list.
     */
    private LiveTuningSelectionAdapter adapter;
    private ListView table;
    /**
     * Reassigned to the label of each row that getView binds, so setDefaultColor styles whichever
     * label was bound last.
     */
    private TextView mainLabel;
    /**
     * Reassigned in getView to the checkmark view of the row being bound.
     */
    private ImageView image;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity)getActivity());

        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        ViewGroup.LayoutParams mainParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(mainParam);

        table = GlobalFunctions.createListView(getBaseActivity());
        adapter = new LiveTuningSelectionAdapter(getBaseActivity());
        LinearLayout titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), String.format(Locale.getDefault(),"%s", getResources().getString(R.string.live_tunes_title)));
        View spaceLine = GlobalFunctions.createSpaceLine(getBaseActivity());

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                BORDER_BOTTOM_HEIGHT, 1.0f);
        table.setLayoutParams(param);
        table.setAdapter(adapter);
        table.setDivider(null);
        // Toggling is refused for the current and default tunes, compared by reference, so those
        // two keep whatever shown state they already had; the list is redrawn in every case.
        table.setOnItemClickListener (new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int
                    position, long id) {
                LiveTune tune = (LiveTune)adapter.getItem(position);
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed "+tune.getTuneName());
                if (tune != adapter.tunePack.getCurrentTune() &&
                        tune != adapter.tunePack.getDefaultTune()) {
                    tune.setShown(!tune.isShown());
                    setDefaultColor(tune);
                }
                if (view.isShown())
                    setImageForValue(tune,image);
                else
                    setImageForValue(tune,image);
                adapter.notifyDataSetChanged();
                table.invalidateViews();
            }
        });
        adapter.notifyDataSetChanged();
        table.invalidateViews();

        mainLayout.addView(titleBar);
        mainLayout.addView(spaceLine);
        mainLayout.addView(table);

        return finalizeFragment(mainLayout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Feeds the ListView straight from the shared tune pack's list of tunes, one row per tune in
     * pack order.
     */
    private class LiveTuningSelectionAdapter extends BaseAdapter {
        private ArrayList<LiveTune> elements;
        private Context ctx;

        LiveTunePack tunePack;

        public LiveTuningSelectionAdapter(Context ctx) {
            tunePack = CarDataModel.getSharedInstance().getTunePack();
            this.ctx = ctx;
            // Row positions match indices in this list, which backAllowed relies on when it
            // assigns bits in the same order.
            elements = tunePack.getPackTunes();
        }

        @Override
        public int getCount() {
            return elements.size();
        }

        @Override
        public Object getItem(int position) {
            return elements.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart; the click handler looks tunes
            // up by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows are built only when the list has no recycled view to offer; recycled rows
            // skip this and are only rebound below.
            if (convertView == null) {
                LinearLayout secondLayout = GlobalFunctions.createHorizontalLayout(ctx);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                secondLayout.setLayoutParams(lp);
                final View v = new View(ctx);
                LinearLayout.LayoutParams param2 =
                        new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx,5), LinearLayout.LayoutParams.MATCH_PARENT);
                v.setLayoutParams(param2);
                v.setBackgroundColor(Color.TRANSPARENT);
                TextView mainLabel = GlobalFunctions.createLabel(ctx,20,Gravity.CENTER_VERTICAL,"");
                mainLabel.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(0,  LinearLayout.LayoutParams.WRAP_CONTENT);
                textViewParams.weight = 1.0f;
                textViewParams.setMargins(GlobalFunctions.getDIP(ctx, 5),0,0,0);
                mainLabel.setLayoutParams(textViewParams);
                mainLabel.setMinHeight(GlobalFunctions.getDIP(ctx, 55));
                LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
                valueLayoutParams.setMargins(GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6));
                ImageView valueImage = new ImageView(ctx);
                LinearLayout centerDecorator = GlobalFunctions.createCenteredView(ctx, valueImage);
                secondLayout.addView(centerDecorator);
                secondLayout.addView(mainLabel);
                // The decorator wraps the row, so the code below expects the row layout to be the
                // decorator's child at index 1.
                convertView = GlobalFunctions.createTableDecorator(ctx, secondLayout);
            }
            Context ctx = this.ctx;
            GlobalFunctions.updateLineDecorator(ctx ,(LinearLayout)convertView , position, getCount());
            // Finds row parts by child index, so changing the order of addView calls above or
            // inside the GlobalFunctions helpers breaks these casts.
            LinearLayout secondLayout = (LinearLayout)((LinearLayout)convertView).getChildAt(1);
            mainLabel = (TextView)secondLayout.getChildAt(1);
            final LiveTune tune = elements.get(position);

            LinearLayout valueLayout = (LinearLayout)secondLayout.getChildAt(0);
            // The image is read as child 1 of the centered wrapper, which depends on how
            // createCenteredView arranges its children.
            image =  (ImageView)valueLayout.getChildAt(1);

            mainLabel.setText(String.format("%s",tune.getTuneName()));
            // A 10 dip left padding is set first; setDefaultColor then replaces it with wider
            // padding if this row holds the default tune.
            mainLabel.setPadding(GlobalFunctions.getDIP(this.ctx, 10),0,0,0);
            setDefaultColor(tune);
            setImageForValue(tune,image);
            return convertView;
        }

    }

    @Override
    public void notifyCar(CarEvent event) {

    }

    /**
     * Skips all refreshing while the activity reports a reboot; otherwise reapplies the background
     * color and redraws rows so shown flags changed elsewhere appear.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getBaseActivity().isRebooting())
            return;
        getView().setBackgroundColor(GlobalFunctions.colorForBackground());
        getView().invalidate();
        getView().requestLayout();

        adapter.notifyDataSetChanged();
        table.invalidateViews();
    }

    /**
     * Registration here is paired with removal in onBeingKilled; both listener callbacks are
     * empty, so the registration has no visible effect in this class.
     */
    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
        GapProtocolModel.removeQueriesFromListener(this);
    }

    @Override
    public BaseBackAction onBackPressed() {
        // backAllowed always returns true after sending the config, so back always switches to the
        // empty fragment.
        if (backAllowed())
            return BaseBackAction.SWITCH_EMPTY;
        return BaseBackAction.IGNORE;
    }

    /**
     * Builds the mask from shown flags by list position, e.g. three tunes where only the first and
     * third are shown give 1 | 4 = 5. Java uses only the low five bits of an int shift count, so
     * from the 33rd tune onward bit positions start again at bit 0.
     */
    @Override
    public boolean backAllowed() {
        int defaultValue = 0;
        int count = 0;
        for (LiveTune tune : adapter.tunePack.getPackTunes()) {
            if (tune.isShown())
                defaultValue |= (1 << count);
            count++;
        }
        adapter.tunePack.setDefaultConfig(defaultValue);
        GapProtocolModel.sendLiveTunesConfig(adapter.tunePack);

        return true;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        // The previous fragment is a fresh instance of this same screen, not the one it came from.
        return new LiveTuningChooserSelectionFragment();
    }

    /**
     * Sets the drawable as the view's background rather than its image source; null clears it so
     * hidden tunes show no checkmark.
     */
    private void setImageForValue(LiveTune tune, ImageView iv) {
        if (tune.isShown())
            iv.setBackground(getResources().getDrawable(R.drawable.checkmark));
        else
            iv.setBackground(null);
    }

    /**
     * Works on the mainLabel field, not on a label passed in, and compares with the default tune
     * by reference.
     */
    private void setDefaultColor(LiveTune tune) {
        if (tune == CarDataModel.getSharedInstance().getTunePack().getDefaultTune()) {
            mainLabel.setTextColor(0xFFFFFFFF);
            // The default tune is drawn as a rounded button in the button color with white text,
            // whatever its shown flag.
            mainLabel.setBackground(GlobalFunctions.createBorderRadius(getActivity(),GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(),10,8));
            mainLabel.setPadding(GlobalFunctions.getDIP(getActivity(), 20),GlobalFunctions.getDIP(getActivity(), 1),GlobalFunctions.getDIP(getActivity(), 20),GlobalFunctions.getDIP(getActivity(), 2));
        }else {
            mainLabel.setBackgroundColor(Color.TRANSPARENT);
            // Other tunes get a transparent background; shown ones use the button color for their
            // text and hidden ones the normal text color.
            if (tune.isShown()) {
                mainLabel.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
            } else {
                mainLabel.setTextColor(GlobalFunctions.colorForText());
            }
        }
    }

    @Override
    public void notifyListener(GapQueryData queryData) {

    }
}
