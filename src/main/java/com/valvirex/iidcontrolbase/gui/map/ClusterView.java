/*
 * Hosts the cluster screen's standard gauge view and an optional fullscreen requested gauge, keeps
 * them refreshed, and reacts to car model events and slider selections. The constructor registers
 * the view as a CarDataListener, schedules a refresh and resolves the initial gauge from the
 * "gauge" preferences. loadInterface then builds the gauge view through
 * CarDataModel.loadGlobalGaugeView, and kill cancels the pending refresh and unregisters.
 * Refreshes go through one UpdateRunnable on updateHandler: updateLabels posts it, or, while a run
 * is pending, sets needsRefresh so that run posts itself once more 100 ms later.
 * changeVisibleViews shows the requested gauge instead of the standard one whenever a requested
 * gauge exists.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeContainerView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.gui.slider.ElementSelectorDelegate;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

public class ClusterView extends LinearLayout implements ElementSelectorDelegate, CarDataListener
{
    /**
     * Cast from the constructor's context, so constructing with a context that is not a
     * BaseActivity throws ClassCastException.
     */
    private BaseActivity baseActivity;

    // view for active gauge
    private GaugeView gaugeView;
    // view for requested gauge
    private GaugeView requestedGaugeView;
    /**
     * The gauge loadInterface will build; null means the default gauge, and then no gauge view is
     * created.
     */
    private GaugeData gaugeData;
    private boolean isHighSpeed;
    /**
     * Set only by openMapGaugeSelectionFragment; gauge selections index into this fragment's list.
     */
    private MapGaugeSelectionFragment mapGaugeSelectionFragment;
    private Context ctx;
    private Handler handler = new Handler();
    /**
     * Set when updateLabels is called while a run is already pending; the next run consumes it to
     * schedule one more pass.
     */
    private boolean needsRefresh = false;
    /**
     * Null means no run is scheduled; run clears it when no refresh is queued, and updateLabels or
     * loadInterface create a new handler when it is null.
     */
    private Handler updateHandler = null;
    private UpdateRunnable updateRunnable = new UpdateRunnable();
    
    class UpdateRunnable implements Runnable
    {
        /**
         * The high-speed flag for the next run, written by updateLabels.
         */
        public boolean highSpeed;

        @Override
        public void run()
        {
            // update requested gauge view
            if (requestedGaugeView != null) 
            {
                requestedGaugeView.updateValues();
            }
            // update active gauge view
            if (gaugeView != null) 
            {
                gaugeView.updateValues();
            }
            
            // isHighSpeed changes only when a run executes, so it lags updateLabels by up to 100
            // ms.
            if (highSpeed != isHighSpeed)
            {
                isHighSpeed = highSpeed;
            }
            // This is not a steady timer; it reposts only for a queued refresh, so two
            // updateLabels calls within 100 ms give two runs and then updateHandler becomes null.
            if (needsRefresh && updateHandler != null)
            {
                // refresh with new highSpeed value
                needsRefresh = false;
                updateHandler.postDelayed(this, 100);

            }
            else
            {
                // Clearing the handler lets the next updateLabels or loadInterface start a new
                // cycle.
                updateHandler = null;
            }
            
            getThis().invalidate();
        }
    };
    
    /**
     * Instantiates a new cluster view.
     *
     * @param ctx the ctx
     */
    public ClusterView(Context ctx)
    {
        super(ctx);
        
        this.ctx = ctx;
        baseActivity = (BaseActivity)ctx;
        gaugeData = null;
        gaugeView = null;
        requestedGaugeView = null;
        CarDataModel.getSharedInstance().requestGauges();
        CarDataModel.getSharedInstance().addListener(this);
        
        // The refresh is scheduled before resetGauge, but no gauge view exists until loadInterface
        // runs.
        updateTimer();
        resetGauge();
    }
    
    /**
     * Kill.
     */
    public void kill()
    {
        if(updateHandler != null)
        {
            // Only the pending run is cancelled; updateHandler itself is left as it is.
            updateHandler.removeCallbacks(updateRunnable);
        }
        CarDataModel.getSharedInstance().removeListener(this);
    }
    
    /**
     * Update layout.
     */
    public void updateLayout()
    {
        // Each relayout forces high-speed mode on the next refresh.
        isHighSpeed = true;
        setOrientation(LinearLayout.VERTICAL);
        
        // All children are removed, then any existing gauge views are rebuilt from their own data
        // and added back, the standard one first.
        removeAllViews();
        updateLabels(isHighSpeed);
        
        
        if(gaugeView != null)
        {
            gaugeView = CarDataModel.getSharedInstance().loadGlobalGaugeView((BaseActivity)getContext(), gaugeView.getGaugeData());
            addView(gaugeView);
        }
        
        if(requestedGaugeView != null)
        {
            requestedGaugeView = CarDataModel.getSharedInstance().loadGlobalGaugeView((BaseActivity)getContext(), requestedGaugeView.getGaugeData());
            addView(requestedGaugeView);
        }

        changeVisibleViews();
    }

    /**
     * Update labels.
     *
     * @param highSpeed the high speed flag
     */
    public void updateLabels(boolean highSpeed)
    {
        // store the high speed flag, trigger the updatehandler
        updateRunnable.highSpeed = highSpeed;
        if (updateHandler == null)
        {
            needsRefresh = false;
            updateHandler = new Handler();
            updateHandler.postDelayed(updateRunnable, 100);
        }
        else
        {
            needsRefresh = true;
        }
    }

    @Override
    public void notifyNewElementSelected(BaseActivity baseActivity_p, BaseDestination destination, String elementType, int index)
    {
        if (elementType.equals("gauge"))
        {
            // The index refers to the list of the fragment opened by
            // openMapGaugeSelectionFragment, so that fragment must have been opened first.
            GaugeData gd = mapGaugeSelectionFragment.getGaugesList().get(index);
            gaugeData = gd;
            removeView(gaugeView);
            gaugeView = CarDataModel.getSharedInstance().loadGlobalGaugeView((BaseActivity)getContext(), gd);
            addView(gaugeView);
            changeVisibleViews();
            
            // The right slider closes by switching to an empty BaseFragment.
            baseActivity.switchFragment(new BaseFragment(),BaseDestination.RIGHT_SLIDER, BaseDirection.BACK);
        }
        else
        {
            // Other element types only refresh the labels with the current high-speed flag, for
            // the left or right slider alike.
            switch (destination)
            {
            case LEFT_SLIDER:
            {
                updateLabels(isHighSpeed);
                break;
            }
            case RIGHT_SLIDER:
            {
                updateLabels(isHighSpeed);
                break;
            }
            default:
                break;
            }
        }
    }

    @Override
    public void notifyClose(BaseActivity baseActivity_p, BaseDestination destination)
    {
        switch (destination)
        {
          case LEFT_SLIDER:
          {
              // Closing replaces the slider content with an empty BaseFragment, without animation.
              baseActivity_p.switchFragment(new BaseFragment(), BaseDestination.LEFT_SLIDER, BaseDirection.BACK_NO_ANIM);
          }
          break;
          case RIGHT_SLIDER:
          {
              baseActivity_p.switchFragment(new BaseFragment(), BaseDestination.RIGHT_SLIDER, BaseDirection.BACK_NO_ANIM);
          }
          break;
          default:
              break;
        }
    }

    @Override
    public void notifyCar(CarEvent event)
    {
        if(event == CarEvent.GAUGE_RELOAD && gaugeView != null)
        {
            // The selected id is tried first as a visual view, then as a nested gauge view. If
            // neither matches, the whole interface is rebuilt.
            GaugeVisualView v = gaugeView.viewWithID(CarDataModel.getSharedInstance().getSelectedViewId());
            if(v == null)
            {
                GaugeView gv = gaugeView.gaugeViewWithID(CarDataModel.getSharedInstance().getSelectedViewId());
                if(gv == null)
                {
                    loadInterface();
                }
                else
                {
                    gv.reloadSettings();
                }
            }
            else
            {
                 v.reloadSettings();
            }
        }

        if(event == CarEvent.GAUGE_RESET)
        {
            // The selection is cleared and the preferred gauge is resolved before the rebuild, so
            // loadInterface builds the preferred gauge.
            resetGauge();
            loadInterface();
        }

        if(event == CarEvent.GAUGE_END_EDIT && gaugeView != null)
        {
            gaugeView.setSelected(false);
        }
        
        // fullscreen gauge request
        if(event == CarEvent.GAUGE_FULLSCREEN_REQUESTED)
        {
            GaugeData gd = CarDataModel.getSharedInstance().getFullscreenGauge();
            
            // The old requested view is removed first, so at most one requested view is ever
            // attached.
            removeView(requestedGaugeView);
            
            // A null fullscreen gauge clears the request, and changeVisibleViews then makes the
            // standard gauge visible again.
            if(gd == null)
            {
                requestedGaugeView = null;
            }
            else
            {
                requestedGaugeView = CarDataModel.getSharedInstance().loadGlobalGaugeView((BaseActivity)getContext(), gd);
                addView(requestedGaugeView);
            }

            changeVisibleViews();
        }
    }
    
    /**
     * Reset gauge.
     */
    public void resetGauge()
    {
        CarDataModel.getSharedInstance().setSelectedViewId(null);
        CarDataModel.getSharedInstance().setSelectedGaugeIndex(-1);
        CarDataModel.getSharedInstance().requestGauges();
        
        // set initial gauge per user preference
        SharedPreferences pref = baseActivity.getApplicationContext().getSharedPreferences("gauge", Context.MODE_PRIVATE);
        // With nothing stored under "initialGauge", the id "main" is looked up.
        CarDataModel.getSharedInstance().setRequestedGauge(CarDataModel.getSharedInstance().gaugeForID(pref.getString("initialGauge", "main")));
        GaugeData initialDefaultGauge = CarDataModel.getSharedInstance().getRequestedGauge();
        if(initialDefaultGauge != null)
        {
            // The id "default_gauge" in any letter case is stored as null, so loadInterface builds
            // no gauge view for it.
            if(initialDefaultGauge.getId().equalsIgnoreCase("default_gauge"))
            {
                // set initial gaugeData to be null if selected gauge is default gauge
                CarDataModel.getSharedInstance().setRequestedGauge(null);
            }
        }
        
        gaugeData = CarDataModel.getSharedInstance().getRequestedGauge();
    }

    /**
     * Opens the map gauge selection fragment
     */
    public void openMapGaugeSelectionFragment()
    {
        mapGaugeSelectionFragment = new MapGaugeSelectionFragment();
        mapGaugeSelectionFragment.setClusterViewOwner(getThis());
        // With the default gauge no gauge view exists, and no gauge is marked in the list.
        mapGaugeSelectionFragment.setSelectedGauge(gaugeView != null ? gaugeView.getGaugeData() : null);
        baseActivity.switchFragment(mapGaugeSelectionFragment, BaseDestination.RIGHT_SLIDER, BaseDirection.FORWARD);
    }
    
    /**
     * Loads the gauge view
     */
    public void loadInterface()
    {
        // make sure interface is cleaned up before creating a new interface
        unloadInterface();
        
        if(gaugeData != null)
        {
            // unloadInterface clears updateHandler when a gauge view existed, so it has to be
            // recreated before it is used below.
            if (updateHandler == null)
            {
                updateTimer();
            }
            
            // The current flag is copied into the data before building, so the new view starts in
            // the current speed mode.
            gaugeData.setHighSpeed(isHighSpeed);
            
            gaugeView = CarDataModel.getSharedInstance().loadGlobalGaugeView((BaseActivity)getContext(), gaugeData);
            
            GaugeVisualView v = gaugeView.viewWithID(CarDataModel.getSharedInstance().getSelectedViewId());
            if(v == null)
            {
                GaugeView gv = gaugeView.gaugeViewWithID(CarDataModel.getSharedInstance().getSelectedViewId());
                if(gv != null)
                    gv.setSelected(true);
            }
            else
            {
                // When a gauge index is set, the selected view is treated as a GaugeContainerView
                // and the indexed child gauge is selected instead of the container.
                if(CarDataModel.getSharedInstance().getSelectedGaugeIndex() != -1)
                {
                    GaugeView cv = ((GaugeContainerView)v).getGaugeViews().get(CarDataModel.getSharedInstance().getSelectedGaugeIndex());
                    
                    if(cv!=null)
                        cv.setSelected(true);
                }
                else
                {
                    v.setSelected(true);
                }
            }
            
            addView(gaugeView);
            gaugeView.didSwitchIn();

            changeVisibleViews();
            
            // The pending post is cancelled and the run executes at once, so the new view gets
            // values immediately; that run then either reposts or clears updateHandler.
            updateHandler.removeCallbacks(updateRunnable);
            updateRunnable.run();
        }
    }

    /**
     * Sets the edit mode.
     *
     * @param isEdit the new edit mode
     */
    public void setEditMode(boolean isEdit)
    {
        if(gaugeView != null)
            gaugeView.setEditingMode(isEdit);
    }

    private void updateTimer()
    {
        if (updateHandler == null)
        {
            updateHandler = new Handler();
        }
        
        // Each call queues a run 100 ms out, whether or not one is already pending.
        updateHandler.postDelayed(updateRunnable, 100);
    }
    
    /**
     * Unloads the gauge view
     */
    public void unloadInterface()
    {
        // The refresh is stopped only when a gauge view exists; with no gauge view, any pending
        // run stays scheduled.
        if(gaugeView!= null)
        {
            gaugeView.didSwitchOut();
            removeView(gaugeView);
            gaugeView = null;
            
            if(updateHandler != null)
            {
                updateHandler.removeCallbacks(updateRunnable);
                updateHandler = null;
            }
        }
    }
    
    private void changeVisibleViews()
    {
        // The two values are always opposite: the requested gauge is shown exactly when one
        // exists, and the standard gauge otherwise.
        int mainViewVisible = requestedGaugeView != null ? View.VISIBLE : View.GONE;
        int standardViewVisible = requestedGaugeView != null ? View.GONE : View.VISIBLE;
        
        if(gaugeView!=null)
            gaugeView.setVisibility(standardViewVisible);
        
        if(requestedGaugeView!=null)
            requestedGaugeView.setVisibility(mainViewVisible);
    }
    
    private ClusterView getThis()
    {
        // Lets the inner UpdateRunnable and the selection fragment reach this view.
        return this;
    }
}
