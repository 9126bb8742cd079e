package com.valvirex.iidcontrolbase.gui.routine;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXJobBranchData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXJobData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXJobExpressionData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXJobListData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXMessageData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

/**
 * Runs the jobs of a routine's job list in order. Each job first stores its expressions in the
 * routine's qualifiers, then by its service type shows a message (target = message ref), reads a
 * DID (LV), or starts (ROUTINE) or polls the results of (POLLED) the routine funcName on the ECU
 * target over ISO 14229. A reply is stored under funcName; then the first branch whose test holds
 * on its stored value gives the next job (goto), else the next job in order follows. An abort,
 * an ECU failure or a goto outside the list ends the run.
 */
public class RoutineJobExecutor implements GapProtocolListener {

    private MDXJobListData jobList;
    private BaseActivity owner;
    private RoutineInfo routineInfo;
    private int jobIndex;
    private Handler timer;

    public void setJobList(MDXJobListData jobList) {
        this.jobList = jobList;
    }

    public void setOwner(BaseActivity owner) {
        this.owner = owner;
    }

    public void setRoutineInfo(RoutineInfo routineInfo) {
        this.routineInfo = routineInfo;
    }

    public void executeJobs() {
        jobIndex = 0;
        runJob();
    }

    private void runJob() {
        if (jobIndex < 0 || jobIndex >= jobList.getJobs().size()) {
            return;
        }
        MDXJobData job = jobList.getJobs().get(jobIndex);
        for (MDXJobExpressionData expression : job.getExpressions()) {
            routineInfo.getQualifiers().put(expression.getStoredName(), evaluate(expression));
        }
        int id = job.getFuncName() == null ? 0 : routineInfo.intForOperand(job.getFuncName());
        int ecu = CarDataModel.getSharedInstance().ecuOffsetAsRelative(job.getTarget());
        switch (JobServiceType.getServiceType(job.getType())) {
            case MESSAGE:
                showMessage(new MDXMessageData(routineInfo.messageRefs.getBlock(job.getTarget())));
                break;
            case LV:
                GapProtocolModel.requestToolISO14229(ecu, JobSession.Default, new byte[]{0x22, (byte) (id >> 8), (byte) id}, 3, this);
                break;
            case ROUTINE:
                GapProtocolModel.requestToolISO14229(ecu, JobSession.ExtendedUnlocked, new byte[]{0x31, (byte) job.getOperationType(), (byte) (id >> 8), (byte) id}, 4, this);
                break;
            case POLLED:
                GapProtocolModel.requestToolISO14229(ecu, JobSession.ExtendedUnlocked, new byte[]{0x31, 0x03, (byte) (id >> 8), (byte) id}, 4, this);
                break;
            default:
                nextJob(job);
        }
    }

    /**
     * An expression without operator stores its value; ADD, SUB, MUL and DIV combine the value
     * with the one already stored.
     */
    private String evaluate(MDXJobExpressionData expression) {
        String operator = expression.getOperator();
        if (operator == null) {
            return routineInfo.stringForOperand(expression.getValue());
        }
        float stored = routineInfo.floatForOperand("@" + expression.getStoredName());
        float value = routineInfo.floatForOperand(expression.getValue());
        float result = operator.equalsIgnoreCase("ADD") ? stored + value : operator.equalsIgnoreCase("SUB") ? stored - value
                : operator.equalsIgnoreCase("MUL") ? stored * value : operator.equalsIgnoreCase("DIV") ? stored / value : value;
        return "float".equalsIgnoreCase(expression.getResultType()) ? String.valueOf(result) : String.valueOf((int) result);
    }

    private void nextJob(MDXJobData job) {
        jobIndex++;
        for (MDXJobBranchData branch : job.getBranches()) {
            if (branch.getGotoInt() != IIDToolConsts.NA && test(branch)) {
                jobIndex = branch.getGotoInt();
                break;
            }
        }
        runJob();
    }

    /**
     * EQ (the default), NE, GT, LT, GE and LE; a literal ("!text") is compared as text, any other
     * value as a number.
     */
    private boolean test(MDXJobBranchData branch) {
        String operator = branch.getOperator() == null ? "EQ" : branch.getOperator();
        int compare;
        if (routineInfo.typeForOperand(branch.getValue()) == RoutineDataType.Literal) {
            compare = routineInfo.stringForOperand("@" + branch.getStoredName()).compareTo(branch.getValue().substring(1));
        } else {
            compare = Float.compare(routineInfo.floatForOperand("@" + branch.getStoredName()), routineInfo.floatForOperand(branch.getValue()));
        }
        switch (operator.toUpperCase()) {
            case "NE": return compare != 0;
            case "GT": return compare > 0;
            case "LT": return compare < 0;
            case "GE": return compare >= 0;
            case "LE": return compare <= 0;
            default: return compare == 0;
        }
    }

    @Override
    public void notifyListener(GapQueryData query) {
        if (query.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
            MDXJobData job = jobList.getJobs().get(jobIndex);
            // The reply is kept as a number, read big-endian from its first four bytes at most.
            int value = 0;
            byte[] reply = GapProtocolModel.getISOBuffer();
            for (int i = 0; i < reply.length && i < 4; i++) {
                value = (value << 8) | (reply[i] & 0xFF);
            }
            if (job.getFuncName() != null) {
                routineInfo.getQualifiers().put(job.getFuncName(), String.valueOf(value));
            }
            nextJob(job);
        } else if (query.getQueryState() == GapQueryData.QUERY_STATE_FAILED) {
            fail();
        }
    }

    private void fail() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Routine job " + jobIndex + " failed");
        new CustomDialog(owner, owner.getString(R.string.routine_title), owner.getString(R.string.failed_string), null, DialogButtons.CONTINUE).create();
    }

    /**
     * Shows the message in a RoutineMessageView; Continue runs the next job and Abort fails the
     * run. A timed message fills its progress bar and, unless it must be confirmed, goes on by
     * itself once its duration is over.
     */
    private void showMessage(MDXMessageData message) {
        final MDXJobData job = jobList.getJobs().get(jobIndex);
        final RoutineMessageView messageView = new RoutineMessageView();
        LinearLayout layout = GlobalFunctions.createVerticalLayout(owner);
        messageView.titleLabel = new TextView(owner);
        messageView.mainText = new TextView(owner);
        messageView.progressBar = new ProgressBar(owner, null, android.R.attr.progressBarStyleHorizontal);
        layout.addView(messageView.titleLabel);
        layout.addView(messageView.mainText);
        layout.addView(messageView.progressBar);
        messageView.setRoutineInfo(routineInfo);
        messageView.setRoutineDelegate(this);
        messageView.setMessage(message);

        boolean autoContinue = message.getTimeData() != null && !messageView.confirmEnd;
        final CustomDialog dialog = new CustomDialog(owner, layout, autoContinue ? DialogButtons.ABORT : DialogButtons.CONTINUE_ABORT);
        dialog.setButtonListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopTimer();
                dialog.dismiss();
                fail();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopTimer();
                dialog.dismiss();
                nextJob(job);
            }
        });
        dialog.create();

        if (message.getTimeData() != null) {
            final boolean goesOn = autoContinue;
            timer = new Handler(Looper.getMainLooper());
            timer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    messageView.currentMilliDelay += 100;
                    messageView.progressBar.setProgress(messageView.maxMilliDelay <= 0 ? 100 : Math.min(100, messageView.currentMilliDelay * 100 / messageView.maxMilliDelay));
                    if (messageView.currentMilliDelay < messageView.maxMilliDelay) {
                        timer.postDelayed(this, 100);
                    } else if (goesOn) {
                        timer = null;
                        dialog.dismiss();
                        nextJob(job);
                    }
                }
            }, 100);
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.removeCallbacksAndMessages(null);
            timer = null;
        }
    }
}
